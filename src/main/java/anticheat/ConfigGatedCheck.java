/*
 * Defines a check whose post-prediction step asks the plugin whether this check is enabled, keyed
 * by its own category and name. name, category and onPostPrediction all get their text from
 * decode14.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Only consults the plugin's config gate for this check; no handler is invoked. */
public final class ConfigGatedCheck extends Check2 {

    public ConfigGatedCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return new String(decode14("ZgB7r/aK5xj7"), StandardCharsets.UTF_8);
    }

    @Override
    public String category() {
        return new String(decode14("bQ5+vviD4AE="), StandardCharsets.UTF_8);
    }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    @Override
    public void onPostPrediction(PredictionContext ctx) {
        // With no plugin there is no gate to consult, so the method ends at once.
        if (plugin() == null) return;
        // The arguments are the same literals that category() and name() return, passed category
        // first. Whether the gate answers true or false, the method then returns.
        if (plugin().isCheckEnabled(new String(decode14("bQ5+vviD4AE="), StandardCharsets.UTF_8), new String(decode14("ZgB7r/aK5xj7"), StandardCharsets.UTF_8))) return;
    }

    /**
     * Decodes the obfuscated string literal for this check.
     */
    private static byte[] decode14(String b64) {
        byte[] blob = Base64.getDecoder().decode(b64);
        int n = blob.length;
        byte[] out = new byte[16];
        out[0] = 0;
        out[1] = 97;
        out[2] = 8;
        out[3] = -37;
        out[4] = -107;
        out[5] = -26;
        out[6] = -114;
        out[7] = 117;
        out[8] = -103;
        out[9] = 108;
        out[10] = 7;
        out[11] = 29;
        out[12] = -98;
        out[13] = 63;
        out[14] = -118;
        out[15] = 36;
        // Byte i is XORed with out[i % 16], wrapping every 16 bytes. The returned array is the
        // Base64 output, changed in place.
        for (int i = 0; i < n; i++) {
            blob[i] = (byte) (blob[i] ^ out[i % out.length]);
        }
        return blob;
    }
}
