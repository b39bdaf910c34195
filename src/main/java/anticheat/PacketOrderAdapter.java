package anticheat;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;

/**
 * Routes inbound packets through {@link CombatPacketChecks#handlePacketReceive}
 * when both configuration switches are enabled.
 */
public final class PacketOrderAdapter extends Check2 {

    public PacketOrderAdapter(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return new String(decodeText(""), StandardCharsets.UTF_8);
    }

    @Override
    public String category() {
        return new String(decodeText(""), StandardCharsets.UTF_8);
    }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    @Override
    public void onPacket(PredictionContext ctx, PacketKind kind, Object wrapper) {
        if (data == null) {
            return;
        }
        if (plugin() == null) {
            return;
        }
        if (!plugin().getConfig().getBoolean(new String(decodeText(""), StandardCharsets.UTF_8), true)) {
            return;
        }
        if (!plugin().getConfig().getBoolean(new String(decodeText(""), StandardCharsets.UTF_8), true)) {
            return;
        }
        if (!(wrapper instanceof PacketReceiveEvent event)) {
            return;
        }
        Player player = player();
        if (player == null) {
            return;
        }
        CombatPacketChecks.handlePacketReceive(player, data, event, plugin());
    }

    /** Decodes an obfuscated string constant. */
    private static byte[] decodeText(String b64) {
        byte[] raw = Base64.getDecoder().decode(b64);
        int n = raw.length;
        byte[] key = new byte[16];
        key[0] = 28;
        key[1] = 119;
        key[2] = 28;
        key[3] = -124;
        key[4] = 125;
        key[5] = 118;
        key[6] = 116;
        key[7] = -120;
        key[8] = -19;
        key[9] = -74;
        key[10] = -4;
        key[11] = -71;
        key[12] = -61;
        key[13] = -80;
        key[14] = 69;
        key[15] = 83;
        for (int i = 0; i < n; i++) {
            raw[i] = (byte) (raw[i] ^ key[i % 16]);
        }
        return raw;
    }
}
