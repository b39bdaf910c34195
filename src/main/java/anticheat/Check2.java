package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.entity.Player;

/**
 * Per-player check. Reads from {@link PlayerData} and receives the
 * packet, prediction, rotation and block hooks below.
 */
public abstract class Check2 {
    protected final PlayerData data;

    protected Check2(PlayerData data) { this.data = data; }

    public abstract String name();
    public abstract String category();
    public abstract Evidence evidence();
    public boolean experimental() { return false; }

    public CheckTier tier() { return CheckTier.HEURISTIC; }

    /** Whether the check belongs to the legacy-movement tier. */
    public boolean isLegacyMovementHeuristic() {
        return tier() == CheckTier.LEGACY;
    }

    protected Player player() {
        return (data == null) ? null : data.getPlayer();
    }

    protected Main plugin() {
        return Main.getInstance();
    }

    // ─── Default hook points — subclasses override only what they need ──────
    public void onPacket(PredictionContext ctx, PacketKind kind, Object wrapper) {}

    public void onPostPrediction(PredictionContext ctx) {}

    public void onRotation(PredictionContext ctx) {}

    public void onBlockPlace(PredictionContext ctx, Object wrapper) {}

    public void onBlockBreak(PredictionContext ctx, Object wrapper) {}
}
