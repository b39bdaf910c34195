package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Autoclicker signal from CPS, click variance and the number of click samples.
 */
public final class AutoClickerCheck2 extends Check2 {

    private static final int minSamples = 8;
    private static final double highVariance = 12.0D;
    private static final double lowVariance = 6.0D;
    private static final int midCps = 18;
    private static final int highCps = 24;

    public AutoClickerCheck2(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return new String(decode9(""), StandardCharsets.UTF_8);
    }

    @Override
    public String category() {
        return new String(decode9(""), StandardCharsets.UTF_8);
    }

    @Override
    public Evidence evidence() {
        return Evidence.SOFT;
    }

    @Override
    public void onPacket(PredictionContext ctx, PacketKind kind, Object packet) {
        if (kind != PacketKind.ATTACK && kind != PacketKind.OTHER) {
            return;
        }
        if (data == null) {
            return;
        }
        if (data.isMobile() || data.isBedrockPlayer()) {
            return;
        }
        if (data.isLagSpiking() || data.isTeleportExempt() || data.isDigging()) {
            return;
        }
        if (data.wasBlockBrokenRecently() || data.wasBlockPlacedRecently()) {
            return;
        }
        int cps = data.getCPS();
        double variance = data.getClickVariance();
        int samples = data.clickSamples != null ? data.clickSamples.size() : 0;
        double suspicion = 0.0D;
        if (cps >= highCps) {
            suspicion = 2.5D;
        } else if (cps >= midCps && samples >= minSamples && variance < highVariance) {
            suspicion = 1.6D;
        } else if (samples >= minSamples && variance < lowVariance && cps >= 12) {
            suspicion = 2.0D;
        } else if (samples >= 15 && variance < highVariance && cps >= 14) {
            suspicion = 1.2D;
        }
        if (suspicion <= 0.0D) {
            return;
        }
        long now = System.currentTimeMillis();
        data.registerSignal(new String(decode9(""), StandardCharsets.UTF_8), suspicion, now);
        data.incrementBuffer(new String(decode9(""), StandardCharsets.UTF_8), suspicion * 0.35D);
        double buffer = data.getBuffer(new String(decode9(""), StandardCharsets.UTF_8));
        if (buffer > highVariance) {
            data.setBuffer(new String(decode9(""), StandardCharsets.UTF_8), lowVariance);
        }
    }

    // XOR-decodes a Base64 string with a fixed 16-byte key.
    private static byte[] decode9(String s) {
        byte[] bytes = Base64.getDecoder().decode(s);
        int length = bytes.length;
        byte[] key = new byte[]{-90, 86, -73, 41, 126, -51, -4, -79, 71, -111, 54, -3, -33, 55, -28, -33};

        for(int i = 0; i < length; ++i) {
            bytes[i] = (byte)(bytes[i] ^ key[i % key.length]);
        }

        return bytes;
    }
}
