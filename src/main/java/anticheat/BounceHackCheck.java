/*
 * Runs a bounce check after movement prediction by forwarding the player's most recent move frame
 * to the movement processor. onPostPrediction collects three things: the player, the frame stored
 * in the shared PlayerData, and the plugin's processor. It stops quietly if any of them is absent,
 * if the player is Geyser-exempt, or if the frame is marked low-TPS. name and category produce
 * their labels through decode12.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;

/** Hands the last move frame to {@link MovementProcessor#handleBounceHackCheck} after prediction. */
public final class BounceHackCheck extends Check2 {

    public BounceHackCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return new String(decode12("aLmUceWP"), StandardCharsets.UTF_8);
    }

    @Override
    public String category() {
        return new String(decode12("Z7mXeuuPFNs="), StandardCharsets.UTF_8);
    }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    @Override
    public void onPostPrediction(PredictionContext ctx) {
        // A null data passes this guard. In that case f is also null, so the call still ends at
        // the null test below.
        if (data != null && data.isGeyserExempt()) return;
        Player p = player();
        MoveFrame f = data == null ? null : data.lastMoveFrame();
        MovementProcessor mp = (plugin() == null) ? null : plugin().getMovementProcessor();
        if (p == null || f == null || mp == null) return;
        // Low-TPS frames are skipped rather than judged.
        if (f.lowTps) return;
        mp.handleBounceHackCheck(p, data, f.motion, f.from, f.event);
    }

    /**
     * Decodes the obfuscated string literal for this check.
     */
    private static byte[] decode12(String b64) {
        byte[] blob = Base64.getDecoder().decode(b64);
        int n = blob.length;
        byte[] out = new byte[16];
        out[0] = 10;
        out[1] = -42;
        out[2] = -31;
        out[3] = 31;
        out[4] = -122;
        out[5] = -22;
        out[6] = 122;
        out[7] = -81;
        out[8] = -11;
        out[9] = -25;
        out[10] = -80;
        out[11] = -64;
        out[12] = 103;
        out[13] = 93;
        out[14] = 100;
        out[15] = 36;
        // Each byte is XORed in place with out[i % 16], so index 17 reuses out[1]. name and
        // category read the result as UTF-8.
        for (int i = 0; i < n; i++) {
            blob[i] = (byte) (blob[i] ^ out[i % out.length]);
        }
        return blob;
    }
}
