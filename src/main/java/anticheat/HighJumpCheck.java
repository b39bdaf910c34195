/*
 * Runs the high-jump check after prediction by handing the last frame's motion and event to the
 * movement processor. Three gates come first, in this order: Geyser exemption, the plugin's
 * per-check enable flag keyed by this check's category and name, and the legacy movement
 * heuristics switch. A missing player, frame or processor, a low-TPS frame, or a frame without
 * motion or event also ends the call.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;

/** Hands the last move frame to {@link MovementProcessor#handleHighJumpCheck} after prediction. */
public final class HighJumpCheck extends Check2 {

    public HighJumpCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return new String(decode17("WaOfemMb6HE="), StandardCharsets.UTF_8);
    }

    @Override
    public String category() {
        return new String(decode17("XKWOd2QL63U="), StandardCharsets.UTF_8);
    }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    @Override
    public void onPostPrediction(PredictionContext ctx) {
        if (data != null && data.isGeyserExempt()) return;
        // A null plugin stops the call here, so the processor lookup below needs no null test on
        // the plugin. The gate arguments are the same literals that category() and name() return.
        if (plugin() == null || !plugin().isCheckEnabled(new String(decode17("XKWOd2QL63U="), StandardCharsets.UTF_8), new String(decode17("WaOfemMb6HE="), StandardCharsets.UTF_8))) return;
        if (!PipelineState.legacyMovementHeuristicsEnabled(plugin())) return;
        Player p = player();
        MoveFrame f = data == null ? null : data.lastMoveFrame();
        MovementProcessor mp = plugin().getMovementProcessor();
        if (p == null || f == null || mp == null) return;
        if (f.lowTps) return;
        // This handler takes only motion and event from the frame, so those are the only fields
        // checked.
        if (f.motion == null || f.event == null) return;
        mp.handleHighJumpCheck(p, data, f.motion, f.event);
    }

    /**
     * Decodes the obfuscated string literal for this check.
     */
    private static byte[] decode17(String b64) {
        byte[] blob = Base64.getDecoder().decode(b64);
        int n = blob.length;
        byte[] out = new byte[16];
        out[0] = 49;
        out[1] = -54;
        out[2] = -8;
        out[3] = 18;
        out[4] = 9;
        out[5] = 110;
        out[6] = -123;
        out[7] = 1;
        out[8] = -47;
        out[9] = 60;
        out[10] = 79;
        out[11] = -63;
        out[12] = -23;
        out[13] = 52;
        out[14] = 28;
        out[15] = 119;
        // Byte i is XORed in place with out[i % 16], repeating the 16-byte table for longer
        // inputs.
        for (int i = 0; i < n; i++) {
            blob[i] = (byte) (blob[i] ^ out[i % out.length]);
        }
        return blob;
    }
}
