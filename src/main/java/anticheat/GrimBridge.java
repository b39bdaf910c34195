package anticheat;

import com.alpha.novaac.Main;

import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.Plugin;

/**
 * Grim, another anticheat plug-in, running on the same server: found by name (a plug-in whose name
 * begins with "Grim") and version through the plug-in manager. While it is there and staff have
 * not chosen a runtime mode, the runtime mode is set to AUTOMATIC (Grim judges movement, this
 * plug-in keeps combat, packet and Bedrock checks), and set back to FULL once it is gone. It also
 * keeps the connection hints the remaining checks rely on (Bedrock flag, client brand) current.
 */
public final class GrimBridge {

    /**
     * Plug-in names are lower-cased before the prefix test, so any capitalisation of the prefix
     * matches.
     */
    private static final String NAME_PREFIX = "grim";
    private static final String FULL = "FULL";
    private static final String AUTOMATIC = "AUTOMATIC";

    private final Main plugin;
    /**
     * Written only by detect() and read from any thread; volatile makes each new value visible at
     * once.
     */
    private volatile Plugin detected;
    private volatile String detectedName;
    private volatile String detectedVersion;
    /**
     * Read and written only inside the synchronized subscribeCombatFeed().
     */
    private boolean combatFeedSubscribed;

    public GrimBridge(Main plugin) {
        this.plugin = plugin;
    }

    /** Looks the plug-in up again; true when it is loaded and enabled. */
    public boolean detect() {
        Plugin found = null;
        for (Plugin candidate : plugin.getServer().getPluginManager().getPlugins()) {
            String name = candidate.getName();
            // Skips this plug-in and any disabled plug-in. The first match in the manager's order
            // wins.
            if (candidate != plugin && candidate.isEnabled() && name != null
                    && name.toLowerCase(Locale.ROOT).startsWith(NAME_PREFIX)) {
                found = candidate;
                break;
            }
        }
        detected = found;
        detectedName = found == null ? null : found.getName();
        // Name and version are null whenever no plug-in was found.
        detectedVersion = found == null ? null : found.getDescription().getVersion();
        return found != null;
    }

    public boolean isPresent() {
        // Read once into a local so the null test and isEnabled() use the same reference. A
        // plug-in disabled after detect() counts as absent without a new lookup.
        Plugin found = detected;
        return found != null && found.isEnabled();
    }

    public String getDetectedPluginName() {
        return detectedName;
    }

    public String getDetectedVersion() {
        return detectedVersion;
    }

    public void logStatus() {
        if (isPresent()) {
            plugin.getLogger().info("[GrimBridge] " + detectedName + " v" + detectedVersion + " detected; runtime mode "
                    + plugin.getRuntimeMode() + ".");
        } else {
            plugin.getLogger().info("[GrimBridge] Grim not detected; runtime mode " + plugin.getRuntimeMode() + ".");
        }
    }

    /** Switches FULL to AUTOMATIC while Grim is present, unless staff chose the mode; true if it switched. */
    public boolean applyAutomaticRuntimeIfNeeded() {
        CheckConfigManager config = plugin.getConfigManager();
        // Switches only from FULL, so a mode staff picked by hand (BEDROCK_ONLY, BEDROCK_COMBAT)
        // is left as it is.
        if (!isPresent() || config == null || isManualOverride() || !FULL.equals(config.getRuntimeMode())) return false;
        config.setRuntimeMode(AUTOMATIC);
        config.invalidateCheckCache();
        plugin.getLogger().info("[GrimBridge] Runtime mode set to AUTOMATIC: movement is left to " + detectedName + ".");
        ClientDetector.notifyStaff(plugin, detectedName + " v" + detectedVersion
                + " detected: runtime mode set to §eAUTOMATIC§7 (movement checks off; combat, packet and Bedrock stay on).");
        return true;
    }

    /** Sets an automatic AUTOMATIC mode back to FULL once Grim is gone; true if it reverted. */
    public boolean revertAutomaticRuntimeIfGrimAbsent() {
        CheckConfigManager config = plugin.getConfigManager();
        // Reverts only AUTOMATIC, never another mode, and only while no enabled plug-in is
        // detected.
        if (isPresent() || config == null || isManualOverride() || !config.isAutomaticMode()) return false;
        config.setRuntimeMode(FULL);
        config.invalidateCheckCache();
        plugin.getLogger().info("[GrimBridge] Grim is no longer present: runtime mode set back to FULL.");
        return true;
    }

    /** Tells staff online that Grim runs beside this plug-in in AUTOMATIC mode. */
    public void broadcastDetectionMessage() {
        if (!isPresent()) return;
        ClientDetector.notifyStaff(plugin, detectedName + " v" + detectedVersion
                + " detected: runtime mode §eAUTOMATIC§7 (movement checks off; combat, packet and Bedrock stay on).");
    }

    /**
     * Starts following combat (once): a player who lands a hit has the connection hints refreshed
     * at once, so the checks that stay on judge the fight with the right Bedrock flag and client.
     */
    public synchronized void subscribeCombatFeed() {
        // The flag makes repeated calls register the listener only once.
        if (combatFeedSubscribed) return;
        combatFeedSubscribed = true;
        plugin.getServer().getPluginManager().registerEvents(new CombatFeed(), plugin);
    }

    /** Refreshes every online player's connection hints. */
    public void syncAllConnectionHints() {
        for (Player player : plugin.getServer().getOnlinePlayers()) syncHints(player);
    }

    /**
     * Takes a client brand that arrived after the join into the player's data and the client
     * detector, where the join found none or only "Unknown"/"Vanilla".
     */
    public void syncClientBrand(Player player) {
        PlayerData data = plugin.getData(player);
        String brand = BrandCache.consume(player.getUniqueId());
        if (data == null || brand == null || brand.isEmpty()) return;
        String current = data.getClientType();
        // Only an empty or placeholder client type is replaced; a known brand such as "Bedrock" is
        // kept.
        if (current == null || "Unknown".equals(current) || "Vanilla".equals(current)) {
            data.setClientType(brand);
            ClientDetector detector = plugin.getClientDetectionEngine();
            if (detector != null) detector.analyzeHandshake(player, brand);
        }
    }

    private void syncHints(Player player) {
        if (player == null || !player.isOnline()) return;
        PlayerData data = plugin.getData(player);
        if (data == null) return;
        boolean bedrock = BedrockDetection.isBedrockPlayer(player, data);
        // Written only on change. Clearing the flag leaves the client type as it was.
        if (bedrock != data.isBedrockPlayer()) {
            data.setBedrockPlayer(bedrock);
            if (bedrock) data.setClientType("Bedrock");
        }
        syncClientBrand(player);
    }

    private boolean isManualOverride() {
        // A missing key counts as no override, so the automatic switch applies.
        return plugin.getConfig().getBoolean("runtime.manual-override", false);
    }

    private final class CombatFeed implements Listener {
        /**
         * MONITOR with ignoreCancelled runs after the other handlers, skips cancelled hits and
         * only reads the event.
         */
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onHit(EntityDamageByEntityEvent event) {
            // A projectile hit has the projectile as damager, not the shooter, so it does not
            // refresh hints.
            if (isPresent() && event.getDamager() instanceof Player attacker) syncHints(attacker);
        }
    }
}
