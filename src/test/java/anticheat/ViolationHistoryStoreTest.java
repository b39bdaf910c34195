/*
 * Checks that the store appends one tab-separated line per record to violation_history.log in the
 * plug-in's data folder. Records made after close are lost. A new store on the same folder appends
 * after the lines already there.
 */
package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViolationHistoryStoreTest {
    @TempDir
    Path dataFolder;

    @Test
    void historySurvivesCloseAndReopening() throws Exception {
        JavaPlugin plugin = new JavaPlugin() {};
        // The data folder is the JUnit temp directory, so each run starts with no log.
        plugin.init(null, new PluginDescriptionFile("NovaAC", "test", "test.Main"), dataFolder.toFile());
        UUID steve = UUID.randomUUID();

        ViolationHistoryStore store = new ViolationHistoryStore(plugin);
        // The detail contains a newline, which the first line's check expects to read back as a
        // space.
        store.record(steve, "Steve", "Speed (A)", 3, 2.5, "moved too fast\nover ice");
        store.record(steve, "Steve", "Fly", 1, 1.0, null);
        store.close();
        // This call comes after close, so it must leave no line in the file.
        store.record(steve, "Steve", "Reach", 9, 3.0, "after close");

        ViolationHistoryStore reopened = new ViolationHistoryStore(plugin);
        reopened.record(steve, "Steve", "Reach", 4, 3.1, "3.4 blocks");
        reopened.close();

        List<String> lines = Files.readAllLines(dataFolder.resolve("violation_history.log"));
        assertEquals(3, lines.size(), "records after close are dropped, the rest are kept: " + lines);
        // Field 0 is not compared; fields 1 to 6 are the UUID, name, check, count, value with two
        // decimals, and detail.
        String[] first = lines.get(0).split("\t");
        assertEquals(List.of(steve.toString(), "Steve", "Speed (A)", "3", "2.50", "moved too fast over ice"),
                List.of(first).subList(1, 7));
        assertTrue(lines.get(1).contains("\tFly\t1\t"));
        // The reopened store's line comes third, after the two lines written before close.
        assertTrue(lines.get(2).endsWith("\tReach\t4\t3.10\t3.4 blocks"));
    }
}
