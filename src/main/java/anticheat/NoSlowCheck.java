/*
 * Runs a movement check after each prediction step. It first forwards the context to a SpeedCheck
 * on the same player data. Then, after passing the same chain of plugin, data, legacy-heuristics,
 * config, player, frame, processor and lowTps guards, it hands the last frame's motion and event
 * to the movement processor's handleNoSlowCheck. Any failed guard simply returns.
 */
package anticheat;

import com.alpha.novaac.Main;
import org.bukkit.entity.Player;

/**
 * NoSlow wrapper — delegates to SpeedCheck.
 */
public final class NoSlowCheck extends Check2 {

    private final SpeedCheck delegate;

    public NoSlowCheck(PlayerData data) {
        super(data);
        this.delegate = new SpeedCheck(data);
    }

    @Override public String name()     { return new String(decodeBase64Xor("UkQBdwlPGFsX1Q=="), java.nio.charset.StandardCharsets.UTF_8); }
    @Override public String category() { return new String(decodeBase64Xor("UUQEfgtdKVw="), java.nio.charset.StandardCharsets.UTF_8); }
    @Override public Evidence evidence() { return Evidence.HARD; }
    @Override public CheckTier tier() { return CheckTier.LEGACY; }

    @Override
    public void onPostPrediction(PredictionContext ctx) {
        // Always reached before the guards, so the delegate runs even on skipped frames.
        delegate.onPostPrediction(ctx);
        final Main plugin = plugin();
        if (plugin == null) return;
        if (this.data == null) return;
        if (!PipelineState.legacyMovementHeuristicsEnabled(plugin)) return;
        if (!plugin.isCheckEnabled(new String(decodeBase64Xor("UUQEfgtdKVw="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeBase64Xor("UkQBdwlP"), java.nio.charset.StandardCharsets.UTF_8))) return;
        final Player player = player();
        final MoveFrame frame = this.data.lastMoveFrame();
        final MovementProcessor movementProcessor = plugin.getMovementProcessor();
        if (player == null || frame == null || movementProcessor == null) return;
        if (frame.lowTps) return;
        // The end location is required here even though only motion and the event are passed on.
        if (frame.to == null || frame.motion == null) return;
        movementProcessor.handleNoSlowCheck(player, this.data, frame.motion, frame.event);
    }

    /**
     * Base64-decodes the argument, then XORs it against a repeating 16-byte key.
     */
    private static byte[] decodeBase64Xor(String b64) {
        byte[] data = java.util.Base64.getDecoder().decode(b64);
        byte[] k = new byte[] { 60, 43, 114, 27, 102, 56, 71, 40, 126, -72, 25, 63, 10, 18, 76, 41 };
        int len = data.length;
        // The modulo repeats the key for inputs longer than 16 bytes. The array is modified in
        // place.
        for (int i = 0; i < len; i++) data[i] ^= k[i % 16];
        return data;
    }
}
