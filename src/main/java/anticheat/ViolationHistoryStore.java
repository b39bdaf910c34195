package anticheat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The violation history: one line per alert appended to {@code violation_history.log} in the data
 * folder (time, player id, name, check, VL, confidence, info, separated by tabs), so it outlives
 * restarts. Lines are written in order on a background thread; {@link #close()} writes what is
 * still queued and stops taking records.
 */
public final class ViolationHistoryStore {
    private static final String FILE_NAME = "violation_history.log";

    private final JavaPlugin plugin;
    private final File file;
    /**
     * One thread keeps lines in the order they were recorded; a daemon thread does not keep the
     * JVM running.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "NovaAC-ViolationHistory");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean closed;

    public ViolationHistoryStore(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), FILE_NAME);
    }

    public void record(UUID playerId, String playerName, String check, int vl, double confidence, String info) {
        if (closed) return;
        // The line is built on the caller's thread, so its time is when record ran, not when it
        // was written.
        String line = String.join("\t",
                Instant.now().toString(),
                String.valueOf(playerId),
                clean(playerName),
                clean(check),
                String.valueOf(vl),
                String.format(Locale.ROOT, "%.2f", confidence),
                clean(info)) + "\n";
        try {
            // Once the executor is shut down, execute throws RejectedExecutionException.
            writer.execute(() -> append(line));
        } catch (RejectedExecutionException closedMeanwhile) {
            // close() ran between the check above and here; the record is dropped as after close.
        }
    }

    private void append(String line) {
        try {
            File folder = file.getParentFile();
            // Created on every write, so a folder removed at runtime comes back; a failure here
            // shows up as the write's IOException.
            if (folder != null) folder.mkdirs();
            Files.write(file.toPath(), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // A failed line is lost, and later records are still tried.
            plugin.getLogger().warning("[NovaAC] Could not write " + FILE_NAME + ": " + e.getMessage());
        }
    }

    /** Tabs and line breaks would split a record, so they become spaces. */
    private static String clean(String value) {
        // Null becomes an empty field, so a line always keeps its seven columns.
        return value == null ? "" : value.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
    }

    public void close() {
        // Set first so that records arriving during shutdown are turned away.
        closed = true;
        writer.shutdown();
        try {
            // Queued lines get up to 5 seconds to be written.
            if (!writer.awaitTermination(5, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("[NovaAC] Violation history: records still queued at close were dropped.");
                writer.shutdownNow();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored; the queue is not forced down.
            Thread.currentThread().interrupt();
        }
    }
}
