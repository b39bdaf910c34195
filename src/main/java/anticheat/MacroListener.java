package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;

public class MacroListener implements Listener {
    private final Main plugin;
    private final Map<UUID, ActionHistory> playerData;

    public MacroListener(Main plugin) {
        this.plugin = plugin;
        this.playerData = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onSlotChange(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        if (player.hasPermission(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return;
        }

        handleAction(player, new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8));
    }

    @EventHandler
    public void onSneak(PlayerToggleSneakEvent event) {
        Player player = event.getPlayer();
        if (player.hasPermission(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return;
        }

        handleAction(player, new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8));
    }

    @EventHandler
    public void onSprint(PlayerToggleSprintEvent event) {
        Player player = event.getPlayer();
        if (player.hasPermission(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return;
        }

        handleAction(player, new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8));
    }

    private void handleAction(Player player, String action) {
        if (!plugin.isCheckEnabled(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8), new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return;
        }

        UUID uuid = player.getUniqueId();
        ActionHistory data = playerData.computeIfAbsent(uuid, k -> new ActionHistory());
        
        long now = System.currentTimeMillis();
        
        data.addAction(action, now);

        double macroScore = computeMacroScore(data);
        
        if (macroScore > 0.8) {
            PlayerData pd = plugin.getData(player);
            if (pd == null) {
                return;
            }

            int vl = pd.incrementCheckViolation(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8));
            
            if (vl >= 5) {
                plugin.sendAlert(player, new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8), 
                    String.format(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8), macroScore, data.getPattern()), null);
            }
        }
    }

    private double computeMacroScore(ActionHistory data) {
        double timingScore = timingScore(data);
        double patternScore = sequenceScore(data);
        double humanizationScore = humanizationScore(data);
        
        return timingScore * 0.4 + patternScore * 0.35 + humanizationScore * 0.25;
    }

    // Scores how regular the action intervals are, based on their coefficient of variation
    private double timingScore(ActionHistory data) {
        long[] intervals = data.getIntervals();
        
        if (intervals.length < 5) {
            return 0.0;
        }

        double mean = 0.0;
        for (long interval : intervals) {
            mean += interval;
        }
        mean /= intervals.length;
        
        if (mean <= 0) {
            return 0.0;
        }

        double variance = 0.0;
        for (long interval : intervals) {
            double diff = interval - mean;
            variance += diff * diff;
        }
        variance /= intervals.length;
        
        double stdDev = Math.sqrt(variance);
        
        double cv = stdDev / mean;
        
        return cv < 0.05 ? 1.0 : Math.max(0, 1.0 - ((cv - 0.05) * 5));
    }

    // Counts alternating two-action repetitions (ABAB) in the action history
    private double sequenceScore(ActionHistory data) {
        String[] actions = data.getActions();
        
        if (actions.length < 6) {
            return 0.0;
        }

        int repeatedPatterns = 0;
        
        for (int i = 3; i < actions.length; i++) {
            String current = actions[i];
            String prev1 = actions[i - 2];
            String prev2 = actions[i - 3];
            
            if (current.equals(prev1)) {
                if (actions[i - 1].equals(prev2)) {
                    repeatedPatterns++;
                }
            }
        }

        return Math.min(1.0, (double) repeatedPatterns / actions.length * 2.0);
    }

    private double humanizationScore(ActionHistory data) {
        return data.hasRandomization() ? 0.0 : 1.0;
    }

    private static class ActionHistory {
        private final Deque<ActionEntry> entries;

        public ActionHistory() {
            this.entries = new ArrayDeque<>();
        }

        public void addAction(String action, long time) {
            entries.addLast(new ActionEntry(action, time));
            
            if (entries.size() > 20) {
                entries.removeFirst();
            }
        }

        public int getSize() {
            return entries.size();
        }

        public long[] getIntervals() {
            long[] intervals = new long[Math.max(0, entries.size() - 1)];
            
            int idx = 0;
            long last = 0;
            
            for (var entry : entries) {
                if (last > 0) {
                    intervals[idx++] = entry.getTime() - last;
                }
                
                last = entry.getTime();
            }

            return intervals;
        }

        public String[] getActions() {
            String[] result = new String[entries.size()];
            
            int idx = 0;
            
            for (var entry : entries) {
                result[idx++] = entry.getType();
            }

            return result;
        }

        public String getPattern() {
            if (entries.size() < 3) {
                return new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8);
            }

            StringBuilder sb = new StringBuilder();
            
            for (var entry : entries) {
                sb.append(entry.getType().charAt(0));
            }
            return sb.toString();
        }

        public boolean hasRandomization() {
            long[] intervals = getIntervals();
            
            if (intervals.length < 5) {
                return true;
            }

            for (long interval : intervals) {
                if (interval % 50 != 0) {
                    long remainder = interval % 100;
                    if (remainder != 0) {
                        return true;
                    }
                }
            }

            return false;
        }

        private static byte[] decodeString(String input) {
            byte[] data = Base64.getDecoder().decode(input);
            byte[] key = "REPLACE_WITH_KEY".getBytes(StandardCharsets.US_ASCII);
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte)(data[i] ^ key[i % key.length]);
            }
            return data;
        }
    }

    private static class ActionEntry {
        private final String type;
        private final long time;

        public ActionEntry(String type, long time) {
            this.type = type;
            this.time = time;
        }

        public String getType() {
            return type;
        }

        public long getTime() {
            return time;
        }
    }

    public void cleanup(UUID uuid) {
        if (uuid == null) return;

        playerData.remove(uuid);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID playerUuid = event.getPlayer().getUniqueId();

        cleanup(playerUuid);
    }

    private static byte[] decodeString(String input) {
        byte[] data = Base64.getDecoder().decode(input);
        byte[] key = "REPLACE_WITH_KEY".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte)(data[i] ^ key[i % key.length]);
        }
        return data;
    }
}
