package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class EmptyCheck extends Check2 {
    public EmptyCheck(PlayerData data) { super(data); }

    @Override public String name() { return new String(decode24("PrnCY8pUhaqu7dSad7qNNg=="), StandardCharsets.UTF_8); }
    @Override public String category() { return new String(decode24("K6DLY8pclQ=="), StandardCharsets.UTF_8); }
    @Override public Evidence evidence() { return Evidence.HARD; }
    @Override public void onPacket(PredictionContext ctx, PacketKind kind, Object wrapper) { }

    private static byte[] decode24(String b64) {
        byte[] d0 = Base64.getDecoder().decode(b64);
        int[] d1 = new int[] { 0x4E, 0xD8, 0xBB, 0x0F, 0xA5, 0x35, 0xE1, 0xC3, 0xC0, 0x99, 0xB1, 0xFD, 0x05, 0xD3, 0xF9, 0x4F };
        for (int i = 0; i < d0.length; i++) {
            d0[i] = (byte)(d0[i] ^ d1[i % d1.length]);
        }
        return d0;
    }
}
