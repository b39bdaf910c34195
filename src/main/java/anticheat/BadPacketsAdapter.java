package anticheat;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;

/**
 * Routes inbound packets to {@link PacketCheckDispatcher#handle} when both
 * configuration switches are enabled.
 */
public final class BadPacketsAdapter extends Check2 {

    public BadPacketsAdapter(PlayerData data) {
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
        if (!plugin().getConfig().getBoolean(new String(decodeText(""), StandardCharsets.UTF_8), true)
                || !plugin().getConfig().getBoolean(new String(decodeText(""), StandardCharsets.UTF_8), true)) {
            return;
        }
        // Only received packet events are handed to the dispatcher.
        if (!(wrapper instanceof PacketReceiveEvent event)) {
            return;
        }
        Player player = player();
        if (player == null) {
            return;
        }
        PacketCheckDispatcher.handle(player, data, event, plugin());
    }

    /** Decodes an obfuscated string constant. */
    private static byte[] decodeText(String b64) {
        byte[] raw = Base64.getDecoder().decode(b64);
        int n = raw.length;
        byte[] key = new byte[16];
        key[0] = 56;
        key[1] = 112;
        key[2] = 22;
        key[3] = -33;
        key[4] = 56;
        key[5] = -66;
        key[6] = 21;
        key[7] = 20;
        key[8] = -62;
        key[9] = 110;
        key[10] = -123;
        key[11] = 116;
        key[12] = 73;
        key[13] = 21;
        key[14] = 103;
        key[15] = 64;
        for (int i = 0; i < n; i++) {
            raw[i] = (byte) (raw[i] ^ key[i % 16]);
        }
        return raw;
    }
}
