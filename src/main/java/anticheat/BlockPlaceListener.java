package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Block Placement Pattern Detection (Scaffold)
 *
 * Analyzes the placement of a few watched materials to detect
 * scaffold-like automation that places blocks in rapid,
 * geometrically regular patterns.
 *
 * Detection inputs:
 * 1. Average time between placements
 * 2. Straight horizontal/vertical placement pattern
 * 3. How tightly the placed blocks cluster around their centroid
 * 4. Straight vertical pillaring beneath the player (lowers the buffer instead of flagging)
 */
public class BlockPlaceListener implements Listener {
    private static byte[] decryptString(String encoded) {
        byte[] encrypted = java.util.Base64.getDecoder().decode(encoded);
        int l = encrypted.length;
        byte[] decrypted = new byte[16];
        decrypted[0] = 12;
        decrypted[1] = -69;
        decrypted[2] = -98;
        decrypted[3] = -4;
        decrypted[4] = -7;
        decrypted[5] = -70;
        decrypted[6] = 124;
        decrypted[7] = 60;
        decrypted[8] = -5;
        decrypted[9] = 48;
        decrypted[10] = -93;
        decrypted[11] = 84;
        decrypted[12] = -103;
        decrypted[13] = -45;
        decrypted[14] = 7;
        decrypted[15] = 34;
        for (int i = 0; i < l; i++) {
            encrypted[i] ^= decrypted[i % 16];
        }
        return encrypted;
    }


    private final Main plugin;
    private final Map<UUID, PlacementHistory> histories;

