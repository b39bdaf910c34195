/*
 * Gives access to the plugin's data.yml as a YAML configuration and writes it back on request.
 * Loaded configurations are kept in a static cache keyed by absolute file path. Every instance for
 * the same data folder therefore shares one object, and changes made through any instance are seen
 * by all.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class PluginDataStore {
    /**
     * A file is loaded at most once for as long as this class stays loaded; later constructions
     * reuse the cached object.
     */
    private static final Map<String, FileConfiguration> configCache = new ConcurrentHashMap<>();
    private final File dataFile;
    private final FileConfiguration config;

    public PluginDataStore(Main plugin) {
        dataFile = new File(plugin.getDataFolder(), "data.yml");
        config = configCache.computeIfAbsent(dataFile.getAbsolutePath(),
                k -> YamlConfiguration.loadConfiguration(dataFile));
    }

    public FileConfiguration config() {
        return config;
    }

    /**
     * Writes the shared in-memory configuration to data.yml. The lock is held on this instance, so
     * saves made through it do not overlap.
     */
    public synchronized void save(Main plugin) throws IOException {
        config.save(dataFile);
    }
}
