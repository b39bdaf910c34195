package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Scans for piston blocks around a position.
 * 
 * Each piston found is reported with its facing, whether it is sticky and
 * whether it is a piston head. For a piston that is not a head, the block in
 * front of it is checked as well and reported as a head when it is a piston block.
 */
public final class PistonZoneScanner {
    
    private PistonZoneScanner() {
        // utility class
    }
    
    /**
     * Represents a piston location with associated state.
     */
    public record PistonZone(
            int x, int y, int z,
            int facing,  // 0-5 for piston facing direction
            boolean sticky,
            boolean head) {
    }
    
    /**
     * Scan for nearby pistons around a position.
     * The radius is clamped to the range 1..3.
     */
    public static List<PistonZone> scan(
            PlayerWorldView world,
            Location from,
            int radius) {
        final List<PistonZone> zones = new ArrayList<>(12);
        if (world == null || from == null) {
            return zones;
        }
        
        // Scan in a cube around the position for piston blocks.
        final int r = Math.max(1, Math.min(3, radius));
        final int bx = from.getBlockX();
        final int by = from.getBlockY();
        final int bz = from.getBlockZ();
        
        for (int ox = -r; ox <= r; ox++) {
            for (int oy = -r; oy <= r; oy++) {
                for (int oz = -r; oz <= r; oz++) {
                    final int x = bx + ox;
                    final int y = by + oy;
                    final int z = bz + oz;

                    final Material type = world.getBlockType(x, y, z);
                    if (type == null || !type.name().contains(decodeJoint(""))) {
                        continue;
                    }

                    // Extract piston facing from metadata if available
                    final int packed = world.getBlockId(x, y, z);
                    final int shape = packed > 0
                            ? BlockStateCodec.shape(packed)
                            : BlockStateCodec.inferShape(type);
                    final boolean head = shape == 34 || type.name().contains(decodeJoint(""));
                    final boolean sticky = type.name().contains(decodeJoint(""));

                    final int facing = facingFor(packed, type.name());
                    zones.add(new PistonZone(x, y, z, facing, sticky, head));

                    // For a piston that is not a head, look for its head one block
                    // further in the facing direction.
                    if (!head) {
                        final int[] headOff = facingOffset(facing);
                        final int hx = x + headOff[0];
                        final int hy = y + headOff[1];
                        final int hz = z + headOff[2];
                        final Material headMat = world.getBlockType(hx, hy, hz);
                        if (headMat != null && headMat.name().contains(decodeJoint(""))) {
                            zones.add(new PistonZone(hx, hy, hz, facing, sticky, true));
                        }
                    }
                }
            }
        }
        
        return zones;
    }
    
    /**
     * Record the given tick as the activity time of every piston head
     * within radius 2 of the position.
     */
    public static void tickPlayerInArea(
            PlayerWorldView world,
            Location from,
            int tick,
            FluidPhysics physics) {
        if (world == null || from == null) {
            return;
        }
        
        // Check for piston heads nearby and note them for later use
        final List<PistonZone> zones = scan(world, from, 2);
        for (final PistonZone zone : zones) {
            if (zone.head()) {
                PistonTracker.notePistonActivity(
                        zone.x(), zone.y(), zone.z(), tick);
            }
        }
    }
    
    /**
     * Determine the facing id from the packed block state, falling back to the block name.
     */
    private static int facingFor(int packed, String name) {
        // For packed state, the facing id is stored in the extra bits.
        final int extra = packed > 0 ? BlockStateCodec.extra(packed) : -1;
        if (extra >= 0 && extra <= 5) {
            return extra;
        }
        
        if (name != null) {
            if (name.contains(decodeJoint(""))) return 0;
            if (name.contains(decodeJoint(""))) return 1;
            if (name.contains(decodeJoint(""))) return 2;
            if (name.contains(decodeJoint(""))) return 3;
            if (name.contains(decodeJoint(""))) return 4;
        }
        
        return 5;
    }
    
    /**
     * Get direction offsets for a piston facing id.
     * Used to find the piston head in front of a piston body.
     */
    private static int[] facingOffset(int facing) {
        return switch (facing) {
            case 0 -> new int[]{0, -1, 0};  // -Y
            case 1 -> new int[]{0, +1, 0};  // +Y
            case 2 -> new int[]{0, 0, -1};  // -Z
            case 3 -> new int[]{0, 0, +1};  // +Z
            case 4 -> new int[]{-1, 0, 0};  // -X
            default -> new int[]{+1, 0, 0}; // +X
        };
    }

    private static String decodeJoint(final String clue) {
        byte[] buffer = Base64.getDecoder().decode(clue);

        byte[] mask = new byte[16];
        mask[0] = (byte) 166;
        mask[1] = (byte) 30;
        mask[2] = (byte) 83;
        mask[3] = (byte) 106;
        mask[4] = (byte) 200;
        mask[5] = (byte) 156;
        mask[6] = (byte) 217;
        mask[7] = (byte) 49;
        mask[8] = (byte) 202;
        mask[9] = (byte) 53;
        mask[10] = (byte) 110;
        mask[11] = (byte) 148;
        mask[12] = (byte) 40;
        mask[13] = (byte) 138;
        mask[14] = (byte) 153;
        mask[15] = (byte) 183;
        for (int idx = 0, span = buffer.length; idx < span; idx++) {
            buffer[idx] = (byte) (buffer[idx] ^ mask[idx % 16]);
        }

        return new String(buffer, StandardCharsets.UTF_8);
    }
}
