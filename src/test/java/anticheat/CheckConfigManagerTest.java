/*
 * Runs CheckConfigManager on a throwaway plug-in whose data folder is a JUnit temp directory, so
 * checks.yml and config.yml are written there and read back with YamlConfiguration. The tests show
 * that the manager copies checks.yml from its resource and seeds it once, and that it keeps the
 * file cached until reloadConfig. A save raises the generation counter, as does a reload. The
 * effective lagback flag needs both the stored per-check flag and the global rollback switch. The
 * runtime mode turns whole categories of checks off, and the mode is saved to config.yml.
 */
package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckConfigManagerTest {
    @TempDir
    Path dataFolder;
    private JavaPlugin plugin;
    private CheckConfigManager manager;

    @BeforeEach
    void setUp() {
        // An empty anonymous subclass, so the real JavaPlugin config and data-folder handling back
        // the manager.
        plugin = new JavaPlugin() {};
        plugin.init(null, new PluginDescriptionFile("NovaAC", "test", "test.Main"), dataFolder.toFile());
        // Built after init, so that the manager finds the temp data folder.
        manager = new CheckConfigManager(plugin);
    }

    /** Changes one value of checks.yml on disk, behind the manager's back. */
    private void editChecksFile(String path, Object value) throws Exception {
        // Writes straight to disk, which lets the tests tell the cached copy from the file.
        File file = dataFolder.resolve("checks.yml").toFile();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        yaml.set(path, value);
        yaml.save(file);
    }

    @Test
    void checksFileIsCreatedFromTheResourceAndSeededWithEveryRegisteredCheck() {
        assertTrue(manager.getConfig("checks").contains("buffer.decay.amount"));
        assertTrue(dataFolder.resolve("checks.yml").toFile().isFile());
        // The first seed adds one entry for each registered check; the second finds them all
        // present and returns 0.
        assertEquals(CheckRegistry.definitions().size(), manager.seedMissingRegisteredChecks());
        assertEquals(0, manager.seedMissingRegisteredChecks());
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(dataFolder.resolve("checks.yml").toFile());
        assertEquals("NORMAL", saved.getString("combat.killaura.threshold"));
        // Names with neither a file nor a resource give null, not an empty configuration.
        assertNull(manager.getConfig(""), "a name with neither file nor resource has no configuration");
        assertNull(manager.getConfig("nosuchfile"));
    }

    @Test
    void enableAndLagbackLookUpsFollowTheFileAndItsCache() throws Exception {
        manager.seedMissingRegisteredChecks();
        assertTrue(manager.isCheckEnabled("combat", "reach"));

        editChecksFile("combat.reach.enabled", false);
        // Lookups still use the cached copy here; only reloadConfig picks up the edit.
        assertTrue(manager.isCheckEnabled("combat", "reach"), "the file is read again only on reload");
        manager.reloadConfig("checks");
        assertFalse(manager.isCheckEnabled("combat", "reach"));

        manager.setCheckEnabled("combat", "reach", true);
        assertTrue(manager.isCheckEnabled("combat", "reach"));
        // A second manager reads from disk, so this proves that setCheckEnabled wrote the file.
        assertTrue(new CheckConfigManager(plugin).isCheckEnabled("combat", "reach"), "the change was saved");

        assertTrue(manager.isLagbackStoredEnabled("movement", "speed"));
        // The stored flag is true, but the effective one stays false until rollback.enabled is set
        // in the plug-in config.
        assertFalse(manager.isLagbackEnabled("movement", "speed"), "the global setback is off by default");
        plugin.getConfig().set("rollback.enabled", true);
        assertTrue(manager.isLagbackEnabled("movement", "speed"));
        manager.setLagbackEnabled("movement", "speed", false);
        assertFalse(manager.isLagbackStoredEnabled("movement", "speed"));
        assertFalse(manager.isLagbackEnabled("movement", "speed"));
    }

    @Test
    void thresholdReadsFollowTheFileAndEachChangeRaisesTheGeneration() throws Exception {
        manager.seedMissingRegisteredChecks();
        // Both a reload and a save must raise this counter, so that readers can tell that the
        // thresholds changed.
        long generation = manager.getConfigGeneration();
        editChecksFile("combat.reach.threshold", "AGGRESSIVE");
        assertEquals("NORMAL", manager.getConfig("checks").getString("combat.reach.threshold"));

        manager.reloadConfig("checks");
        assertTrue(manager.getConfigGeneration() > generation);
        assertEquals("AGGRESSIVE", manager.getConfig("checks").getString("combat.reach.threshold"));

        generation = manager.getConfigGeneration();
        // This edits the cached copy in memory; saveConfig then writes it out and raises the
        // generation.
        manager.getConfig("checks").set("combat.reach.threshold", "RELIABLE");
        manager.saveConfig("checks");
        assertTrue(manager.getConfigGeneration() > generation);
        assertEquals("RELIABLE", YamlConfiguration.loadConfiguration(dataFolder.resolve("checks.yml").toFile())
                .getString("combat.reach.threshold"));
    }

    @Test
    void runtimeModeSwitchesWholeCategoriesOff() {
        manager.seedMissingRegisteredChecks();
        assertEquals("FULL", manager.getRuntimeMode());
        assertTrue(manager.isCheckEnabled("movement", "speed"));

        // Bedrock-only mode disables the movement and combat categories but leaves the bedrock
        // category on.
        manager.setRuntimeMode("bedrock_only");
        assertTrue(manager.isBedrockOnlyMode());
        assertFalse(manager.isCheckEnabled("movement", "speed"));
        assertFalse(manager.isCheckEnabled("combat", "reach"));
        assertTrue(manager.isCheckEnabled("bedrock", "reach"));

        // Automatic mode with the manual override switches movement off but keeps combat on.
        manager.setRuntimeMode("AUTOMATIC");
        manager.setRuntimeManualOverride(true);
        assertTrue(manager.isAutomaticMode());
        assertFalse(manager.isCheckEnabled("movement", "speed"));
        assertTrue(manager.isCheckEnabled("combat", "reach"));

        YamlConfiguration saved = YamlConfiguration.loadConfiguration(dataFolder.resolve("config.yml").toFile());
        assertEquals("AUTOMATIC", saved.getString("runtime.mode"));
        assertTrue(saved.getBoolean("runtime.manual-override"));
    }
}
