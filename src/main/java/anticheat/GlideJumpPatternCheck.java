/*
 * Forwards the latest move frame to the movement processor's glide-jump pattern handler once
 * prediction has run, passing the motion, both endpoints and the event. It reports itself as a
 * LEGACY tier check and runs only while PipelineState says legacy movement heuristics are on. Any
 * of these ends the call before the handler: a Geyser-exempt player, a missing player, frame or
 * processor, or a low-TPS frame.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;

/** Hands the last move frame to {@link MovementProcessor#handleGlideJumpPatternCheck} after prediction. */
public final class GlideJumpPatternCheck extends Check2 {

    public GlideJumpPatternCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return new String(decode15("y1PIqXlSfQvo"), StandardCharsets.UTF_8);
    }

    @Override
    public String category() {
        return new String(decode15("wVDXqHFdZhI="), StandardCharsets.UTF_8);
    }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    @Override
    public CheckTier tier() {
        return CheckTier.LEGACY;
    }

    @Override
    public void onPostPrediction(PredictionContext ctx) {
        if (data != null && data.isGeyserExempt()) return;
        // This gate is checked before the player, frame or processor is read, so with legacy
        // heuristics off nothing else is looked up.
        if (!PipelineState.legacyMovementHeuristicsEnabled(plugin())) return;
        Player p = player();
        MoveFrame f = data == null ? null : data.lastMoveFrame();
        MovementProcessor mp = (plugin() == null) ? null : plugin().getMovementProcessor();
        if (p == null || f == null || mp == null) return;
        // Low-TPS frames are skipped rather than judged.
        if (f.lowTps) return;
        mp.handleGlideJumpPatternCheck(p, data, f.motion, f.to, f.from, f.event);
    }

    /**
     * Decodes the obfuscated string literal for this check.
     */
    private static byte[] decode15(String b64) {
        byte[] blob = Base64.getDecoder().decode(b64);
        int n = blob.length;
        byte[] out = new byte[16];
        out[0] = -84;
        out[1] = 63;
        out[2] = -95;
        out[3] = -51;
        out[4] = 28;
        out[5] = 56;
        out[6] = 8;
        out[7] = 102;
        out[8] = -104;
        out[9] = -29;
        out[10] = -56;
        out[11] = 82;
        out[12] = -119;
        out[13] = 77;
        out[14] = 5;
        out[15] = 19;
        // Byte i is XORed with out[i % 16], so a 20-byte input wraps back to out[0] at index 16.
        for (int i = 0; i < n; i++) {
            blob[i] = (byte) (blob[i] ^ out[i % out.length]);
        }
        return blob;
    }
}
