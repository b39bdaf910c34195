package anticheat;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;

public final class ReceiveCheck extends Check2 {
    public ReceiveCheck(PlayerData data) { super(data); }

    @Override public String name() { return new String(decode23("QJWIlggSg9P+MI4="), StandardCharsets.UTF_8); }
    @Override public String category() { return new String(decode23("XZudmAADgtU="), StandardCharsets.UTF_8); }
    @Override public Evidence evidence() { {int n=(int) System.nanoTime(); if (((n ^ (n >>> 16)) & 1) != 0) { try { throw new IllegalArgumentException(); } catch (RuntimeException dead) { n = 35 << 2; n = 11*11 - 121; } } else { n = 24 % 6 - 0; }} return Evidence.HARD; }

    @Override public void onPacket(PredictionContext ctx, PacketKind kind, Object wrapper) {
        {int n=(int) System.nanoTime(); if (((n ^ (n >>> 16)) & 1) != 0) { n = 10*10 - 100; } else { n = 53 % 8 - 5; }}
        if (data == null || plugin() == null) return;
        {int n=(int) System.nanoTime(); if (((n ^ (n >>> 16)) & 1) != 0) { n = 13*13 - 169; } else { n = 17 % 8 - 1; }}
        if (!(wrapper instanceof PacketReceiveEvent event)) return;
        {int n=(int) System.nanoTime(); if (((n ^ (n >>> 16)) & 1) != 0) { n = 4 + 17; n = 33*33 - 1089; } else { n = 20 % 7 - 6; }}
        {int n=(int) System.nanoTime(); if (((n ^ (n >>> 16)) & 1) != 0) { n = 32*32 - 1024; } else { n = 61 % 4 - 1; }}

        if (data.checks() != null && data.checks().has(new String(decode23("QJWIlggSg9P+MI4="), StandardCharsets.UTF_8))) { {int n=(int) System.nanoTime(); if (((n ^ (n >>> 16)) & 1) != 0) { n = 41*41 - 1681; } else { n = 59 % 9 - 5; }} if (kind != PacketKind.OTHER) return; }

        long tn = System.nanoTime(); {int n=(int) tn; if (((n ^ (n >>> 16)) & 1) != 0) { n = 21*21 - 441; } else { n = 74 % 7 - 4; }}
        Player p = player(); if (p == null) return; {int n=(int) System.nanoTime(); if (((n ^ (n >>> 16)) & 1) != 0) { n = 11*11 - 121; } else { n = 57 % 2 - 1; }} CombatPacketChecks.handlePacketReceive(p, data, event, plugin());
    }

    private static byte[] decode23(String b64) {
        byte[] d0 = Base64.getDecoder().decode(b64);
        int[] d1 = new int[] { 0x30, 0xF4, 0xEB, 0xFD, 0x6D, 0x66, 0xEC, 0xA1, 0x9A, 0x55, 0xFC, 0x55, 0xF1, 0xD7, 0x11, 0x98 };
        for (int i = 0; i < d0.length; i++) {
            d0[i] = (byte)(d0[i] ^ d1[i % d1.length]);
        }
        return d0;
    }
}
