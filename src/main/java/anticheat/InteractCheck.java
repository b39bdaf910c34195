package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class InteractCheck implements Listener {

    private final Main plugin;
    private final Map<UUID, InteractionTracker> trackers = new ConcurrentHashMap<>();

    private static final double ALERT_BUFFER_LIMIT = 6.0D;
    private static final long RAPID_WINDOW_MS = 500L;
    private static final int HISTORY_LIMIT = 8;

    public InteractCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
        if (!plugin.isCheckEnabled(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8), new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return;
        }
        Player player = event.getPlayer();
        if (!GameModes.isSurvival(player)) return;
        if (ExemptionChecker.isPlayerExempt(player, ExemptionChecker.ExemptionType.BLOCK) || ExemptionChecker.isPlayerExempt(player, ExemptionChecker.ExemptionType.MOVEMENT) || ExemptionChecker.isPlayerExempt(player, ExemptionChecker.ExemptionType.ALL)) return;

        PlayerData data;
        data = plugin.getData(player);
        if (data != null && data.isBedrockPlayer()) {
            return;
        }

        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_BLOCK) {
            if (action != Action.LEFT_CLICK_BLOCK) return;
        }
        if (event.getHand() == EquipmentSlot.OFF_HAND) {
            return;
        }
        Block block = event.getClickedBlock();
        if (block == null) return;
        if (data == null) return;
        InteractionTracker tracker = trackers.computeIfAbsent(player.getUniqueId(), k -> new InteractionTracker());
        long now = System.currentTimeMillis();
        Location eyeLoc = player.getEyeLocation();
        Location blockLoc = block.getLocation().clone().add(0.5, 0.5, 0.5);
        if (!WorldComparison.sameWorld(eyeLoc, blockLoc)) return;

        double distance = eyeLoc.distance(blockLoc);

        tracker.recordInteraction(now);
        data.setLastBlockInteractionTime(now);

        if (distance > 7.5D) {
            data.incrementBuffer(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8), 1.8D);
            double buffer3 = data.getBuffer(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8));
            if (buffer3 > 3.0D) {
                plugin.sendAlert(player, new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
                        String.format(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
                                distance, 6.0), event);
                data.setBuffer(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8), 1.5D);
            }
        } else {
            data.decrementBuffer(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8), 0.4D);
        }

        // Treated as in combat unless neither damage, attacks nor entity use happened in the last 2.5 seconds
        boolean duringCombat = true;
        if (!data.wasRecentlyDamaged()) {
            long timeSinceHit = now - data.getLastAttackTime();
            if (timeSinceHit >= 2500L) {
                long timeSinceEntity = now - data.getLastUseEntityTime();
                if (timeSinceEntity >= 2500L) {
                    duringCombat = false;
                }
            }
        }

        boolean combatSuppress = duringCombat;
        boolean rapidLikely = (tracker.countRecentInteractions(now - RAPID_WINDOW_MS) >= 4.0D);
        boolean obstruction = false;
        if (action == Action.RIGHT_CLICK_BLOCK) {
            if (distance > 4.8D) {
                if (!combatSuppress) {
                    if (!rapidLikely && !data.isLagSpiking() && data.getPingVariance() < 50.0D && data.getPing() < 220) {
                        obstruction = !isLineClear(player, block, event.getBlockFace());
                        if (obstruction) {
                            data.incrementBuffer(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8), 0.7D);
                            if (data.getBuffer(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) > ALERT_BUFFER_LIMIT) {
                                plugin.sendAlert(player, new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
                                        String.format(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
                                                distance), event);
                                data.setBuffer(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8), 2.0D);
                            }
                        }
                    }
                }
            }
        }
        if (!obstruction) {
            data.decrementBuffer(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8), 0.65D);
        }

        double rapidInteractions = tracker.countRecentInteractions(now - RAPID_WINDOW_MS);

        // Looking steeply down shortly after placing a block (pillaring) allows more interactions
        boolean allowAboveControl;
        allowAboveControl = player.getLocation().getPitch() > 65.0F && now - data.getLastBlockPlace() < 900L;

        int rapidLimit = allowAboveControl ? 18 : 13;
        if (rapidInteractions > rapidLimit) {
            data.incrementBuffer(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8), 1.5D);
            double v = data.getBuffer(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8));
            if (v > 8.0D) {
                plugin.sendAlert(player, new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
                        String.format(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
                                rapidInteractions, 500L), event);
                data.setBuffer(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8), 4.0D);
            }
        }

        long lastPlace;
        lastPlace = data.getLastBlockPlace();
        long tsSincePlace = now - lastPlace;
        boolean blockContext;
        if (tsSincePlace < 1200L) {
            blockContext = true;
        } else {
            blockContext = false;
        }

        if (combatSuppress || blockContext || data.isLagSpiking()) return;

        double pingVariance = data.getPingVariance();
        if (pingVariance >= 50.0D) return;

        if (tracker.hasImpossiblePattern(now)) {
            plugin.sendAlert(player, new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
                    new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8), event);
            tracker.clearAll();
        }
    }

    // Ray-traces from the eyes to the clicked face and reports whether nothing solid blocks the way
    private boolean isLineClear(Player player, Block targetBlock, BlockFace face) {
        Location eyeLoc = player.getEyeLocation();
        Location endPoint = targetBlock.getLocation().clone().add(0.5D, 0.5D, 0.5D);
        if (face != null && face != BlockFace.SELF) {
            endPoint.add(face.getModX() * 0.49D, face.getModY() * 0.49D, face.getModZ() * 0.49D);
        }

        if (!WorldComparison.sameWorld(eyeLoc, endPoint)) return false;

        double distance = eyeLoc.distance(endPoint);
        if (distance < 4.5D) {
            return true;
        }

        Vector direction = endPoint.toVector().subtract(eyeLoc.toVector());
        if (direction.lengthSquared() < 1.0E-6D) return true;
        direction.normalize();

        World world = player.getWorld();
        double maxDistance = Math.max(0.5D, distance + 0.15D);
        FluidCollisionMode mode = FluidCollisionMode.NEVER;
        RayTraceResult trace = world.rayTraceBlocks(eyeLoc, direction, maxDistance, mode, false);
        if (trace != null && trace.getHitBlock() != null) {
            Block hit = trace.getHitBlock();
            boolean hitSameBlock = hit.equals(targetBlock);
            if (!hitSameBlock) {
                hitSameBlock = hit.getX() == targetBlock.getX() && hit.getY() == targetBlock.getY() && hit.getZ() == targetBlock.getZ();
            }
            if (hitSameBlock) return true;
            int blockDistance = Math.abs(hit.getX() - targetBlock.getX())
                    + Math.abs(hit.getY() - targetBlock.getY())
                    + Math.abs(hit.getZ() - targetBlock.getZ());
            if (blockDistance <= 1) {
                return true;
            }
            if (hit.getType().isOccluding() && !hit.isPassable()) {
                Location feet = player.getLocation().clone();
                Block floorBlock = feet.subtract(0.0D, 1.0D, 0.0D).getBlock();
                return hit.equals(floorBlock);
            }
            return true;
        }
        return true;
    }

    public void cleanup(UUID playerId) {
        trackers.remove(playerId);
    }

    private static byte[] decodeString(String s) {
        byte[] bytes = Base64.getDecoder().decode(s);
        int length = bytes.length;
        // XOR key placeholder
        byte[] key = {
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0
        };
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key[i % 16]);
        }
        return bytes;
    }

    private static class Interaction {
        final long timestamp;

        Interaction(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    private static class InteractionTracker {
        private final ArrayDeque<Interaction> interactions = new ArrayDeque<>();

        void recordInteraction(long timestamp) {
            interactions.addLast(new Interaction(timestamp));
            if (interactions.size() > 15) {
                interactions.removeFirst();
            }
        }

        double countRecentInteractions(long most) {
            int count = 0;
            for (Interaction events : interactions) {
                if (events.timestamp >= most) ++count;
            }
            return count;
        }

        void clearAll() {
            interactions.clear();
        }

        // True when four further interactions fall into the same 50 ms server tick in a row
        boolean hasImpossiblePattern(long now) {
            if (interactions.size() < 3) return false;

            int consecutiveSameTick = 0;
            long lastTick = 0L;
            for (Interaction i : interactions) {
                long tick = i.timestamp / 50L;
                if (tick == lastTick) {
                    if (++consecutiveSameTick >= 4) {
                        return true;
                    }
                } else {
                    consecutiveSameTick = 0;
                    lastTick = tick;
                }
            }
            return false;
        }
    }
}
