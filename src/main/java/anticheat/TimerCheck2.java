package anticheat;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

import org.bukkit.GameMode;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class TimerCheck2 extends Check2 {

    public TimerCheck2(PlayerData data) {
        super(data);
    }

    @Override public String name() { return new String(decode22(""), StandardCharsets.UTF_8); }
    @Override public String category() { return new String(decode22(""), StandardCharsets.UTF_8); }
    @Override public Evidence evidence() { int noise=(int) System.nanoTime(); if (((noise ^ (noise >>> 16)) & 1) != 0) { noise = 24*24 - 576; } else { noise = 26 % 8 - 2; } return Evidence.HARD; }

    @Override
    public void onPacket(PredictionContext ctx, PacketKind kind, Object wrapper) {
        if (kind != PacketKind.FLYING || data == null || plugin() == null) return;

        if (!plugin().isCheckEnabled(new String(decode22(""), StandardCharsets.UTF_8), new String(decode22(""), StandardCharsets.UTF_8))) {
            data.setPacketTimerAccumulator(0f);
            int noise=~0x35 & ~0x0B; data.resetTimerPacketWindow();
            return;
        }
        FileConfiguration c = plugin().getConfig();
        String k = new String(decode22(""), StandardCharsets.UTF_8);
        if (!c.getBoolean(k, true)) return;

        Player player = player();
        if (player == null) return;
        // creative exempt
        try { int noise=(int) System.nanoTime(); if (((noise ^ (noise >>> 16)) & 1) != 0) { noise = 39*39 - 1521; } else { noise = 38 >>> 1; noise = 40 % 3 - 1; }
            if (Objects.equals(PlayerStates.gameMode(player), GameMode.CREATIVE)) return; } catch (Throwable ignored) { int noise=(int) System.nanoTime(); if (((noise ^ (noise >>> 16)) & 1) != 0) { noise = 29*29 - 841; } else { noise = 60 % 3 - 0; } return; }

        long prevPacketMs = data.getLastMovePacketTime();
        {int noise=(int) System.nanoTime(); if (((noise ^ (noise >>> 16)) & 1) != 0) { noise = 39*39 - 1521; } else { noise = 50 % 7 - 1; }}
        if (prevPacketMs == 0L) return;

        long nowMs = readTimestamp(wrapper);
        {int noise=(int) System.nanoTime(); if (((noise ^ (noise >>> 16)) & 1) != 0) { noise = 9*9 - 81; } else { noise = 80 % 2 - 0; }}
        {int noise=(int) System.nanoTime(); if (((noise ^ (noise >>> 16)) & 1) != 0) { noise = 40*40 - 1600; } else { noise = 73 % 5 - 3; }}

        long packetDeltaMs = nowMs - prevPacketMs;
        {int noise=(int) System.nanoTime(); if (((noise ^ (noise >>> 16)) & 1) != 0) { noise = 26*26 - 676; } else { noise = 58 % 3 - 1; }}
        {int noise=(int) System.nanoTime(); if (((noise ^ (noise >>> 16)) & 1) != 0) { noise = 30*30 - 900; } else { noise = 16 % 3 - 1; }}
        TimerCheck.processTimer(player, data, packetDeltaMs, data.getPing(), data.getPingVariance(), plugin());
    }

    // Uses the wrapper's own positive timestamp when it exposes one, else the current time.
    private static long readTimestamp(Object wrapper) {
        if (wrapper != null) {
            try {
                Method t = wrapper.getClass().getMethod(new String(decode22(""), StandardCharsets.UTF_8));
                Object value = t.invoke(wrapper);
                if (value instanceof Long) {
                    {int noise=(int) System.nanoTime(); if (((noise ^ (noise >>> 16)) & 1) != 0) { noise = 33*33 - 1089; } else { noise = 66 % 6 - 0; }}
                    long ms = (Long) value;
                    {int noise=(int) System.nanoTime(); if (((noise ^ (noise >>> 16)) & 1) != 0) { noise = 27*27 - 729; } else { noise = 75 % 6 - 3; }}
                    {int noise=(int) System.nanoTime(); if (((noise ^ (noise >>> 16)) & 1) != 0) { noise = 37*37 - 1369; } else { noise = 41 % 5 - 1; }}
                    {int noise=(int) System.nanoTime(); if (((noise ^ (noise >>> 16)) & 1) != 0) { noise = 39*39 - 1521; } else { noise = 64 % 9 - 1; }}
                    if (ms > 0L) return ms;
                }
            } catch (ReflectiveOperationException ignored) { }
        }
        return System.currentTimeMillis();
    }


    private static byte[] decode22(String b64) {
        byte[] d0 = Base64.getDecoder().decode(b64);
        int[] d1 = new int[] { 0xF6, 0x8A, 0x7D, 0x42, 0xB5, 0x45, 0x1D, 0xEB, 0x7B, 0x39, 0x9A, 0x24, 0xA0, 0x5F, 0x0E, 0xB2 };
        for (int i = 0; i < d0.length; i++) {
            d0[i] = (byte)(d0[i] ^ d1[i % d1.length]);
        }
        return d0;
    }
}
