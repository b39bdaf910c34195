package anticheat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * The violation snapshot: the tracked players' violation counts per check at one moment, as text,
 * and the file it is saved to (replaced on each save).
 */
public final class CheckReport {
    private CheckReport() {}

    /**
     * One line per tracked player with violations: {@code name (id) | check=n ... | total=n}.
     * The date format is shared, so it is used under its own lock.
     */
    public static String capture(Map<UUID, PlayerData> players, SimpleDateFormat dateFormat) {
        String now;
        // SimpleDateFormat is not thread-safe. Every user of the shared instance must lock on the
        // same object.
        synchronized (dateFormat) {
            now = dateFormat.format(new Date());
        }
        StringBuilder report = new StringBuilder("Violation snapshot ").append(now).append('\n');
        int listed = 0;
        for (Map.Entry<UUID, PlayerData> entry : players.entrySet()) {
            PlayerData data = entry.getValue();
            // Players without data or without violations are left out of the listing but still
            // counted in the total below.
            Map<String, Integer> counts = data == null ? null : data.getCheckViolationCounts();
            if (counts == null || counts.isEmpty()) continue;
            Player player = data.getPlayer();
            // A player no longer online shows as "?".
            report.append(player != null ? player.getName() : "?").append(" (").append(entry.getKey()).append(')');
            int total = 0;
            // The sorted copy puts the checks in name order, so lines of different players line
            // up.
            for (Map.Entry<String, Integer> count : new TreeMap<>(counts).entrySet()) {
                report.append(" | ").append(count.getKey()).append('=').append(count.getValue());
                total += count.getValue();
            }
            report.append(" | total=").append(total).append('\n');
            listed++;
        }
        // Counts listed players against all tracked ones, including those without violations.
        report.append("Players with violations: ").append(listed).append(" of ").append(players.size()).append('\n');
        return report.toString();
    }

    public static void save(File file, String snapshot) throws IOException {
        File folder = file.getParentFile();
        // The result of mkdirs is not checked; a folder that cannot be made shows up as the
        // IOException of the write.
        if (folder != null) folder.mkdirs();
        // Creates the file or truncates an existing one, so each save replaces the last snapshot.
        Files.writeString(file.toPath(), snapshot, StandardCharsets.UTF_8);
    }
}
