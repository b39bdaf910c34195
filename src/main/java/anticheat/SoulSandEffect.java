package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Material;

public final class SoulSandEffect implements BlockEffect {
    /**
     * {@inheritDoc}
     */
    @Override public boolean matches(Material m) {
        if (m == null) return false;
        String n = m.name();
        return n.contains(new String(decode("1HKz5SkllrW+"), StandardCharsets.UTF_8))
            || n.contains(new String(decode("1HKz5SklmLK2"), StandardCharsets.UTF_8));
    }

    /**
     * Slows horizontal speed (scaling acceleration and existing velocity).
     * Increases horizontal uncertainty.
     */
    @Override public void apply(MotionState ctx, FluidPhysics phys) {
        ctx.soulSand = true;
        ctx.accelMul *= 0.40;
        ctx.velX *= 0.40;
        ctx.velZ *= 0.40;
        ctx.uncertaintyH += 0.045;
    }

    private static byte[] decode(String s) {
        byte[] d = Base64.getDecoder().decode(s);
        byte[] k = new byte[16];
        k[0] = -121;
        k[1] = 61;
        k[2] = -26;
        k[3] = -87;
        k[4] = 118;
        k[5] = 118;
        k[6] = -41;
        k[7] = -5;
        k[8] = -6;
        k[9] = 59;
        k[10] = 79;
        k[11] = 82;
        k[12] = 41;
        k[13] = -71;
        k[14] = 43;
        k[15] = 30;
        for (int ii = 0; ii < d.length; ii++) {
            d[ii] = (byte)(d[ii] ^ k[ii % 16]);
        }
        return d;
    }}
