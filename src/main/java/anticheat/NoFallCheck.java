/*
 * Runs a movement check after each prediction step. It forwards the context to a FallDamageCheck
 * that shares this player data. It then passes the last move frame's end location and event to the
 * movement processor's handleNoFallCheck. That call happens only when the plugin, the data, the
 * legacy-heuristics switch, the per-check config, the player, the frame and the processor are all
 * present or enabled, and the frame is not flagged lowTps.
 */
package anticheat;

import com.alpha.novaac.Main;
import org.bukkit.entity.Player;

/**
 * NoFall wrapper — delegates to FallDamageCheck.
 */
public final class NoFallCheck extends Check2 {

    private final FallDamageCheck delegate;

    public NoFallCheck(PlayerData data) {
        super(data);
        this.delegate = new FallDamageCheck(data);
    }

    @Override public String name()     { return new String(decodeBase64Xor("0/lRS8P/FF7wNQ=="), java.nio.charset.StandardCharsets.UTF_8); }
    @Override public String category() { return new String(decodeBase64Xor("0PlBT8L2JVk="), java.nio.charset.StandardCharsets.UTF_8); }
    @Override public Evidence evidence() { return Evidence.HARD; }
    @Override public CheckTier tier() { return CheckTier.HEURISTIC; }

    @Override
    public void onPostPrediction(PredictionContext ctx) {
        // Runs first, so the delegate is updated even when a later guard stops this check.
        delegate.onPostPrediction(ctx);
        final Main plugin = plugin();
        if (plugin == null) return;
        if (this.data == null) return;
        if (!PipelineState.legacyMovementHeuristicsEnabled(plugin)) return;
        if (!plugin.isCheckEnabled(new String(decodeBase64Xor("0PlBT8L2JVk="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("0/lRS8P/"), java.nio.charset.StandardCharsets.UTF_8))) return;
        final Player player = player();
        final MoveFrame frame = this.data.lastMoveFrame();
        final MovementProcessor movementProcessor = plugin.getMovementProcessor();
        if (player == null || frame == null || movementProcessor == null) return;
        // A lowTps frame ends the check here. Motion is never read, so only the end location must
        // be present.
        if (frame.lowTps) return;
        if (frame.to == null) return;
        // Only the end point and event are forwarded, so a missing start location or motion does
        // not block this call.
        movementProcessor.handleNoFallCheck(player, this.data, frame.to, frame.event);
    }

    /**
     * Base64-decodes the input and XORs each byte with k[i % 16].
     */
    private static byte[] decodeBase64Xor(String b64) {
        byte[] data = java.util.Base64.getDecoder().decode(b64);
        byte[] k = new byte[] { -67, -106, 55, 42, -81, -109, 75, 45, -103, 88, 5, 32, 68, -75, -107, 67 };
        int len = data.length;
        // Works in place on the decoded bytes, so the returned array is the one that was decoded.
        for (int i = 0; i < len; i++) data[i] ^= k[i % 16];
        return data;
    }
}
