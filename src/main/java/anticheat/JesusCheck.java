/*
 * Runs a movement check after each prediction step. The context is first forwarded to a
 * BoatMovementCheck2 built on the same player data. Then, only when the plugin, the data, the
 * legacy-heuristics switch and this check's config entry all allow it, the player's last move
 * frame goes to the movement processor's handleJesusCheck. Each guard returns quietly, so the
 * delegate runs even when the frame check is skipped. The start location is rebuilt when the frame
 * has none.
 */
package anticheat;

import com.alpha.novaac.Main;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Jesus wrapper — delegates to BoatMovementCheck2.
 */
public final class JesusCheck extends Check2 {

    private final BoatMovementCheck2 delegate;

    public JesusCheck(PlayerData data) {
        super(data);
        this.delegate = new BoatMovementCheck2(data);
    }

    @Override public String name()     { return new String(decodeBase64Xor("uLkXbgjacICB"), java.nio.charset.StandardCharsets.UTF_8); }
    @Override public String category() { return new String(decodeBase64Xor("v7MSfhbgbZ0="), java.nio.charset.StandardCharsets.UTF_8); }
    @Override public Evidence evidence() { return Evidence.HARD; }
    @Override public CheckTier tier() { return CheckTier.LEGACY; }

    @Override
    public void onPostPrediction(PredictionContext ctx) {
        // Called before any guard, so the delegate sees every prediction no matter what later
        // returns early.
        delegate.onPostPrediction(ctx);
        final Main plugin = plugin();
        if (plugin == null) return;
        if (this.data == null) return;
        if (!PipelineState.legacyMovementHeuristicsEnabled(plugin)) return;
        if (!plugin.isCheckEnabled(new String(decodeBase64Xor("v7MSfhbgbZ0="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("uLkXbgg="), java.nio.charset.StandardCharsets.UTF_8))) return;
        final Player player = player();
        final MoveFrame frame = this.data.lastMoveFrame();
        final MovementProcessor movementProcessor = plugin.getMovementProcessor();
        if (player == null || frame == null || movementProcessor == null) return;
        // Frames flagged lowTps are skipped entirely.
        if (frame.lowTps) return;
        if (frame.to == null || frame.motion == null) return;
        Location from = frame.from;
        // First fallback for a missing start point: the prediction context's pre-move position,
        // placed in the player's current world, used only once that state is initialized.
        if (from == null && ctx != null && ctx.before() != null && ctx.before().initialized) {
            from = new Location(player.getWorld(),
                    ctx.before().x, ctx.before().y, ctx.before().z);
        }
        if (from == null) {
            // Last fallback: the end point minus the frame's motion. For example, to (10, 64, 10)
            // with motion (0.2, -0.1, 0) gives from (9.8, 64.1, 10). The clone keeps the
            // subtraction off the frame's own location.
            from = frame.to.clone().subtract(frame.motion.getX(), frame.motion.getY(), frame.motion.getZ());
        }
        movementProcessor.handleJesusCheck(player, this.data, frame.to, from, frame.motion, frame.event, frame.mobile);
    }

    /**
     * Base64-decodes the text, then XORs it with the 16-byte key below.
     */
    private static byte[] decodeBase64Xor(String b64) {
        byte[] data = java.util.Base64.getDecoder().decode(b64);
        byte[] k = new byte[] { -46, -36, 100, 27, 123, -123, 3, -23, -20, -23, 39, 67, 30, -67, -66, 66 };
        int len = data.length;
        // The key index wraps every 16 bytes, so byte 16 uses k[0] again. The decoded array is
        // changed in place and returned.
        for (int i = 0; i < len; i++) data[i] ^= k[i % 16];
        return data;
    }
}
