package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/**
 * Delegates damage events to {@link CombatCheck#handleCriticalsCheck}.
 */
public final class CriticalsCheck extends Check2 {

    public CriticalsCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return new String(decode10("Ti2hcMbuuadJ"), StandardCharsets.UTF_8);
    }

    @Override
    public String category() {
        return new String(decode10("TjClZs75"), StandardCharsets.UTF_8);
    }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    @Override
    public void onPacket(PredictionContext correction, PacketKind kind, Object packet) {
        if (packet instanceof EntityDamageByEntityEvent) {
            EntityDamageByEntityEvent event = (EntityDamageByEntityEvent) packet;
            Player attacker = player();
            CombatCheck processor = plugin() == null ? null : plugin().getCombatProcessor();
            if (attacker != null && processor != null) {
                processor.handleCriticalsCheck(attacker, data, event);
            }
        }
    }

    // XOR-decodes a Base64 string with a fixed 16-byte key.
    private static byte[] decode10(String s) {
        byte[] bytes = Base64.getDecoder().decode(s);
        int length = bytes.length;
        byte[] key = new byte[]{45, 95, -56, 4, -81, -115, -40, -53, 58, 62, -19, -21, 23, 54, -119, 97};

        for(int i = 0; i < length; ++i) {
            bytes[i] = (byte)(bytes[i] ^ key[i % key.length]);
        }

        return bytes;
    }
}
