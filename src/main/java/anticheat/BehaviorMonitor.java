/*
 * Collects per-player movement and interaction statistics while the plugin reports the anticheat
 * as enabled, keeping one PlayerProfile per UUID in a concurrent map. Move events that stay inside
 * one block are dropped. Other moves feed PlayerProfile.recordMovement and a move counter. When
 * the plugin logger accepts FINE, every hundredth counted move checks the averages and may log
 * them. On quit the profile is removed from the map and, if it has enough moves, written to a new
 * file under the plugin data folder.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * BEHAVIOR ANALYSIS MONITOR
 * Tracks player movement and interaction patterns for statistical detection
 */
public class BehaviorMonitor implements Listener {
    
    private final Main plugin;
    /**
     * Entries are created lazily by computeIfAbsent in the move and interact handlers. They are
     * removed only on quit, and that removal happens even while the anticheat is disabled.
     */
    private final Map<UUID, PlayerProfile> profiles = new ConcurrentHashMap<>();
    /**
     * Used only to stamp the Date line of each saved log file.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    public BehaviorMonitor(Main plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // Check if anticheat is enabled
        if (!plugin.isAnticheatEnabled()) {
            return;
        }
        
        // Comparing block coordinates means only moves that cross a block boundary are counted.
        // For example, x 10.2 to 10.8 is skipped, while 10.8 to 11.1 is recorded. So moveCount
        // counts block crossings, and the distance recorded is only that event's from-to span.
        if (event.getTo() == null || 
            (event.getFrom().getBlockX() == event.getTo().getBlockX() && 
             event.getFrom().getBlockY() == event.getTo().getBlockY() && 
             event.getFrom().getBlockZ() == event.getTo().getBlockZ())) {
            return;
        }
        
        Player player = event.getPlayer();
        PlayerProfile profile = profiles.computeIfAbsent(player.getUniqueId(), k -> new PlayerProfile());
        profile.recordMovement(event.getFrom(), event.getTo(), player.isSprinting(), player.isSneaking());
        // The counter lives outside recordMovement, so the averages in logBehavior and
        // saveBehaviorLog divide by handler calls that passed the block check.
        profile.moveCount++;
        // The FINE check only gates the attempt. logBehavior writes at INFO, and only when its
        // thresholds are exceeded.
        if (plugin.getLogger().isLoggable(Level.FINE)) {
            if (profile.moveCount % 100 == 0) {
                logBehavior(player, profile);
            }
        }
    }
    
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Check if anticheat is enabled
        if (!plugin.isAnticheatEnabled()) {
            return;
        }
        
        Player player = event.getPlayer();
        PlayerProfile profile = profiles.computeIfAbsent(player.getUniqueId(), k -> new PlayerProfile());
        profile.interactionCount++;
        // Stores the action enum's name, which saveBehaviorLog later prints as the last
        // interaction.
        profile.lastInteractionType = event.getAction().name();
        profile.lastInteractionTime = System.currentTimeMillis();
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();

        // Clean up alert sound locks held for this quitting player
        try {
            UUID qid = player.getUniqueId();
            // Every online player's data drops its alert sound locks tied to the leaving UUID. Any
            // Throwable is swallowed so that the profile removal and save below still run.
            for (Player p : Bukkit.getOnlinePlayers()) {
                PlayerData pd = plugin.getData(p);
                if (pd != null) pd.clearAlertSoundLocksFor(qid);
            }
        } catch (Throwable ignored) {}

        // The profile is removed before saving, so getProfile returns null for this player from
        // here on.
        PlayerProfile profile = profiles.remove(player.getUniqueId());
        
        if (profile != null) {
            saveBehaviorLog(player, profile);
        }
    }
    
    private void logBehavior(Player player, PlayerProfile profile) {
        // Math.max keeps an empty profile from dividing by zero. For example, 40.0 blocks over 100
        // moves gives 0.4, which is above 0.35, and 20 jumps over 100 moves gives 0.2, which is
        // above 0.15; either one triggers the log line.
        double avgSpeed = profile.totalDistance / Math.max(1, profile.moveCount);
        double jumpRate = profile.jumpCount / (double) Math.max(1, profile.moveCount);
        if (avgSpeed > 0.35 || jumpRate > 0.15) { // Abnormal patterns
            // The format patterns come from decodeBase64Xor and are decoded as UTF-8 on every
            // call.
            plugin.getLogger().info("[NovaAC] Behavior: " + player.getName() + 
                " - Speed: " + String.format(new String(decodeBase64Xor("uLgglA=="), StandardCharsets.UTF_8), avgSpeed) +
                " - JumpRate: " + String.format(new String(decodeBase64Xor("uLgglA=="), StandardCharsets.UTF_8), jumpRate) +
                " - SneakRatio: " + String.format(new String(decodeBase64Xor("uLgglA=="), StandardCharsets.UTF_8), (double) profile.sneakCount / Math.max(1, profile.moveCount)));
        }
    }
    
    private void saveBehaviorLog(Player player, PlayerProfile profile) {
        // Skip if not enough data
        if (profile.moveCount < 50) {
            return;
        }
        
        try {
            // The subdirectory name is decoded the same way, and the directory is created with its
            // parents if it is missing.
            File logDir = new File(plugin.getDataFolder(), new String(decodeBase64Xor("//N6k/ZSZ3C4g+Jqdg=="), StandardCharsets.UTF_8));
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            
            // The millisecond timestamp makes each quit write a new file instead of overwriting an
            // earlier log for the same name.
            String filename = player.getName() + "_" + System.currentTimeMillis() + ".log";
            File logFile = new File(logDir, filename);
            try (PrintWriter writer = new PrintWriter(new FileWriter(logFile))) {
                writer.println("Player: " + player.getName());
                writer.println("UUID: " + player.getUniqueId());
                writer.println("Date: " + dateFormat.format(new Date()));
                writer.println("Total Moves: " + profile.moveCount);
                writer.println("Total Distance: " + String.format(new String(decodeBase64Xor("uLgglA=="), StandardCharsets.UTF_8), profile.totalDistance));
                writer.println("Average Speed: " + String.format(new String(decodeBase64Xor("uLghlA=="), StandardCharsets.UTF_8), profile.totalDistance / Math.max(1, profile.moveCount)));
                writer.println("Jump Count: " + profile.jumpCount);
                writer.println("Sneak Count: " + profile.sneakCount);
                writer.println("Sprint Count: " + profile.sprintCount);
                writer.println("Interaction Count: " + profile.interactionCount);
                writer.println("Last Interaction: " + profile.lastInteractionType);
                writer.println("Peak Height: " + String.format(new String(decodeBase64Xor("uLgglA=="), StandardCharsets.UTF_8), profile.peakHeight));
                writer.println("Fall Distance: " + String.format(new String(decodeBase64Xor("uLgglA=="), StandardCharsets.UTF_8), profile.totalFallDistance));
            }
        } catch (Exception e) {
            // Any failure while writing is only reported as a warning; the profile is already gone
            // from the map.
            plugin.getLogger().warning("Failed to save behavior log: " + e.getMessage());
        }
    }
    
    public PlayerProfile getProfile(Player player) {
        // Returns null if the player has not moved across a block or interacted since joining, or
        // has quit.
        return profiles.get(player.getUniqueId());
    }
    
    /**
     * Per-player movement and interaction statistics
     */
    public static class PlayerProfile {
        /**
         * Package-private fields are updated directly by the enclosing listener as well as by
         * recordMovement.
         */
        int moveCount = 0;
        int jumpCount = 0;
        int sneakCount = 0;
        int sprintCount = 0;
        int interactionCount = 0;
        double totalDistance = 0;
        double peakHeight = 0;
        double totalFallDistance = 0;
        Location lastLocation = null;
        String lastInteractionType = "NONE";
        long lastInteractionTime = 0;
        
