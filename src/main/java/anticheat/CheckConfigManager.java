package anticheat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's named configuration files: {@code getConfig("checks")} is {@code checks.yml} in
 * the data folder, copied from the plug-in's resource of that name on first use; a name with
 * neither file nor resource has no configuration (null). "config" is the plug-in's own
 * {@code config.yml}. On top of the checks file it answers the per-check look-ups (enabled,
 * lag-back) through a cache that every save, reload and {@link #invalidateCheckCache()} clears,
 * each such change raising {@link #getConfigGeneration()}; and it keeps the runtime mode
 * ({@code runtime.mode} in config.yml), which switches whole categories off.
 */
public final class CheckConfigManager {
    private static final String MAIN_CONFIG = "config";
    private static final String CHECKS = "checks";
    private static final String FULL = "FULL";
    private static final String BEDROCK_ONLY = "BEDROCK_ONLY";
    private static final String BEDROCK_COMBAT = "BEDROCK_COMBAT";
    private static final String AUTOMATIC = "AUTOMATIC";
    private static final Set<String> RUNTIME_MODES = Set.of(FULL, BEDROCK_ONLY, BEDROCK_COMBAT, AUTOMATIC);
    private static final int DEFAULT_LAGBACK_VL = 5;

    private final JavaPlugin plugin;
    private final Map<String, FileConfiguration> configs = new ConcurrentHashMap<>();
    private final Map<String, Boolean> enabledCache = new ConcurrentHashMap<>();
    private final AtomicLong generation = new AtomicLong();

    public CheckConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    // ── Named files ─────────────────────────────────────────────────────────

    public FileConfiguration getConfig(String name) {
        if (name == null || name.isBlank()) return null;
        if (MAIN_CONFIG.equals(name)) return plugin.getConfig();
        // A null from load leaves no mapping, so a name with neither file nor resource is tried
        // again on every call.
        return configs.computeIfAbsent(name, this::load);
    }

    public void saveConfig(String name) {
        if (MAIN_CONFIG.equals(name)) {
            plugin.saveConfig();
        } else {
            // A name never loaded is not saved, and the cache is then left as it is.
            FileConfiguration config = name == null ? null : configs.get(name);
            if (config == null) return;
            try {
                config.save(fileOf(name));
            } catch (IOException e) {
                // A failed save is only logged; the cache is still invalidated below.
                plugin.getLogger().warning("[NovaAC] Could not save " + name + ".yml: " + e.getMessage());
            }
        }
        invalidateCheckCache();
    }

    /** Reads the file again from disk (recreating it from the resource if it was deleted). */
    public void reloadConfig(String name) {
        if (MAIN_CONFIG.equals(name)) {
            plugin.reloadConfig();
        } else if (name != null) {
            // The removal makes load run again. If the file and resource are both gone, the name
            // stays absent.
            configs.remove(name);
            getConfig(name);
        }
        invalidateCheckCache();
    }

    public void reloadAllConfigs() {
        // Only loaded names are reloaded, and config.yml is not among them. The copy fixes the set
        // before entries are removed and re-added.
        for (String name : configs.keySet().toArray(new String[0])) {
            configs.remove(name);
            getConfig(name);
        }
        invalidateCheckCache();
    }

    private File fileOf(String name) {
        return new File(plugin.getDataFolder(), name + ".yml");
    }

    private FileConfiguration load(String name) {
        File file = fileOf(name);
        if (!file.exists()) {
            try (InputStream resource = plugin.getResource(name + ".yml")) {
                if (resource == null) return null;
                // Creates the data folder on first run before the copy.
                file.getParentFile().mkdirs();
                Files.copy(resource, file.toPath());
            } catch (IOException e) {
                plugin.getLogger().warning("[NovaAC] Could not create " + name + ".yml: " + e.getMessage());
                return null;
            }
        }
        return YamlConfiguration.loadConfiguration(file);
    }

    // ── Check look-ups ──────────────────────────────────────────────────────

    public void invalidateCheckCache() {
        // The number rises before the clear, so a look-up racing with it either reads the new
        // number or drops its answer.
        generation.incrementAndGet();
        enabledCache.clear();
    }

    public long getConfigGeneration() {
        return generation.get();
    }

    public boolean isCheckEnabled(String category, String check) {
        return isCheckEnabled(category, check, null);
    }

    /**
     * cacheKey names the answer in the cache (the caller's precomputed key); null means
     * {@code category.check}. A check is on when the runtime mode keeps its category and its
     * {@code enabled} key (in the checks file, else under {@code checks.} in config.yml) is not
     * false.
     */
    public boolean isCheckEnabled(String category, String check, String cacheKey) {
        // The default key keeps the caller's case. "Combat.Reach" and "combat.reach" are cached
        // apart but read the same path.
        String key = cacheKey != null ? cacheKey : category + "." + check;
        Boolean cached = enabledCache.get(key);
        if (cached != null) return cached;
        long seen = generation.get();
        // The runtime mode is part of the cached answer. Changing it saves config.yml, which
        // invalidates the cache.
        boolean enabled = runtimeAllows(category) && readEnabled(category, check);
        enabledCache.put(key, enabled);
        // An answer read across an invalidation may be stale, so it is not kept.
        if (generation.get() != seen) enabledCache.remove(key);
        return enabled;
    }

    private boolean runtimeAllows(String category) {
        // A null category becomes "". It is then allowed in FULL and AUTOMATIC mode but not in the
        // bedrock modes.
        String cat = category == null ? "" : category.toLowerCase(Locale.ROOT);
        switch (getRuntimeMode()) {
            case BEDROCK_ONLY:
                return cat.equals("bedrock");
            case BEDROCK_COMBAT:
                return cat.equals("bedrock") || cat.equals("combat");
            case AUTOMATIC:
                // AUTOMATIC turns off only the movement category.
                return !cat.equals("movement");
            default:
                return true;
        }
    }

    private boolean readEnabled(String category, String check) {
        String path = checkPath(category, check);
        // A check with a blank category or name cannot be switched off here; only the runtime mode
        // can stop it.
        if (path == null) return true;
        FileConfiguration checks = getConfig(CHECKS);
        // The checks file wins whenever it has the key, even when the value is false. Without the
        // key, config.yml decides, defaulting to on.
        if (checks != null && checks.contains(path + ".enabled")) return checks.getBoolean(path + ".enabled");
        return plugin.getConfig().getBoolean("checks." + path + ".enabled", true);
    }

    /** {@code category.check} in lower case, or null when either part is blank. */
    private static String checkPath(String category, String check) {
        if (category == null || check == null || category.isBlank() || check.isBlank()) return null;
        return category.toLowerCase(Locale.ROOT) + "." + check.toLowerCase(Locale.ROOT);
    }

    public void setCheckEnabled(String category, String check, boolean enabled) {
        setCheckValue(category, check, "enabled", enabled);
    }

    /**
     * The category whose section in the checks file holds this check: the given one when it has
     * the check, else the first category that has it, else the given one.
     */
    public String resolveCheckCategory(String category, String check) {
        FileConfiguration checks = getConfig(CHECKS);
        String path = checkPath(category, check);
        // The given category is also returned when there is no checks file or either part is
        // blank.
        if (checks == null || path == null || checks.isConfigurationSection(path)) return category;
        String name = check.toLowerCase(Locale.ROOT);
        // Candidates come in the file's key order. The lower-cased name is matched against the
        // stored keys exactly.
        for (String candidate : checks.getKeys(false)) {
            ConfigurationSection section = checks.getConfigurationSection(candidate);
            if (section != null && section.isConfigurationSection(name)) return candidate;
        }
        return category;
    }

    /** The stored per-check lag-back switch ({@code lagback.enabled}, default on). */
    public boolean isLagbackStoredEnabled(String category, String check) {
        return readCheckBoolean(category, check, "lagback.enabled", true);
    }

    /** Lag-back applies when the global setback ({@code rollback.enabled}) and the check's switch are on. */
    public boolean isLagbackEnabled(String category, String check) {
        // The global switch defaults to off, so nothing lags back until config.yml turns it on.
        return plugin.getConfig().getBoolean("rollback.enabled", false) && isLagbackStoredEnabled(category, check);
    }

    public void setLagbackEnabled(String category, String check, boolean enabled) {
        setCheckValue(category, check, "lagback.enabled", enabled);
    }

    /** The VL from which the check lags back ({@code lagback.vl}, at least 1). */
    public int getLagbackVl(String category, String check) {
        FileConfiguration checks = getConfig(CHECKS);
        String path = checkPath(category, check);
        if (checks == null || path == null) return DEFAULT_LAGBACK_VL;
        // A stored 0 or negative value reads as 1.
        return Math.max(1, checks.getInt(path + ".lagback.vl", DEFAULT_LAGBACK_VL));
    }

    /** Whether a lag-back also cancels the event that flagged ({@code lagback.cancel-event}, default on). */
    public boolean isLagbackEventCancelEnabled(String category, String check) {
        return readCheckBoolean(category, check, "lagback.cancel-event", true);
    }

    private boolean readCheckBoolean(String category, String check, String key, boolean def) {
        FileConfiguration checks = getConfig(CHECKS);
        String path = checkPath(category, check);
        if (checks == null || path == null) return def;
        return checks.getBoolean(path + "." + key, def);
    }

    private void setCheckValue(String category, String check, String key, Object value) {
        FileConfiguration checks = getConfig(CHECKS);
        String path = checkPath(category, check);
        // Without a checks file, or with a blank part, the change is dropped silently.
        if (checks == null || path == null) return;
        checks.set(path + "." + key, value);
        // Every change writes the whole file at once and clears the look-up cache.
        saveConfig(CHECKS);
    }

    /**
     * Adds a section ({@code enabled: true}, {@code threshold: NORMAL}) for every registered check
     * the checks file lacks, saves the file if any was added, and returns how many were.
     */
    public int seedMissingRegisteredChecks() {
        FileConfiguration checks = getConfig(CHECKS);
        if (checks == null) return 0;
        int seeded = 0;
        for (CheckRegistry.CheckDefinition definition : CheckRegistry.definitions().values()) {
            String path = definition.key();
            // An existing section is left alone, even if it lacks these keys.
            if (checks.isConfigurationSection(path)) continue;
            checks.set(path + ".enabled", true);
            checks.set(path + ".threshold", "NORMAL");
            seeded++;
        }
        if (seeded > 0) saveConfig(CHECKS);
        return seeded;
    }

    // ── Runtime mode ────────────────────────────────────────────────────────

    /** FULL, BEDROCK_ONLY, BEDROCK_COMBAT or AUTOMATIC; anything else reads as FULL. */
    public String getRuntimeMode() {
        String mode = plugin.getConfig().getString("runtime.mode", FULL);
        // Trimmed and upper-cased, so " automatic" counts as AUTOMATIC.
        mode = mode == null ? FULL : mode.trim().toUpperCase(Locale.ROOT);
        return RUNTIME_MODES.contains(mode) ? mode : FULL;
    }

    public void setRuntimeMode(String mode) {
        String value = mode == null ? FULL : mode.trim().toUpperCase(Locale.ROOT);
        // An unknown mode is stored as FULL, not kept as given.
        plugin.getConfig().set("runtime.mode", RUNTIME_MODES.contains(value) ? value : FULL);
        saveConfig(MAIN_CONFIG);
    }

    /** Marks the mode as chosen by staff, so an automatic switch leaves it alone. */
    public void setRuntimeManualOverride(boolean manual) {
        // Written to config.yml and saved at once, which also clears the look-up cache.
        plugin.getConfig().set("runtime.manual-override", manual);
        saveConfig(MAIN_CONFIG);
    }

    public boolean isAutomaticMode() {
        return AUTOMATIC.equals(getRuntimeMode());
    }

    public boolean isBedrockOnlyMode() {
        return BEDROCK_ONLY.equals(getRuntimeMode());
    }

    public boolean isBedrockCombatMode() {
        return BEDROCK_COMBAT.equals(getRuntimeMode());
    }
}
