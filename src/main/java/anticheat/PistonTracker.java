package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Tracks piston activity ticks to predict block-push movement.
 * 
 * Pistons near a position yield push vectors whose strength grows with the
 * time since the piston was first seen, within a short timing window.
 */
public final class PistonTracker {
    // Piston blocks: packed position -> tick at which activity was noted
    private static final Map<Long, Integer> pistonTicks = new ConcurrentHashMap<>();
    
    private PistonTracker() {
        // utility class
    }
    
    /**
     * Note that a piston was observed at this position at the given tick.
     */
    public static void notePistonActivity(int bx, int by, int bz, int tick) {
        long key = packPosition(bx, by, bz);
        pistonTicks.put(key, tick);
    }
    
    /**
     * Get push vectors for pistons in the 3x3x3 area around this position.
     * Each piston within its timing window yields two vectors (x, y, z):
     * the full push and half of it.
     */
    public static List<double[]> timedPushes(PlayerWorldView world, Location from,
                                              int currentTick, FluidPhysics physics) {
        final List<double[]> out = new ArrayList<>(8);
        if (world == null || from == null) {
            return out;
        }

        // Timing window in ticks, depending on the movement family
        final int window = (physics == null || physics.family == null
                || !physics.family.startsWith(decodeJoint(""))) ? 3 : 4;

        // Scan neighbors for piston blocks
        final int bx = from.getBlockX();
        final int by = from.getBlockY();
        final int bz = from.getBlockZ();
        
        for (int ox = -1; ox <= 1; ox++) {
            for (int oy = -1; oy <= 1; oy++) {
                for (int oz = -1; oz <= 1; oz++) {
                    final int x = bx + ox;
                    final int y = by + oy;
                    final int z = bz + oz;
                    final Material type = world.getBlockType(x, y, z);
                    if (type == null || !type.name().contains(decodeJoint(
                            ""))) {
                        continue;
                    }

                    final long key = packPosition(x, y, z);
                    final Integer start = pistonTicks.get(key);
                    final int age = start == null ? 0 : Math.max(0, currentTick - start);
                    
                    // Only predicted within active window
                    if (start != null && age > window + 2) {
                        continue;
                    }
                    
                    // Create a synthetic timed push event for this piston
                    final double phase = start == null
                            ? 1.0
                            : Math.min(1.0, (double) (age + 1) / Math.max(1, window));
                    final boolean sticky = type.name().contains(decodeJoint(""));
                    final double strength = (type.name().contains(decodeJoint("")) ? 1.0 : 0.5) * phase;
                    final double velocityStrength = sticky ? strength + 0.05 * phase : strength;
                    
                    final int facing = facingByName(type.name());
                    double dx = 0, dy = 0, dz = 0;
                    
                    // Piston pushes along its facing direction
                    switch (facing) {
                        case 0: dy = -velocityStrength; break;  // -Y
                        case 1: dy = velocityStrength; break;   // +Y
                        case 2: dz = -velocityStrength; break;  // -Z
                        case 3: dz = velocityStrength; break;   // +Z
                        case 4: dx = -velocityStrength; break;  // -X
                        default: dx = velocityStrength; break;  // +X
                    }
                    
                    out.add(new double[]{dx, dy, dz});
                    out.add(new double[]{dx * 0.5, dy * 0.5, dz * 0.5});
                    
                    if (start == null) {
                        // Future scans get the activity timestamp from this one
                        notePistonActivity(x, y, z, currentTick);
                    }
                }
            }
        }
        
        return out;
    }
    
    private static int facingByName(String name) {
        if (name == null) {
            return 5;
        }
        if (name.contains(decodeJoint(""))) return 0;
        if (name.contains(decodeJoint(""))) return 1;
        if (name.contains(decodeJoint(""))) return 2;
        if (name.contains(decodeJoint(""))) {
            return 3;
        }
        if (name.contains(decodeJoint(""))) {
            return 4;
        }
        return 5;
    }

    private static long packPosition(int x, int y, int z) {
        final long ox = x & 0x3ffffffL;
        final long oz = z & 0x3ffffffL;
        final long oy = y & 0xfffL;
        return (ox << 38) | (oz << 12) | oy;
    }
    
    /**
     * Clear all piston records.
     */
    public static void clear() {
         pistonTicks.clear();
    }

    private static String decodeJoint(final String clue) {
        byte[] buffer = Base64.getDecoder().decode(clue);

        byte[] mask = new byte[16];
        mask[0] = (byte) 184;
        mask[1] = (byte) 24;
        mask[2] = (byte) 239;
        mask[3] = (byte) 209;
        mask[4] = (byte) 120;
        mask[5] = (byte) 175;
        mask[6] = (byte) 119;
        mask[7] = (byte) 69;
        mask[8] = (byte) 161;
        mask[9] = (byte) 187;
        mask[10] = (byte) 229;
        mask[11] = (byte) 140;
        mask[12] = (byte) 65;
        mask[13] = (byte) 235;
        mask[14] = (byte) 114;
        mask[15] = (byte) 114;
        for (int idx = 0, span = buffer.length; idx < span; idx++) {
            buffer[idx] = (byte) (buffer[idx] ^ mask[idx % 16]);
        }

        return new String(buffer, StandardCharsets.UTF_8);
    }
}
