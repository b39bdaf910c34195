package anticheat;

import com.alpha.novaac.Main;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * The timestamped command log: every command a player types, blocked or not, is appended to
 * {@code commands_log.txt} in the log folder as {@code [yyyy-MM-dd HH:mm:ss] name (id): /command},
 * with the plug-in's log date format. Lines are stamped on the event and written off the main
 * thread in the order they came.
 */
public final class TimestampedLogListener implements Listener {
    private final Main plugin;
    private final SimpleDateFormat dateFormat;
    private final Queue<String> pending = new ConcurrentLinkedQueue<>();

    public TimestampedLogListener(Main plugin, SimpleDateFormat dateFormat) {
        this.plugin = plugin;
        this.dateFormat = dateFormat;
    }

    /**
     * MONITOR without ignoreCancelled, so commands that were blocked are logged as well.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        String time;
        // SimpleDateFormat is not thread-safe, and the formatter is passed in, so every format
        // holds its lock.
        synchronized (dateFormat) {
            time = dateFormat.format(new Date());
        }
        pending.add("[" + time + "] " + event.getPlayer().getName() + " (" + event.getPlayer().getUniqueId() + "): "
                + event.getMessage() + "\n");
        FoliaScheduler.runAsync(plugin, this::flush);
    }

    /**
     * Synchronized so two async flushes never write at once. Each drains everything queued, so a
     * later flush may find the queue empty and return.
     */
    private synchronized void flush() {
        StringBuilder lines = new StringBuilder();
        for (String line; (line = pending.poll()) != null; ) lines.append(line);
        if (lines.length() == 0) return;
        File file = PluginFiles.logFile(plugin, "commands_log.txt");
        try {
            // CREATE with APPEND creates the file when it is missing and appends otherwise.
            Files.write(file.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // Lines already drained from the queue are not retried after a failed write.
            plugin.getLogger().warning("[NovaAC] Could not write commands_log.txt: " + e.getMessage());
        }
    }
}