        void recordMovement(Location from, Location to, boolean sprinting, boolean sneaking) {
            // Calculate distance (zero across worlds)
            double distance = (from.getWorld() != null && to.getWorld() != null 
                && from.getWorld().equals(to.getWorld())) 
                ? from.distance(to) : 0;
            totalDistance += distance;
            
            // Track sprint
            if (sprinting) {
                sprintCount++;
            }
            
            // Track sneak
            if (sneaking) {
                sneakCount++;
            }
            
            // Track height changes
            double heightDiff = to.getY() - from.getY();
            // Any upward change counts as a jump, including stairs or slabs. For example, Y 64 to
            // 65 adds one jump and raises peakHeight to 65 if it was lower. Because the peak
            // starts at 0, it only moves once an upward step ends above 0.
            if (heightDiff > 0) {
                jumpCount++;
                if (to.getY() > peakHeight) {
                    peakHeight = to.getY();
                }
            }
            if (heightDiff < 0) {
                // Downward changes are summed as positive amounts; for example, Y 70 to 67 adds 3.
                totalFallDistance += Math.abs(heightDiff);
            }
            
            lastLocation = to;
        }
    }

    // Decodes a Base64 string and XORs it with a repeating 16-byte key
    private static byte[] decodeBase64Xor(String s) {
        byte[] raw = Base64.getDecoder().decode(s);
        byte[] k = "REPLACE_WITH_KEY".getBytes(StandardCharsets.UTF_8);
        // Byte i is XORed with key byte i modulo the key length, so the key wraps around for
        // inputs longer than the key. Callers turn the result into a UTF-8 string.
        for (int i=0;i<raw.length;i++) raw[i] ^= k[i%k.length];
        return raw;
    }
}
