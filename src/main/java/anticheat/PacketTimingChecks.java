package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;

public class PacketTimingChecks {

    private final Main main;

    public PacketTimingChecks(Main main) {
        this.main = main;
    }

    public void checkTickBase(Player player, PlayerData data, long now, long lastPacketTime) {
        if (!main.isCheckEnabled(new String(decrypt(""), StandardCharsets.UTF_8), new String(decrypt(""), StandardCharsets.UTF_8))) return;

        long delta = now - lastPacketTime;
        boolean unstable = data.getPingVariance() > 50;
        if (delta < 5 && !data.isLagSpiking() && data.getPing() < 120 && !unstable) {
            if (!data.isMobile()) {
                data.incrementBuffer(new String(decrypt(""), StandardCharsets.UTF_8), 1.5);
                data.registerSignal(new String(decrypt(""), StandardCharsets.UTF_8), 1.3, now);

                if (data.getBuffer(new String(decrypt(""), StandardCharsets.UTF_8)) > 6) {
                    main.sendAlert(player, new String(decrypt(""), StandardCharsets.UTF_8), "Spoofing packet ticks (ping=" + data.getPing() + ", delay=" + delta + "ms)", null);
                    data.setBuffer(new String(decrypt(""), StandardCharsets.UTF_8), 3);
                }
                return;
            }
        }

        data.decrementBuffer(new String(decrypt(""), StandardCharsets.UTF_8), 0.3);
    }

    public void checkBackTrack(Player player, PlayerData data, long now, long lastPacketTime) {
        if (!main.isCheckEnabled(new String(decrypt(""), StandardCharsets.UTF_8), new String(decrypt(""), StandardCharsets.UTF_8))) return;

        if (player == null || data == null) return;
        if (data.isLagSpiking() || data.isTeleportExempt() || data.isMobile()) {
            data.decrementBuffer(new String(decrypt(""), StandardCharsets.UTF_8), 0.5);
            return;
        }

        long delta = now - lastPacketTime;
        int ping = Math.max(0, data.getPing());
        double variance = data.getPingVariance();
        if (variance > 60 || ping >= 120) {
            data.decrementBuffer(new String(decrypt(""), StandardCharsets.UTF_8), 0.4);
            return;
        }

        // A gap longer than the ping-scaled threshold but under the window suggests held packets
        long baseThreshold = Math.max(1100, (long) (500 + (ping * 4.5)));

        long maxThreshold = 1800;

        if (delta <= baseThreshold || delta >= maxThreshold) {
            data.decrementBuffer(new String(decrypt(""), StandardCharsets.UTF_8), 0.35);
            return;
        }

        data.incrementBuffer(new String(decrypt(""), StandardCharsets.UTF_8), 0.55);

        data.registerSignal(new String(decrypt(""), StandardCharsets.UTF_8), 0.6, now);

        if (data.getBuffer(new String(decrypt(""), StandardCharsets.UTF_8)) > 10) {
            main.sendAlert(player, new String(decrypt(""), StandardCharsets.UTF_8), "Holding interactive packets (delta=" + delta + "ms)", null);
            data.setBuffer(new String(decrypt(""), StandardCharsets.UTF_8), 4);
        }
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key
    private static byte[] decrypt(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        byte[] salt = new byte[16];
        salt[0] = (byte) 0x00; salt[1] = (byte) 0x00; salt[2] = (byte) 0x00; salt[3] = (byte) 0x00;
        salt[4] = (byte) 0x00; salt[5] = (byte) 0x00; salt[6] = (byte) 0x00; salt[7] = (byte) 0x00;
        salt[8] = (byte) 0x00; salt[9] = (byte) 0x00; salt[10] = (byte) 0x00; salt[11] = (byte) 0x00;
        salt[12] = (byte) 0x00; salt[13] = (byte) 0x00; salt[14] = (byte) 0x00; salt[15] = (byte) 0x00;

        for (int i = 0; i < data.length; i++) {
            data[i] ^= salt[i % 16];
        }
        return data;
    }
}
