package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Listener;
import org.bukkit.potion.PotionEffectType;

public class NoFallListener implements Listener {

    /** Blocks that end a fall without damage, and blocks that bounce or soften a landing. */
    private static final String[] FALL_NEGATING = {"WATER", "COBWEB", "LADDER", "VINE", "SCAFFOLDING", "POWDER_SNOW",
            "BUBBLE_COLUMN"};
    private static final String[] SOFT_LANDING = {"SLIME_BLOCK", "_BED", "HONEY_BLOCK", "HAY_BLOCK", "POWDER_SNOW"};
    private static final String[] HAZARDS = {"LAVA", "FIRE", "MAGMA_BLOCK", "CACTUS", "SWEET_BERRY_BUSH", "CAMPFIRE",
            "POINTED_DRIPSTONE", "WITHER_ROSE"};
    private static final double HALF_WIDTH = 0.3D;
    /** Depth of the ground-gap scan, in blocks. */
    private static final double GAP_SCAN = 4.0D;
    /** A support top this far under the feet still holds a ground claim (a step or a slab's edge). */
    private static final double STEP_SUPPORT = 0.6D;
    private static final double VEHICLE_REACH = 2.0D;

    private final Main plugin;
    private final Map<UUID, FallTracker> trackers = new ConcurrentHashMap<>();

    public NoFallListener(Main plugin) {
        this.plugin = plugin;
    }

