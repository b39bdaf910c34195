package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

public class NoFallListener implements Listener {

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
        Map<UUID, FallTracker> noFallTrackers = trackers;
        FallTracker tracker = noFallTrackers.computeIfAbsent(
                player.getUniqueId(),
                id -> new FallTracker());

        // Flight-style movement is not fall-tracked: clear the accumulated fall and only remember the position.
        if (isFlightExempt(player, data)) {
            tracker.fallBaseline = 0.0D; // reset accumulation so no stale fall carries through exemption
            tracker.reset();
            if (hasPosition) {
                tracker.lastGroundX = packetX;
                tracker.lastAirY = packetY;
                tracker.airTicks = packetZ;
                tracker.flagged = true;
            }
            return;
        }

        Location loc = player.getLocation();

        if (isFallNegatingBlock(player)
                || isInCobweb(loc)
                || isNearHazardousBlock(loc)) {
            return;
        }

        long now = System.currentTimeMillis();

        boolean lateAirBurst = false;
        if (tracker.lastAirTime > 0L) {
            long airGap = now - tracker.lastAirTime;
            if (airGap > 450L) {
                lateAirBurst = true;
            }
        }
        tracker.lastAirTime = now;

        double y;
        double x;
        double z;
        if (hasPosition) {
            x = packetX;
            y = packetY;
            z = packetZ;
        } else if (tracker.flagged) {
            x = tracker.lastGroundX;
            y = tracker.lastAirY;
            z = tracker.airTicks;
        } else {
            x = loc.getX();
            y = loc.getY();
            z = loc.getZ();
        }
        double verticalDelta = 0.0D;
        if (hasPosition && tracker.flagged) {
            verticalDelta = y - tracker.lastAirY;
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

            tracker.lastGroundX = x;
            tracker.lastAirY = y;
            tracker.airTicks = z;
            tracker.lastAirDistance = verticalDelta;
            tracker.groundSeen = serverSeesPacketBlock;
            tracker.flagged = true;
        }
    }

    private static byte[] decodeXor(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
