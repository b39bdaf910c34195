package anticheat;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The checks the plug-in knows, by category and name as the code looks them up
 * ({@code isCheckEnabled(category, name)}), with how strong their evidence is and whether they are
 * experimental. The checks file holds one section per definition, {@code category.name}.
 */
public final class CheckRegistry {

    /** One known check; evidence is "hard" or "heuristic". */
    public record CheckDefinition(String category, String name, String evidence, boolean experimental) {
        public String key() {
            return category + "." + name;
        }
    }

    private static final String HARD = "hard";
    private static final String HEURISTIC = "heuristic";
    private static final String DEFAULT_CATEGORY = "movement";

    /**
     * Insertion order is kept, so definitions() and the seeding of the checks file follow the
     * order of the registrations below.
     */
    private static final Map<String, CheckDefinition> DEFINITIONS = new LinkedHashMap<>();
    /** Category of each name outside "bedrock", where bedrock names are looked up by prefix. */
    private static final Map<String, String> CATEGORY_BY_NAME = new HashMap<>();

    static {
        // A name registered in two categories other than bedrock keeps the first one in
        // CATEGORY_BY_NAME. A repeated category.name keeps its first position but takes the later
        // definition.
        register("movement", HARD, "fly", "airjump", "speed", "spider", "jesus", "step", "clicktp",
                "fastclimb", "timer", "longjump", "autojump", "noslow", "invalidsprint", "sneak", "antivoid",
                "antilevitation", "elytrafly", "guimove", "boatfly", "entityspeed", "parkour", "slippy",
                "anchor", "safewalk", "antidisabler", "noclip", "blatantmove", "nofall", "phase", "strafe",
                "groundspoof", "blink", "badpackets", "autoshift", "bedleave", "invalidpitch", "invalidyaw",
                "highjump", "simulation", "bunnyhop");
        register("movement", HEURISTIC, "pathing", "baritonepattern");
        register("combat", HARD, "killaura", "reach", "criticals", "fastbow", "multiaura", "velocity",
                "hitbox", "autoarmor", "autototem", "potionspoof", "crystalaura", "inventorycombat", "fastbreak",
                "autosoup", "anchoraura", "bedaura");
        register("combat", HEURISTIC, "autoclick", "autoclicker", "aimassist");
        register("block", HARD, "blockreach", "towerbuild", "impossibleplace", "fastplace", "nuker", "scaffold",
                "airplace", "cheststealer", "interact");
        register("block", HEURISTIC, "xray");
        register("bedrock", HARD, "killaura", "reach", "fly", "fall", "speed", "jump", "timer");
        register("bedrock", HEURISTIC, "aimassist", "autoclicker", "jitter");
        register("misc", HARD, "pluginhider", "fasteat", "autotool", "spammer");
    }

    private CheckRegistry() {}

    private static void register(String category, String evidence, String... names) {
        for (String name : names) {
            // Every definition registered here is marked not experimental.
            CheckDefinition definition = new CheckDefinition(category, name, evidence, false);
            DEFINITIONS.put(definition.key(), definition);
            if (!"bedrock".equals(category)) CATEGORY_BY_NAME.putIfAbsent(name, category);
        }
    }

    /** Every known check, keyed {@code category.name}, in registration order. */
    public static Map<String, CheckDefinition> definitions() {
        // A read-only view of the live map, which the static block fills completely before any
        // use.
        return Collections.unmodifiableMap(DEFINITIONS);
    }

    public static CheckDefinition definitionFor(String category, String name) {
        if (category == null || name == null) return null;
        // Both parts are normalized, so the look-up ignores case and surrounding spaces. A null
        // part gives null.
        return DEFINITIONS.get(normalize(category) + "." + normalize(name));
    }

    /** The category of a check name; names the registry does not know count as movement checks. */
    public static String categoryFor(String name) {
        // Bedrock-only names such as "jitter" and a null name both answer "movement".
        return CATEGORY_BY_NAME.getOrDefault(normalize(name), DEFAULT_CATEGORY);
    }

    /** Trimmed and lower-cased; suffixes such as " (A)" are kept for the caller to cut. */
    public static String normalize(String check) {
        return check == null ? "" : check.trim().toLowerCase(Locale.ROOT);
    }

    public static boolean isExperimentalAllowed(JavaPlugin plugin) {
        // Off unless config.yml turns it on.
        return plugin.getConfig().getBoolean("experimental-checks.enabled", false);
    }

    /**
     * Compares the checks file in the data folder with the registry and logs the checks that have
     * no section there (they run with the defaults) and the sections no known check reads.
     */
    public static void audit(JavaPlugin plugin) {
        // Reads the file from disk, not the configuration manager's copy, so changes kept only in
        // memory are not seen.
        File file = new File(plugin.getDataFolder(), "checks.yml");
        if (!file.isFile()) {
            plugin.getLogger().warning("[NovaAC] Check audit: checks.yml is missing; every check runs with its defaults.");
            return;
        }
        YamlConfiguration checks = YamlConfiguration.loadConfiguration(file);
        int missing = 0;
        for (CheckDefinition definition : DEFINITIONS.values()) {
            if (!checks.isConfigurationSection(definition.key())) missing++;
        }
        int unknown = 0;
        for (String category : checks.getKeys(false)) {
            ConfigurationSection section = checks.getConfigurationSection(category);
            // Only sections of known categories are scanned; other top-level keys are never
            // counted as unknown.
            if (section == null || !CATEGORY_BY_NAME.containsValue(category) && !"bedrock".equals(category)) continue;
            for (String name : section.getKeys(false)) {
                // The comparison is case-sensitive. A section "Reach" under combat counts as
                // unknown, and combat.reach still counts as missing.
                if (!DEFINITIONS.containsKey(category + "." + name)) unknown++;
            }
        }
        if (missing > 0 || unknown > 0) {
            plugin.getLogger().warning("[NovaAC] Check audit: " + missing + " registered checks without a section in checks.yml, "
                    + unknown + " sections in checks.yml no check reads.");
        } else {
            // Logged at FINE, below the default INFO level, so a complete file is usually silent.
            plugin.getLogger().fine("[NovaAC] Check audit: " + DEFINITIONS.size() + " checks, checks.yml complete.");
        }
    }
}
