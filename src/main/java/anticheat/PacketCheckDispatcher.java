package anticheat;

import com.alpha.novaac.Main;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Queue;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

/**
 * Packet-based checks:
 * - Movement packet rate
 * - Rotation check: impossible yaw/pitch changes
 * - Click rate: attacks without sending animation packet, attacks with an inventory open
 * - Block dig/place packets while an inventory is open
 * - Identical airborne flying packets
 * - Simultaneous sneak and sprint
 */
public class PacketCheckDispatcher {

    private static byte[] decodeBytes(String s) {
        byte[] enc = Base64.getDecoder().decode(s);
        int len = enc.length;
        byte[] key = {0x25, 0x75, (byte)0xE8, (byte)0x97, (byte)0x86, 0x1D, (byte)0xE4, (byte)0xF5, 0x71, (byte)0x95, (byte)0x9A, (byte)0xE9, 0x32, 0x01, 0x4C, 0x0E};
        for (int i = 0; i < len; i++) enc[i] = (byte)(enc[i] ^ key[i % key.length]);
        return enc;
    }

    public static void handle(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        if (!plugin.isCheckEnabled(new String(decodeBytes(""), StandardCharsets.UTF_8), new String(decodeBytes(""), StandardCharsets.UTF_8))) {
            return;
        }
        PacketTypeCommon packetType = event.getPacketType();
        
        // Get millisecond-accurate timestamp
        long timestamp;
        long currentTime = System.currentTimeMillis();
        long packetTimestamp = event.getTimestamp();
        
        // Validate packet timestamp before using it
        if (packetTimestamp <= 0 || Math.abs(packetTimestamp - currentTime) >= 60000) { 
            timestamp = currentTime;
        } else {
            timestamp = packetTimestamp;
        }
        
        // Track flying packet timing for movement rate check
        if (packetType.equals(PacketType.Play.Client.PLAYER_FLYING) || 
            packetType.equals(PacketType.Play.Client.PLAYER_POSITION) ||
            packetType.equals(PacketType.Play.Client.PLAYER_ROTATION) ||
            packetType.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION)) {
            data.addPacketTimestamp(timestamp);
            
            // Skip while player is a passenger
            if (GameModes.inVehicle(player)) {
                data.setBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 0);
                return;
            }
            // Slow decay during normal movement
            data.decrementBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 0.10);

            // Movement rate, rotation, flying packet tracking and sneak/sprint checks
            checkMovementRate(player, data, timestamp, plugin);
            checkRotation(player, data, event, plugin);
            trackFlyingPackets(player, data, event, plugin);
            checkSneakSprint(player, data, timestamp, plugin);
        }

        // Block break/place packets while an inventory is open.
        if (packetType.equals(PacketType.Play.Client.PLAYER_DIGGING) ||
                packetType.equals(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT)) {
            if (data.isInventoryOpen()) {
                long timeSinceClick = timestamp - data.getLastInventoryClickTime();
                int ticksSinceOpen = data.getTicksSinceInventoryOpen();

                // No recent inventory click and open for more than 3 ticks: the open flag
                // is treated as stale unless an external container is actually open.
                boolean staleState = timeSinceClick > 250 && ticksSinceOpen > 3;
                boolean actuallyOpen = false;
                try {
                    InventoryType topType = player.getOpenInventory().getTopInventory().getType();
                    // CRAFTING, PLAYER and CREATIVE belong to the player's own inventory;
                    // all other types are external containers.
                    actuallyOpen = topType != InventoryType.CRAFTING
                        && topType != InventoryType.PLAYER
                        && topType != InventoryType.CREATIVE;
                } catch (Throwable ignored) {}
                if (staleState && !actuallyOpen) {
                    data.setInventoryOpen(false);
                    data.decrementBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 0.5);
                } else {
                    // Only counts while an external container has been open for 2 to 40 ticks
                    // and an inventory click happened within the last 2 seconds.
                    if (!actuallyOpen || ticksSinceOpen < 2 || ticksSinceOpen > 40 || timeSinceClick >= 2000L) {
                        data.decrementBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 0.25);
                    } else {
                        data.incrementBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 0.9);
                        if (data.getBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8)) > 12) {
                            plugin.sendAlert(player, new String(decodeBytes(""), StandardCharsets.UTF_8), new String(decodeBytes(""), StandardCharsets.UTF_8), null);
                            data.setBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 4.0);
                        }
                    }
                }
            } else {
                data.decrementBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 0.25);
            }
        }

        // Click rate is checked on INTERACT_ENTITY (the click itself).
        if (packetType.equals(PacketType.Play.Client.INTERACT_ENTITY)) checkClickRate(player, data, timestamp, plugin);

        // Inventory swap buffer — only client-driven click packets count
        if (packetType.equals(PacketType.Play.Client.CLICK_WINDOW)) {
            // Inventory click confirmed by client; keep buffer at least at 1
            data.setBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), Math.max(1.0, data.getBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8))));
        } else if (packetType.equals(PacketType.Play.Client.CLOSE_WINDOW)) {
            data.setBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 0.0); // window closed, reset
        }
    }
    
    /**
     * Check for movement packet rate manipulation (Timer cheats via packet spam).
     * Requires a sample of at least 36 movement packets.
     */
    private static void checkMovementRate(Player player, PlayerData data, long currentTime, Main plugin) {
        // Skip if lag spike detected (TPS drop)
        if (data.isLagSpiking()) {
            decayMovementRateBuffers(data);
            return;
        }
        
        // Skip for bedrock, if connection is unstable, or ping variance is erratic
        if (data.isMobile() || data.isConnectionUnstable() || data.getPingVariance() > 30) {
            decayMovementRateBuffers(data);
            return;
        }
        
        // Skip for high ping players
        if (data.getPing() > 100) {
            decayMovementRateBuffers(data);
            return;
        }
        
        // Skip if player was recently teleported or exempt from movement checks
        if (data.isTeleportExempt() || data.isMovementExempt()) {
            decayMovementRateBuffers(data);
            return;
        }
        
        // Skip for climbing, gliding or riptiding
        if (player.isClimbing() || player.isGliding() || player.isRiptiding()) {
            decayMovementRateBuffers(data);
            return;
        }

        // Skip for flying, swimming or airborne players
        if (player.isFlying() || player.isSwimming() || player.isInWater()
                || data.getBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8)) > 0
                || data.getAirTicks() > 0) {
            decayMovementRateBuffers(data);
            return;
        }
        
        // Get queue reference - may have concurrent modifications!
        Queue<Long> timestamps = data.getPacketTimestamps();
        if (timestamps == null) {
            data.decrementBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 0.8);
            return;
        }

        // Require a minimum sample size of 36 packets
        int sampleSize = timestamps.size();
        if (sampleSize < 36) {
            data.decrementBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 0.8);
            return;
        }

        Long[] timestampArray = timestamps.toArray(new Long[0]);

        // Operate on a snapshot of the queue
        long windowDurationMs = Math.max(1, timestampArray[timestampArray.length-1] - timestampArray[0]);
        
        // Sample spread over more than 500 ms
        if (windowDurationMs > 500) {
            data.decrementBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 0.6);
            data.decrementBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 0.8);
            return;
        }
        
        // Count packets arriving within the same millisecond as the previous one
        int burstCount = 0;
        for (int i = 1; i < timestampArray.length; i++) {
            if (timestampArray[i] - timestampArray[i-1] < 1) burstCount++;
        }
        
        double packetRate = timestampArray.length * 1000.0 / windowDurationMs;
        
        // Threshold: 110 packets per second with at least 18 bursts and stable ping
        if (packetRate > 110 && burstCount >= 18 && data.getPingVariance() < 12) {
            data.incrementBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 1);
            data.incrementBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 0.5);
            data.registerSignal(new String(decodeBytes(""), StandardCharsets.UTF_8), 0.2, currentTime);
        } else {
            data.decrementBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 1.0);
            data.decrementBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 1.2);
        }
        
        if (data.getBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8)) > 60)
        {
            double pktVar = data.getBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8));
            if (pktVar > 20) {
                plugin.sendAlert(player, new String(decodeBytes(""), StandardCharsets.UTF_8), 
                    new String(decodeBytes(""), StandardCharsets.UTF_8), null);
                
                // Partial reset after alert
                data.setBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 2);
                data.setBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 0.5);
                data.setBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 0);
            }
        }
    }

    /**
     * Decays the movement rate buffers while the check is skipped.
     */
    private static void decayMovementRateBuffers(PlayerData data) {
        data.decrementBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 3.0);
        data.decrementBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 3.0);
        data.decrementBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 2.0);
    }
    
    /**
     * Check for invalid or impossible rotation changes (KillAura signature detection).
     */
    private static void checkRotation(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        try {
            WrapperPlayClientPlayerFlying flying = new WrapperPlayClientPlayerFlying(event);
            if (!flying.hasRotationChanged()) return;
            float pitch = flying.getLocation().getPitch();
            float yaw = flying.getLocation().getYaw();
            
            if (Float.isNaN(pitch) || Float.isNaN(yaw) || Float.isInfinite(pitch) || Float.isInfinite(yaw)) {
                data.incrementBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 6);
                plugin.sendAlert(player, new String(decodeBytes(""), StandardCharsets.UTF_8), 
                    new String(decodeBytes(""), StandardCharsets.UTF_8), null);
                data.setBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 3);
                return;
            }
            
            float absPitch = Math.abs(pitch);
            // Standard MC pitch is -90 to 90, with a small margin.
            if (absPitch > 90.0001f) {
                data.incrementBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 6);
                plugin.sendAlert(player, new String(decodeBytes(""), StandardCharsets.UTF_8),
                    new String(decodeBytes(""), StandardCharsets.UTF_8), null);
                data.setBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 3);
                return;
            }
            
            // --- Normal rotation processing ---
            RotationSample lastRotation = data.getLastRotation();
            if (lastRotation == null) return;
            
            // Skip rotation checks for mobile/bedrock players.
            if (!data.isMobile()) {
                // Recently placed block (within 900 ms)
                long msSincePlace = System.currentTimeMillis() - data.getLastBlockPlace();
                if (msSincePlace >= 0L && msSincePlace < 900L) {
                    data.decrementBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 0.8);
                    return;
                }
                
                if (data.isLagSpiking()) {
                    data.decrementBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 0.1);
                    return;
                }
                
                float yawDelta = Math.abs(normalizeYaw(yaw - lastRotation.getYaw()));
                float pitchDelta = Math.abs(pitch - lastRotation.getPitch());
                long timeDelta = System.currentTimeMillis() - lastRotation.timestamp;
                
                // KillAura signature: huge yaw and pitch change within 60 ms
                if (yawDelta > 160f && pitchDelta > 80f && timeDelta < 60) { 
                    double pingVar = data.getPingVariance();
                    
                    // Only enforced while ping variance is below 50
                    if (pingVar < 50) {
                        data.incrementBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 0.75);
                        if (data.getBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8)) > 8) {
                            plugin.sendAlert(player, new String(decodeBytes(""), StandardCharsets.UTF_8),
                                String.format(new String(decodeBytes(""), StandardCharsets.UTF_8), yawDelta, pitchDelta), null);
                            data.setBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 4);
                        }
                        return; 
                    }
                }
                
                // Decay buffer if no suspicious behavior
                data.decrementBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 0.1);
            }
        } catch (Exception ignored) {}
    }
    
    /**
     * Check for click rate:
     * - attacks above 4 CPS with no recent swing (ARM_ANIMATION)
     * - attacks while an inventory is still open
     */
    private static void checkClickRate(Player player, PlayerData data, long currentTime, Main plugin) {
        if (data.isLagSpiking() || data.isMobile()) return;

        // A swing is "recent" if:
        //   (a) an ARM_ANIMATION arrived within the last 900ms, OR
        //   (b) a swing was recorded within the last 900ms, OR
        //   (c) the player swung this tick or within the last 3 ticks.
        long msSinceSwing = currentTime - data.getLastAnimationTime();
        long msSinceClickWindowSwing = currentTime - data.getLastSwingTime();
        boolean recentSwing = (data.getLastAnimationTime() > 0 && msSinceSwing <= 900)
                           || (data.getLastSwingTime() > 0 && msSinceClickWindowSwing <= 900)
                           || (data.isSwungThisTick() || data.getTickCount() - data.getLastAnimationTick() <= 3);

        if (!recentSwing && data.getLastAnimationTime() > 0 && data.getPingVariance() < 45 && data.getCPS() > 4) {
            data.registerSignal(new String(decodeBytes(""), StandardCharsets.UTF_8), 0.4, currentTime);
            data.incrementBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 0.55);
            if (data.getBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8)) > 14) {
                plugin.sendAlert(player, new String(decodeBytes(""), StandardCharsets.UTF_8),
                    new String(decodeBytes(""), StandardCharsets.UTF_8), null);
                data.setBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 6.0);
            }
        } else {
            data.decrementBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 0.55);
        }

        // Attacking while an inventory has been open for more than 4 ticks
        if (data.getTicksSinceInventoryOpen() > 4 && InventoryOpenCheck.isOpen(player, data, currentTime)) {
            data.incrementBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 1.5);
            if (data.getBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8)) > 6) {
                plugin.sendAlert(player, new String(decodeBytes(""), StandardCharsets.UTF_8),
                    new String(decodeBytes(""), StandardCharsets.UTF_8), null);
                // Reset so the alert doesn't re-fire on every attack.
                data.setBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), 3.0);
            }
        }
    }
    
    /**
     * Tracks PLAYER_FLYING packets and detects identical airborne position spam.
     */
    private static void trackFlyingPackets(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        // Skip flying packet tracking during TPS lag spikes
        if (data.isLagSpiking()) {
            data.resetIdenticalFlyingStreak();
            return;
        }
        // Skip for bedrock / unstable connection
        if (data.isMobile() || data.isConnectionUnstable()) {
            data.resetIdenticalFlyingStreak();
            return;
        }

        // Skip while elytra-gliding, riptiding, flying or climbing
        if (player.isGliding() || player.isRiptiding() || player.isFlying() || player.isClimbing()) {
            data.resetIdenticalFlyingStreak();
            return;
        }
        // Skip while the player is a vehicle passenger
        if (GameModes.inVehicle(player)) {
            data.resetIdenticalFlyingStreak();
            return;
        }
        try {
            WrapperPlayClientPlayerFlying flying = new WrapperPlayClientPlayerFlying(event);
            boolean hasPos = flying.hasPositionChanged();
            boolean hasRot = flying.hasRotationChanged();
            boolean onGround = flying.isOnGround();

            // No position update or on ground: reset streak and store the packet state
            if (!hasPos || onGround) {
                data.resetIdenticalFlyingStreak();
                if (hasPos) {
                    data.setLastFlyingX(flying.getLocation().getX());
                    data.setLastFlyingY(flying.getLocation().getY());
                    data.setLastFlyingZ(flying.getLocation().getZ());
                }
                if (hasRot) {
                    data.setLastFlyingYaw(flying.getLocation().getYaw());
                    data.setLastFlyingPitch(flying.getLocation().getPitch());
                }
                data.setLastFlyingOnGround(onGround);
                data.setLastFlyingHasPosition(hasPos);
                data.setLastFlyingHasRotation(hasRot);
                return;
            }

            double curX = flying.getLocation().getX();
            double curY = flying.getLocation().getY();
            double curZ = flying.getLocation().getZ();
            float curYaw = hasRot ? flying.getLocation().getYaw() : data.getLastFlyingYaw();
            float curPitch = hasRot ? flying.getLocation().getPitch() : data.getLastFlyingPitch();

            boolean inAir = !onGround && onGround == data.getLastFlyingOnGround();
            boolean identical = inAir
                    && curX == data.getLastFlyingX()
                    && curY == data.getLastFlyingY()
                    && curZ == data.getLastFlyingZ();

            if (identical) {
                data.incrementIdenticalFlyingStreak();
                // 40 identical airborne position packets in a row
                if (data.getIdenticalFlyingStreak() >= 40) {
                    plugin.sendAlert(player, new String(decodeBytes(""), StandardCharsets.UTF_8), 
                        "identical airborne position streak=" + data.getIdenticalFlyingStreak(), null);
                    data.resetIdenticalFlyingStreak();
                }
            } else {
                data.resetIdenticalFlyingStreak();
            }

            // Update historical positions
            data.setLastFlyingOnGround(onGround);
            data.setLastFlyingHasPosition(hasPos);
            data.setLastFlyingHasRotation(hasRot);
            data.setLastFlyingX(curX);
            data.setLastFlyingY(curY);
            data.setLastFlyingZ(curZ);
            data.setLastFlyingYaw(curYaw);
            data.setLastFlyingPitch(curPitch);

        } catch (Exception e) {
        }
    }

    /**
     * Detect simultaneous sneak + sprint: illegal in vanilla Minecraft.
     */
    private static void checkSneakSprint(Player player, PlayerData data, long currentTime, Main plugin) {
        if (data.isLastDeclaredSneak() && data.isLastDeclaredSprint()) {
            if (data.isMobile()) return;
            if (data.isLagSpiking()) return;
            // 3s cooldown prevents alert spam
            if (currentTime - data.getLastSneakSprintAlertTime() < 3000L) return;
            data.setLastSneakSprintAlertTime(currentTime);
            plugin.sendAlert(player, new String(decodeBytes(""), StandardCharsets.UTF_8), 
                new String(decodeBytes(""), StandardCharsets.UTF_8), null);
        }
    }
    
    /**
     * Normalize yaw to -180 to 180 range.
     */
    private static float normalizeYaw(float yaw) {
        yaw = yaw % 360;
        if (yaw >= 180) yaw -= 360;
        if (yaw < -180) yaw += 360;
        return yaw;
    }

}