    public void handleFlyingPacket(Player player, PlayerData data, boolean packetClaimsGround,
                                   boolean hasPosition, double packetX, double packetY, double packetZ) {
        if (isFallDamageImmune(player)) return;
        if (!plugin.isAnticheatEnabled()) return;
        if (!isNoFallEnabled() || !GameModes.isSurvival(player)) return;
        FallTracker tracker = trackers.computeIfAbsent(
                player.getUniqueId(),
                id -> new FallTracker());

        // Flight-style movement is not fall-tracked: clear the accumulated fall and only remember the position.
        if (isFlightExempt(player, data)) {
            tracker.fallBaseline = 0.0D; // reset accumulation so no stale fall carries through exemption
            tracker.reset();
            if (hasPosition) tracker.storePosition(packetX, packetY, packetZ);
            return;
        }

        Location loc = player.getLocation();

        boolean fallNegated = isFallNegatingBlock(player) || isInCobweb(loc);
        if (fallNegated) {
            tracker.fallBaseline = 0.0D;
            if (hasPosition) tracker.storePosition(packetX, packetY, packetZ);
        }
        if (fallNegated
                || isNearHazardousBlock(loc)) {
            return;
        }

        long now = System.currentTimeMillis();

        boolean lateAirBurst = false;
        if (tracker.lastPacketTime > 0L) {
            long airGap = now - tracker.lastPacketTime;
            if (airGap > 450L) {
                lateAirBurst = true;
            }
        }
        tracker.lastPacketTime = now;

        double y;
        double x;
        double z;
        if (hasPosition) {
            x = packetX;
            y = packetY;
            z = packetZ;
        } else if (tracker.hasLastPosition) {
            x = tracker.lastX;
            y = tracker.lastY;
            z = tracker.lastZ;
        } else {
            x = loc.getX();
            y = loc.getY();
            z = loc.getZ();
        }
        double verticalDelta = 0.0D;
        if (hasPosition && tracker.hasLastPosition) {
            verticalDelta = y - tracker.lastY;
            if (verticalDelta < -0.01D) {
                tracker.fallBaseline -= verticalDelta;
            } else if (verticalDelta > 0.08D && packetClaimsGround) {
                tracker.fallBaseline = 0.0D;
            }
        }

        double expectedFall = Math.max(tracker.fallBaseline, data.getServerFallDistance());
        double correctedGroundGap = minGroundGap(player, data, x, y, z);
        boolean serverSeesPacketBlock = correctedGroundGap < 0.22D;
        boolean bounceVisualBelow = isOnSpecialSurface(player, data, x, y, z);
        Location packetFeet = new Location(player.getWorld(), x, y, z);
        boolean vehicleExempt = isInVehicleExempt(player, x, y, z);
        boolean supportVisible;
        if (BlockSupport.hasSupportBelow(data.getWorldCache(), x, y, z, 0.85D)
                || BlockSupport.hasSupportBelow(packetFeet)
                || isOnSupportBlock(packetFeet)
                || vehicleExempt) {
            supportVisible = true;
        } else {
            supportVisible =
                    BlockSupport.isThinSupportDecoration(data.getWorldCache(), (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }
        boolean supportPotentiallyVisible = supportVisible;

        boolean packetAirSpoof = correctedGroundGap > 0.55D && !supportPotentiallyVisible;
        if (bounceVisualBelow || vehicleExempt) {
            packetAirSpoof = false;
        }
        boolean clearlyAirborne = packetAirSpoof;
        boolean serverCanSeeSupport = correctedGroundGap <= 1.75D || supportPotentiallyVisible;
        serverCanSeeSupport = serverCanSeeSupport
                || bounceVisualBelow
                || vehicleExempt
                || tracker.groundSeen;
        boolean lagAllowance = data.isLagSpiking() || data.getPingVariance() > 65.0D;
        if (vehicleExempt) {
            tracker.fallBaseline = 0.0D;
            data.decrementBuffer(new String(decodeXor(""), StandardCharsets.UTF_8), 2.0D);
            data.resetFallingTicks();
            tracker.resetAirFlags();
            tracker.groundSeen = true;
            tracker.groundTime = now;
            return;
        }

        double collisionDown = Math.abs(verticalDelta);
        boolean nearLiquid =
                collisionDown < 0.08D
                && (isFallSafe(player, data, x, y, z));
        if (nearLiquid) {
            tracker.fallBaseline = Math.min(tracker.fallBaseline, 0.25D);
            data.decrementBuffer(new String(decodeXor(""), StandardCharsets.UTF_8), 1.0D);
            tracker.resetAirFlags();
            tracker.groundSeen = true;
            return;
        }

        // Ground claimed while clearly airborne after a real fall, with no landing support nearby.
        if (packetClaimsGround && clearlyAirborne && expectedFall > 1.6D && !serverCanSeeSupport) {
            // Small position packets during lag are excused.
            boolean lagExcused = lagAllowance && !(expectedFall > 2.8D) && !(verticalDelta < -0.35D) && hasPosition;
            if (!lagExcused) {
                tracker.recordAirGroundSpoof();
                if (!hasPosition) {
                    tracker.recordStatusGround();
                }
                if (lateAirBurst && verticalDelta < -0.12D && expectedFall > 3.2D) {
                    tracker.recordBlinkBurst();
                }
                double groundAirFine;
                if (!hasPosition) {
                    groundAirFine = 2.4D;
                } else {
                    groundAirFine = verticalDelta < -0.45D ? 2.8D : 1.4D;
                }
                data.incrementBuffer(new String(decodeXor(""), StandardCharsets.UTF_8), groundAirFine);
                boolean authoritativeStrongGroundLie = hasPosition
                        && verticalDelta < -0.35D;
                if (authoritativeStrongGroundLie && expectedFall > 2.4D && correctedGroundGap > 1.75D) {
                    authoritativeStrongGroundLie = true;
                } else {
                    authoritativeStrongGroundLie = false;
                }
                boolean statusGroundSpoof =
                        !hasPosition && tracker.getStatusGroundCount() >= 3 && expectedFall > 2.4D;
                boolean repeatedAirGroundSpoof =
                        tracker.getAirGroundSpoofCount() >= 3
                                && expectedFall > 2.6D && verticalDelta < -0.08D;
                boolean blinkSignal = tracker.getBlinkBurstCount() >= 2 && expectedFall > 3.5D
                        && verticalDelta < -0.15D && clearlyAirborne;
                if (authoritativeStrongGroundLie || statusGroundSpoof
                        || repeatedAirGroundSpoof || blinkSignal
                        || data.getBuffer(new String(decodeXor(""), StandardCharsets.UTF_8)) >= 4.5D) {
                    String reason = authoritativeStrongGroundLie
                            ? new String(decodeXor(""), StandardCharsets.UTF_8)
                            : blinkSignal
                            ? new String(decodeXor(""), StandardCharsets.UTF_8)
                            : !hasPosition
                                    ? new String(decodeXor(""), StandardCharsets.UTF_8)
                                : new String(decodeXor(""), StandardCharsets.UTF_8);
                    plugin.sendAlert(player, new String(decodeXor(""), StandardCharsets.UTF_8),
                            String.format(
                                    new String(decodeXor(""), StandardCharsets.UTF_8),
                                    reason, expectedFall, verticalDelta, correctedGroundGap),
                            null);
                    data.setBuffer(new String(decodeXor(""), StandardCharsets.UTF_8), 1.1D);
                    tracker.resetAirFlags();
                }
            }
        }

        long airDuration = tracker.groundTime == 0L ? Long.MAX_VALUE : now - tracker.groundTime;

        // Jump-sized rise far from the ground after a long fall without touching down.
        if (hasPosition && expectedFall >= 3.6D && verticalDelta > 0.38D && verticalDelta < 0.43D
                && correctedGroundGap > 0.75D && correctedGroundGap < 1.35D && !packetClaimsGround && !tracker.groundSeen
                && tracker.lastAirDistance < -0.2D && airDuration > 800L && !bounceVisualBelow) {
            tracker.recordForceJump();
            data.incrementBuffer(new String(decodeXor(""), StandardCharsets.UTF_8), 1.8D);
            if (tracker.forceJumpCount >= 2
                    || (expectedFall >= 5.0D && correctedGroundGap >= 0.9D
                    && data.getBuffer(new String(decodeXor(""), StandardCharsets.UTF_8)) >= 1.8D)) {
                plugin.sendAlert(player, new String(decodeXor(""), StandardCharsets.UTF_8),
                        String.format(
                                new String(decodeXor(""), StandardCharsets.UTF_8),
                                expectedFall, verticalDelta, correctedGroundGap),
                        null);
                data.setBuffer(new String(decodeXor(""), StandardCharsets.UTF_8), 1.0D);
                tracker.forceJumpCount = 0;
            }
        }

        if (hasPosition && expectedFall > 3.2D && !packetClaimsGround && verticalDelta > 0.0D && verticalDelta < 0.0015D
                && clearlyAirborne && tracker.lastAirDistance < -0.05D) {
            tracker.recordMicroHop();
            data.incrementBuffer(new String(decodeXor(""), StandardCharsets.UTF_8), 1.4D);
            if (tracker.getMicroHopCount() >= 3) {
                plugin.sendAlert(player, new String(decodeXor(""), StandardCharsets.UTF_8),
                        String.format(
                                new String(decodeXor(""), StandardCharsets.UTF_8),
                                expectedFall, verticalDelta),
                        null);
                data.setBuffer(new String(decodeXor(""), StandardCharsets.UTF_8), 1.0D);
                tracker.resetAirFlags();
            }
        }

        if (hasPosition) {
            Location lastRaw = data.getLastRawMovementPacketLocation();
            if (lastRaw != null && lastRaw.getWorld() != null
                    && lastRaw.getWorld().equals(player.getWorld())) {
                double rawDx = x - lastRaw.getX();
                double rawDz = z - lastRaw.getZ();
                // Large horizontal jump in a single packet while falling.
                if (expectedFall > 3.0D && !packetClaimsGround) {
                    double totalHdrift = Math.abs(rawDx) + Math.abs(rawDz);
                    if (totalHdrift > 16.0D && Math.abs(verticalDelta) < 2.0D) {
                        plugin.sendAlert(player, new String(decodeXor(""), StandardCharsets.UTF_8),
                                String.format(
                                        new String(decodeXor(""), StandardCharsets.UTF_8),
                                        expectedFall, Math.hypot(rawDx, rawDz)),
                                null);
                    }
                }
            }
            // Ground claim with a slow descent onto solid support after a long fall.
            if (packetClaimsGround && expectedFall > 3.5D && verticalDelta < -0.07D
                    && verticalDelta > -0.16D) {
                double pearlX = x;
                double pearlY = y;
                double pearlZ = z;
                boolean pearlSolidBelow = isSolidSupport(player, data, pearlX, pearlY, pearlZ);
                if (pearlSolidBelow) {
                    tracker.recordClipLand();
                    if (tracker.getClipLandCount() >= 3) {
                        plugin.sendAlert(player, new String(decodeXor(""),
                                        StandardCharsets.UTF_8),
                                String.format(new String(decodeXor(""),
                                                StandardCharsets.UTF_8),
                                        expectedFall, verticalDelta),
                                null);
                        tracker.resetAirFlags();
                    }
                }
            }

            if (serverSeesPacketBlock) {
                tracker.groundTime = now;
                tracker.forceJumpCount = 0;
                if (verticalDelta > -0.25D) {
                    tracker.fallBaseline = 0.0D;
                    tracker.blinkBurstCount = 0;
                }
            }

            tracker.lastX = x;
            tracker.lastY = y;
            tracker.lastZ = z;
            tracker.lastAirDistance = verticalDelta;
            tracker.groundSeen = serverSeesPacketBlock;
            tracker.hasLastPosition = true;
        }
    }

    /** Forgets the player's fall state (they left). */
    public void cleanup(UUID uuid) {
        if (uuid != null) trackers.remove(uuid);
    }

    private boolean isNoFallEnabled() {
        return plugin.isCheckEnabled("movement", "nofall");
    }

    /** Players who take no fall damage at all: creative and spectator, and slow falling. */
    private static boolean isFallDamageImmune(Player player) {
        return GameModes.isCreativeOrSpectator(player) || player.hasPotionEffect(PotionEffectType.SLOW_FALLING);
    }

    /** Flight-style movement, whose fall the client's ground flag does not measure. */
    private static boolean isFlightExempt(Player player, PlayerData data) {
        return player.isFlying() || player.getAllowFlight() || player.isGliding() || player.isRiptiding()
                || player.hasPotionEffect(PotionEffectType.LEVITATION) || data.isTeleportExempt()
                || data.isVelocityExempt();
    }

    /** In a block that cancels the fall: a fluid, cobweb, climbable, scaffolding or powder snow. */
    private static boolean isFallNegatingBlock(Player player) {
        Location at = player.getLocation();
        if (at == null || at.getWorld() == null) return false;
        if (player.isInWater() || player.isClimbing()) return true;
        return isAny(at.getBlock().getType(), FALL_NEGATING) || isAny(at.clone().add(0.0D, 1.0D, 0.0D).getBlock().getType(), FALL_NEGATING);
    }

    private static boolean isInCobweb(Location at) {
        if (at == null || at.getWorld() == null) return false;
        return at.getBlock().getType() == Material.COBWEB
                || at.clone().add(0.0D, 1.0D, 0.0D).getBlock().getType() == Material.COBWEB;
    }

    /** A block within one block that hurts or pushes (lava, fire, magma, cactus, ...), so damage is not the fall's alone. */
    private static boolean isNearHazardousBlock(Location at) {
        if (at == null || at.getWorld() == null) return false;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (isAny(at.getWorld().getBlockAt(at.getBlockX() + dx, at.getBlockY() + dy, at.getBlockZ() + dz).getType(), HAZARDS)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The distance from the feet down to the nearest collision top under the footprint, the lower
     * of the player's view and the server's world (a ghost block in either counts); beyond the scan
     * depth, that depth plus one.
     */
    private static double minGroundGap(Player player, PlayerData data, double x, double y, double z) {
        double gap = groundGap(data.getWorldCache(), x, y, z);
        if (player.getWorld() != null) gap = Math.min(gap, groundGap(WorldAccess.live(player.getWorld()), x, y, z));
        return gap;
    }

    /** Slime, beds, honey, hay and powder snow under the feet: they bounce or soften a landing. */
    private static boolean isOnSpecialSurface(Player player, PlayerData data, double x, double y, double z) {
        for (int by = (int) Math.floor(y - 0.01D); by >= (int) Math.floor(y - 1.0D); by--) {
            for (double ox = -HALF_WIDTH; ox <= HALF_WIDTH; ox += 2 * HALF_WIDTH) {
                for (double oz = -HALF_WIDTH; oz <= HALF_WIDTH; oz += 2 * HALF_WIDTH) {
                    Material type = typeAt(player, data, (int) Math.floor(x + ox), by, (int) Math.floor(z + oz));
                    if (isAny(type, SOFT_LANDING)) return true;
                }
            }
        }
        return false;
    }

    /** A riding player, or one within reach of a vehicle (just dismounted, or standing on a boat). */
    private static boolean isInVehicleExempt(Player player, double x, double y, double z) {
        if (GameModes.inVehicle(player)) return true;
        if (player.getWorld() == null) return false;
        Location at = new Location(player.getWorld(), x, y, z);
        for (Entity entity : player.getWorld().getNearbyEntities(at, VEHICLE_REACH, VEHICLE_REACH, VEHICLE_REACH)) {
            if (entity instanceof Vehicle) return true;
        }
        return false;
    }

    /** Support a ground flag may rest on without a full collision top at the feet: scaffolding, lily pads, a top within 0.6. */
    private static boolean isOnSupportBlock(Location feet) {
        if (feet == null || feet.getWorld() == null) return false;
        Material at = feet.getBlock().getType();
        Material below = feet.clone().subtract(0.0D, 1.0D, 0.0D).getBlock().getType();
        if (at == Material.SCAFFOLDING || below == Material.SCAFFOLDING || at == Material.LILY_PAD) return true;
        return BlockSupport.hasSupportBelow(WorldAccess.live(feet.getWorld()), feet.getX(), feet.getY(), feet.getZ(), STEP_SUPPORT);
    }

    /** A fluid, cobweb or powder snow at or just under the feet, where a fall ends without damage. */
    private static boolean isFallSafe(Player player, PlayerData data, double x, double y, double z) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        for (int by = (int) Math.floor(y - 0.5D); by <= (int) Math.floor(y); by++) {
            Material type = typeAt(player, data, bx, by, bz);
            if (type == Material.WATER || type == Material.LAVA || type == Material.BUBBLE_COLUMN || isAny(type, FALL_NEGATING)) {
                return true;
            }
        }
        return false;
    }

    /** A collision top right under the feet in the player's view or the server's world. */
    private static boolean isSolidSupport(Player player, PlayerData data, double x, double y, double z) {
        if (BlockSupport.hasSupportBelow(data.getWorldCache(), x, y, z, PhysicsMath.STEP_UNIT)) return true;
        return player.getWorld() != null
                && BlockSupport.hasSupportBelow(WorldAccess.live(player.getWorld()), x, y, z, PhysicsMath.STEP_UNIT);
    }

    private static double groundGap(BlockAccess world, double x, double y, double z) {
        if (world == null) return GAP_SCAN + 1.0D;
        double best = GAP_SCAN + 1.0D;
        for (int bx = (int) Math.floor(x - HALF_WIDTH); bx <= (int) Math.floor(x + HALF_WIDTH); bx++) {
            for (int bz = (int) Math.floor(z - HALF_WIDTH); bz <= (int) Math.floor(z + HALF_WIDTH); bz++) {
                for (int by = (int) Math.floor(y); by >= (int) Math.floor(y - GAP_SCAN); by--) {
                    for (double[] box : BlockStateCodec.boxesAt(world, bx, by, bz)) {
                        boolean under = box[0] < x + HALF_WIDTH && box[3] > x - HALF_WIDTH
                                && box[2] < z + HALF_WIDTH && box[5] > z - HALF_WIDTH;
                        if (under && box[4] <= y + PhysicsMath.COLLISION_EPSILON) best = Math.min(best, Math.max(0.0D, y - box[4]));
                    }
                }
            }
        }
        return best;
    }

    /** The block type from the player's view where it knows it, else from the server's world. */
    private static Material typeAt(Player player, PlayerData data, int x, int y, int z) {
        PlayerWorldView view = data != null ? data.getWorldCache() : null;
        if (view != null && view.isKnown(x, y, z)) return view.getBlockType(x, y, z);
        return player.getWorld() == null ? null : player.getWorld().getBlockAt(x, y, z).getType();
    }

    private static boolean isAny(Material type, String[] names) {
        if (type == null) return false;
        String name = type.name();
        for (String part : names) {
            if (name.contains(part)) return true;
        }
        return false;
    }

    private static byte[] decodeXor(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