    public BlockPlaceListener(Main plugin) {
        this.plugin = plugin;
        this.histories = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString(""), java.nio.charset.StandardCharsets.UTF_8),
                new String(decryptString(""), java.nio.charset.StandardCharsets.UTF_8))) return;

        Player player = event.getPlayer();
        if (player.hasPermission(new String(decryptString(""), java.nio.charset.StandardCharsets.UTF_8))) return;
        Block block = event.getBlock();
        Material placedType = block.getType();
        if (!isWatchedMaterial(placedType)) return;
        UUID uuid = player.getUniqueId();
        PlacementHistory history = histories.computeIfAbsent(uuid, k -> new PlacementHistory());
        long now = System.currentTimeMillis();
        Location loc = block.getLocation();
        history.addBlock(loc, now, placedType);
        int recentCount = history.getRecentCount(500);
        if (recentCount >= 4) {
            evaluatePattern(player, history);
        }
    }

    private boolean isWatchedMaterial(Material type) {
        if (type == Material.OBSIDIAN) return true;
        return type == Material.COBWEB || type == Material.BEDROCK 
            || type == Material.STONE;
    }

    private void evaluatePattern(Player player, PlacementHistory history) {
        // Check for straight vertical pillaring pattern
        if (history.isPillarPattern(player.getLocation())) {
            PlayerData data = plugin.getData(player);
            if (data != null) {
                data.decrementBuffer(new String(decryptString(""), java.nio.charset.StandardCharsets.UTF_8), 0.75);
            }
            return;
        }

        double placementSpeed = history.getPlacementSpeed();
        double patternScore = history.getPatternScore();
        double accuracyScore = history.getTargetAccuracy();
        double speedScore = Math.max(0.0, 1.0 - placementSpeed / 1000.0);
        double suspicion = speedScore * 0.3;
        suspicion += patternScore * 0.4;
        suspicion += accuracyScore * 0.3;

        if (suspicion > 0.75) {
            if (history.hasNearbyTarget(player)) {
                PlayerData data = plugin.getData(player);
                if (data == null) return;

                int vl = data.incrementCheckViolation(new String(decryptString(""), java.nio.charset.StandardCharsets.UTF_8));
                if (vl >= 3) {
                    plugin.sendAlert(player, new String(decryptString(""), java.nio.charset.StandardCharsets.UTF_8),
                        String.format(new String(decryptString(""), java.nio.charset.StandardCharsets.UTF_8), suspicion, placementSpeed, patternScore), null);
                }
            }
        }
    }

    // ═══ Placement History Tracker ═══

    private static class PlacementHistory {
        private final List<PlacedBlock> blocks;

        public PlacementHistory() {
            this.blocks = new ArrayList<>();
        }

        public void addBlock(Location loc, long time, Material type) {
            blocks.add(new PlacedBlock(loc, time, type));
            // Keep only recent blocks
            pruneOld(time);
        }

        public int getRecentCount(int msWindow) {
            long cutoff = System.currentTimeMillis() - msWindow;
            int count = 0;
            for (PlacedBlock block : blocks) {
                if (block.getTime() > cutoff) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Average milliseconds between consecutive placements.
         */
        public double getPlacementSpeed() {
            if (blocks.size() < 3) return 1000.0;

            long first = blocks.get(0).getTime();
            long last = blocks.get(blocks.size() - 1).getTime();
            double avgMs = (double)(last - first) / (blocks.size() - 1);
            return avgMs;
        }

        public double getPatternScore() {
            if (blocks.size() < 4) return 0;

            int straightH = 0;
            int straightV = 0;

            for (int i = 1; i < blocks.size(); i++) {
                Location prev = blocks.get(i - 1).getLocation();
                Location curr = blocks.get(i).getLocation();

                if (prev.getBlockX() == curr.getBlockX() && prev.getBlockZ() == curr.getBlockZ()) {
                    straightV++;
                } else if (prev.getBlockY() == curr.getBlockY()) {
                    straightH++;
                }
            }

            int total = blocks.size() - 1;
            return (double)(straightH + straightV) / total;
        }

        /**
         * Closeness of the placed blocks to their centroid; 1.0 when tightly clustered.
         */
        public double getTargetAccuracy() {
            if (blocks.size() < 3) return 0.0;

            Location center = centroid();
            double totalDist = 0.0;
            for (PlacedBlock block : blocks) {
                if (WorldComparison.sameWorld(block.getLocation(), center)) {
                    totalDist += block.getLocation().distance(center);
                }
            }
            double avgDist = totalDist / blocks.size();
            return Math.max(0.0, 1.0 - avgDist / 5.0);
        }

        /**
         * Checks if player is building a straight vertical pillar.
         */
        public boolean isPillarPattern(Location playerLoc) {
            if (blocks.size() < 3) return false;

            if (playerLoc == null) return false;

            int xzSame = 0;
            int nearPlayer = 0;
            int incremental = 0;

            for (int i = 0; i < blocks.size(); i++) {
                Location placed = blocks.get(i).getLocation();
                if (placed.getBlockX() == blocks.get(0).getLocation().getBlockX()
                    && placed.getBlockZ() == blocks.get(0).getLocation().getBlockZ()) {
                    xzSame++;
                }

                double dx = Math.abs(placed.getX() + 0.5 - playerLoc.getX());
                double dz = Math.abs(placed.getZ() + 0.5 - playerLoc.getZ());
                if (dx < 1.15 && dz < 1.15) {
                    nearPlayer++;
                }

                if (i > 0) {
                    Location prev = blocks.get(i - 1).getLocation();
                    if (prev.getBlockX() == placed.getBlockX() && prev.getBlockZ() == placed.getBlockZ()) {
                        int yDiff = Math.abs(prev.getBlockY() - placed.getBlockY());
                        if (yDiff <= 1) {
                            incremental++;
                        }
                    }
                }
            }

            double xzRatio = (double) xzSame / blocks.size();
            double nearPlayerRatio = (double) nearPlayer / blocks.size();
            return xzRatio >= 0.75 && nearPlayerRatio >= 0.75 && incremental >= blocks.size() - 2;
        }

        /**
         * Checks whether another living, non-creative, non-spectator player
         * is within four blocks of the centroid of the placed blocks.
         */
        public boolean hasNearbyTarget(Player player) {
            if (player == null || blocks.isEmpty()) return false;

            Location center = centroid();
            for (Player other : player.getWorld().getPlayers()) {
                if (other.equals(player) || !other.isOnline()) continue;
                if (other.isDead() || GameModes.isCreativeOrSpectator(other)) continue;

                if (!WorldComparison.sameWorld(other.getLocation(), center)) continue;

                if (other.getLocation().distanceSquared(center) <= 16.0) return true;
            }
            return false;
        }

        private Location centroid() {
            double x = 0.0;
            double y = 0.0;
            double z = 0.0;
            for (PlacedBlock block : blocks) {
                Location loc = block.getLocation();
                x += loc.getX();
                y += loc.getY();
                z += loc.getZ();
            }

            return new Location(blocks.get(0).getLocation().getWorld(),
                x / blocks.size(), y / blocks.size(), z / blocks.size());
        }

        private void pruneOld(long now) {
            blocks.removeIf(b -> now - b.getTime() > 2000);
        }
    }

    // ═══ Data Classes ═══

    private static class PlacedBlock {
        private final Location location;
        private final long time;
        private final Material type;

        public PlacedBlock(Location location, long time, Material type) {
            this.location = location;
            this.time = time;
            this.type = type;
        }

        public Location getLocation() { return location; }
        public long getTime() { return time; }
        public Material getType() { return type; }
    }

    public void cleanup(UUID uuid) {
        if (uuid == null) return;
        histories.remove(uuid);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        cleanup(event.getPlayer().getUniqueId());
    }
}
