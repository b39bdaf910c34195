package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Compares expected velocity impulses with the achieved horizontal travel.
 */
public final class VelocityCheck extends Check2 {

    public VelocityCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return new String(decode11(""), StandardCharsets.UTF_8);
    }

    @Override
    public String category() {
        return new String(decode11(""), StandardCharsets.UTF_8);
    }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    @Override
    public void onPostPrediction(PredictionContext correction) {
        if (correction == null) {
            return;
        }
        if (data == null || plugin() == null || correction.unprotectedDomain() != Domain.NONE) {
            return;
        }
        if (!data.hasRecentTickContext(100L)) {
            return;
        }
        Player player = player();
        KnockbackTracker tracker = data.velocityImpulse();
        if (player == null || tracker == null || !tracker.hasConfirmedImpulse()) {
            return;
        }
        if (tracker.applyTicks() < 1 || tracker.applyTicks() > 8) {
            return;
        }
        if (tracker.isExplosion() && tracker.pendingExplosions() > 3) {
            return;
        }

        Vector expected = tracker.expected();
        if (expected == null) {
            return;
        }
        double expectedH = Math.hypot(expected.getX(), expected.getZ());
        if (expectedH < 0.18) {
            return;
        }
        double actualH = Math.hypot(correction.clientDx(), correction.clientDz());
        double ratio = actualH / expectedH;
        if (!(ratio > 0.28) && !(data.getPingVariance() > 70.0)
                && !data.isLagSpiking() && !data.isVelocityExempt()) {
            data.incrementBuffer(new String(decode11(""), StandardCharsets.UTF_8), expectedH > 0.45 ? 1.4 : 0.8);
            if (data.getBuffer(new String(decode11(""), StandardCharsets.UTF_8)) >= 6.0) {
                Main main = plugin();
                main.sendAlert(player, new String(decode11(""), StandardCharsets.UTF_8),
                        String.format(new String(decode11(""), StandardCharsets.UTF_8),
                                ratio, expectedH, actualH), null);
                data.setBuffer(new String(decode11(""), StandardCharsets.UTF_8), 2.4);
            }
            return;
        }
        data.decrementBuffer(new String(decode11(""), StandardCharsets.UTF_8), 0.08);
    }

    // XOR-decodes a Base64 string with a fixed 16-byte key.
    private static byte[] decode11(String s) {
        byte[] bytes = Base64.getDecoder().decode(s);
        int length = bytes.length;
        byte[] key = new byte[]{65, 29, -59, -106, 76, 8, -18, -81, -85, -3, 120, 27, -75, 29, 13, -82};

        for(int i = 0; i < length; ++i) {
            bytes[i] = (byte)(bytes[i] ^ key[i % key.length]);
        }

        return bytes;
    }
}
