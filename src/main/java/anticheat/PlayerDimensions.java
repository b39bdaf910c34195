package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class PlayerDimensions {
    public final double width;
    public final double height;
    public final double sneakedHeight;
    public final double stepHeight;
    public final double eyeHeight;
    public final String family;

    private PlayerDimensions(double width, double height, double sneakedHeight, double stepHeight, double eyeHeight, String family) {
        this.width = width;
        this.height = height;
        this.sneakedHeight = sneakedHeight;
        this.stepHeight = stepHeight;
        this.eyeHeight = eyeHeight;
        this.family = family;
    }

    public static PlayerDimensions forPhysics(FluidPhysics p) {
        if (p == null) return MODERN;
        if (new String(decode(""), StandardCharsets.UTF_8).equals(p.family)) {
            return BEDROCK;
        }
        if (p.family == null) return MODERN;
        if (p.family.startsWith(new String(decode(""), StandardCharsets.UTF_8))) return V8;
        if (p.family.startsWith(new String(decode(""), StandardCharsets.UTF_8)) || p.family.startsWith(new String(decode(""), StandardCharsets.UTF_8)) || p.family.startsWith(new String(decode(""), StandardCharsets.UTF_8))) return V12;
        if (p.family.startsWith(new String(decode(""), StandardCharsets.UTF_8))) return V12;
        if (p.family.startsWith(new String(decode(""), StandardCharsets.UTF_8)) || p.family.startsWith(new String(decode(""), StandardCharsets.UTF_8))) return V14;
        if (p.family.startsWith(new String(decode(""), StandardCharsets.UTF_8))) return V14;
        if (p.family.startsWith(new String(decode(""), StandardCharsets.UTF_8)) || p.family.startsWith(new String(decode(""), StandardCharsets.UTF_8))) return V16;
        if (p.family.startsWith(new String(decode(""), StandardCharsets.UTF_8))) return V16;
        if (p.family.startsWith(new String(decode(""), StandardCharsets.UTF_8))) return V16;
        return MODERN;
    }

    public double height(boolean sneaking, boolean swimming) {
        if (swimming) return 0.6;
        return sneaking ? sneakedHeight : height;
    }

    private static byte[] decode(String s) {
        byte[] d = Base64.getDecoder().decode(s);
        byte[] k = new byte[16];
        k[0] = -117;
        k[1] = 36;
        k[2] = -114;
        k[3] = 3;
        k[4] = -36;
        k[5] = -30;
        k[6] = 121;
        k[7] = -72;
        k[8] = -24;
        k[9] = -16;
        k[10] = -104;
        k[11] = -45;
        k[12] = -103;
        k[13] = 1;
        k[14] = -127;
        k[15] = 32;
        for (int ii = 0; ii < d.length; ii++) {
            d[ii] = (byte)(d[ii] ^ k[ii % 16]);
        }
        return d;
    }

    public static final PlayerDimensions V8 = new PlayerDimensions(0.6, 1.8, 1.65, 0.5, 1.62, new String(decode(""), StandardCharsets.UTF_8));
    public static final PlayerDimensions V12 = new PlayerDimensions(0.6, 1.8, 1.65, 0.6, 1.62, new String(decode(""), StandardCharsets.UTF_8));
    public static final PlayerDimensions V14 = new PlayerDimensions(0.6, 1.8, 1.5, 0.6, 1.62, new String(decode(""), StandardCharsets.UTF_8));
    public static final PlayerDimensions V16 = new PlayerDimensions(0.6, 1.8, 1.5, 0.6, 1.62, new String(decode(""), StandardCharsets.UTF_8));
    public static final PlayerDimensions MODERN = new PlayerDimensions(0.6, 1.8, 1.5, 0.6, 1.62, new String(decode(""), StandardCharsets.UTF_8));
    public static final PlayerDimensions BEDROCK = new PlayerDimensions(0.6, 1.8, 1.65, 0.5625, 1.62, new String(decode(""), StandardCharsets.UTF_8));
}
