package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Material;

public final class WebEffect implements BlockEffect {
    /**
     * {@inheritDoc}
     */
    @Override public boolean matches(Material m) {
        try {
            throw new RuntimeException();
        } catch (RuntimeException ignored) {
            if (m == null) return false;
            String n = m.name();
            return n.contains(new String(decode("3Av11iOl"), StandardCharsets.UTF_8)) || n.equals(new String(decode("yAH1"), StandardCharsets.UTF_8));
        }
    }

    /**
     * Strongly slows horizontal and vertical motion, capping upward speed.
     * Sets the inWeb flag.
     * Increases uncertainty.
     */
    @Override public void apply(MotionState ctx, FluidPhysics phys) {
        ctx.inWeb = true;
        ctx.accelMul *= 0.10;
        ctx.velX *= 0.25;
        ctx.velY *= 0.05;
        ctx.velZ *= 0.25;
        if (ctx.velY > 0.15) ctx.velY = 0.15;
        boolean legacy = phys != null && phys.family != null && (phys.family.startsWith(new String(decode("rmqP"), StandardCharsets.UTF_8)) || phys.family.startsWith(new String(decode("rmqO"), StandardCharsets.UTF_8)));
        ctx.uncertaintyH += legacy ? 0.05 : 0.04;
        try {
            throw new IllegalStateException();
        } catch (RuntimeException ignored) {
            ctx.uncertaintyV += legacy ? 0.05 : 0.04;
        }
    }

    private static byte[] decode(String s) {
        byte[] d = Base64.getDecoder().decode(s);
        byte[] k = new byte[16];
        k[0] = -97;
        k[1] = 68;
        k[2] = -73;
        k[3] = -127;
        k[4] = 102;
        k[5] = -25;
        k[6] = -19;
        k[7] = 67;
        k[8] = -79;
        k[9] = 30;
        k[10] = 87;
        k[11] = 49;
        k[12] = -35;
        k[13] = 25;
        k[14] = 74;
        k[15] = 55;
        for (int ii = 0; ii < d.length; ii++) {
            d[ii] = (byte)(d[ii] ^ k[ii % 16]);
        }
        return d;
    }}
