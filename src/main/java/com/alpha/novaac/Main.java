package com.alpha.novaac;

import anticheat.BuildSpeedCheck;
import anticheat.InteractCheck;
import anticheat.InteractionListener;
import anticheat.BlockBreakListener;
import anticheat.InventoryClickCheck;
import anticheat.MovementCheck;
import anticheat.MovementListener;
import anticheat.NoFallListener;
import anticheat.PlayerStateReset;
import anticheat.ServerVersion;
import anticheat.TimerCheck;
import anticheat.ClientDetector;
import anticheat.AttackRateDamageLimiter;
import anticheat.AutoClickerCheck;
import anticheat.TotemCheck;
import anticheat.LatencyMonitor;
import anticheat.LagLimiter;
import anticheat.CombatChecks;
import anticheat.SoftMitigation;
import anticheat.CombatCheck;
import anticheat.PositionHistory2;
import anticheat.PacketReachQueueEngine;
import anticheat.YawRotationCheck;
import anticheat.AltCorrelator;
import anticheat.BanManager;
import anticheat.IntegrityGuard;
import anticheat.NovaCommand;
import anticheat.CheckConfigManager;
import anticheat.CpsMonitor;
import anticheat.GuiMenus;
import anticheat.ViolationLogger;
import anticheat.PluginFiles;
import anticheat.DetectionSettings;
import anticheat.ClientProfileResolver;
import anticheat.ScoreTracker;
import anticheat.DiscordAlertSender;
import anticheat.BedrockAimAssistCheck;
import anticheat.BedrockAutoClickerCheck;
import anticheat.BedrockEngineCheck;
import anticheat.PhysicsRunner;
import anticheat.PacketTimingChecks;
import anticheat.FalsePositiveFilter;
import anticheat.BansMenu;
import anticheat.GrimBridge;
import anticheat.AdaptiveSamplingSystem;
import anticheat.AnalysisExecutor;
import anticheat.ReplayRecorder;
import anticheat.ReplayRecorder2;
import anticheat.ReplayManager;
import anticheat.CheatMetrics;
import anticheat.PingManager;
import anticheat.UpdateChecker;
import anticheat.VariantManager;
import anticheat.ViolationHistoryStore;
import anticheat.MovementCheck3;
import anticheat.TpsMonitor;
import anticheat.OreXrayCheck;
import anticheat.MovementProcessor;
import anticheat.MovementRollbackManager;
import anticheat.SessionLifecycle;
import anticheat.PacketFingerprint;
import anticheat.PlayerData;
import anticheat.MovementPredictor2;
import anticheat.BaselineManager;
import anticheat.BedrockAimCheck;
import anticheat.ElytraCheck3;
import anticheat.PredictionCache;
import anticheat.SimulationEngine;
import anticheat.StatisticalAnomalyCheck;
import anticheat.FoliaScheduler;
import anticheat.BedrockJitterCheck;
import anticheat.ChunkCache;
import anticheat.BedrockSessionTracker;
import anticheat.BehaviorMonitor;
import anticheat.InventoryClickCheck2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.potion.PotionEffect;

public class Main extends JavaPlugin implements Listener, PluginMessageListener {

    public static String VERSION = "1.97.20";
    public static final String BUILD_DATE = "08-10-2026";

    public static final String  DISCORD_LINK          = "https://discord.gg/example";
    public static final String  KOFI_LINK             = "https://ko-fi.com/example";
    public static final String  BAN_HAMMER_PDC_KEY    = "ban_hammer";

    public static final String GUI_TITLE_ANTILAG       = "§b§lNovaAC §fAnti-Lag Manager";
    public static final String GUI_TITLE_IGNORE_CHECKS = "§d§lIGNORE ALERTS";
    public static final String GUI_TITLE_PRESET        = "§b§lNovaAC §fPreset Selection";
    public static final String GUI_TITLE_AUDIT         = "§b§lNovaAC §fAudit Logs";
    public static final String GUI_TITLE_PLAYER_LIST   = "§b§lNovaAC §fPlayer List";
    public static final String GUI_TITLE_PLAYER_INV    = "§b§lNovaAC §fPlayer Inspect";
    public static final String GUI_TITLE_SYSTEM_STATS  = "§b§lNovaAC §fSystem Stats";
    public static final String GUI_TITLE_ENGINE_ADV    = "§b§lNovaAC §fEngine Advanced";
    public static final String GUI_TITLE_PUNISHMENT    = "§b§lNovaAC §fPunishment";
    public static final String GUI_TITLE_COMBAT        = "§b§lNovaAC §fCombat Checks";
    public static final String GUI_TITLE_COMBAT_ADV    = "§b§lNovaAC §fCombat Advanced";
    public static final String GUI_TITLE_MOVEMENT      = "§b§lNovaAC §fMovement Checks";
    public static final String GUI_TITLE_MOVEMENT_ADV  = "§b§lNovaAC §fMovement Advanced";
    public static final String GUI_TITLE_BLOCK         = "§b§lNovaAC §fBlock Checks";
    public static final String GUI_TITLE_BANS          = "§b§lNovaAC §fPunished Players";
    public static final String GUI_TITLE_WARN_LOGS     = "§b§lNovaAC §fWarn Logs";
    public static final String GUI_TITLE_SAVED_LOGS    = "§b§lNovaAC §fSaved Logs";
    public static final String GUI_TITLE_REPLAYS       = "§b§lNovaAC §fSaved Replays";
    public static final String GUI_TITLE_BAN_SETTINGS  = "§c§lNovaAC §fBan Hammer Settings";

    /**
     * Set in the constructor, so it is non-null as soon as the plugin class is instantiated,
     * before onEnable runs.
     */
    private static volatile Main instance;
    public static Main getInstance() { return instance; }

    public Main() { instance = this; }

    private final Set<UUID> frozenByStaff = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private File        bansFile;
    private FileConfiguration bansConfig;

    private File violationsLogFile;
    private File violationsSnapshotFile;

    /**
     * SimpleDateFormat is not thread-safe. This shared static instance must not be used from
     * several threads at once.
     */
    private static final SimpleDateFormat LOG_DATE_FORMAT =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final List<String>         commandLogs    = new ArrayList<>();
    private final SimpleDateFormat     logTimeFormat  = new SimpleDateFormat("HH:mm:ss");
    private static final String        GUI_TITLE_COMMAND_LOGS = "§b§lNovaAC §fCommand Logs";

    private boolean advancedBansDetected = false;

    private volatile boolean tpsPauseActive = false;
    private volatile long    lastTpsPauseNotification = 0L;

    public static class OfflineProfile {
        public ItemStack[]          inventory;
        public ItemStack[]          armor;
        public ItemStack[]          enderChest;
        public Collection<PotionEffect> effects;
        public long                 playtimeTicks;
        public double               health;
        public int                  food;
        public GameMode             gamemode;
        public World                world;
    }

    /**
     * A plain HashMap keyed by name. Access needs to stay on a single thread.
     */
    public final Map<String, OfflineProfile> offlineProfiles        = new HashMap<>();
    private final Map<UUID, ItemStack[]>     spectateStoredInventory = new ConcurrentHashMap<>();
    private final Map<UUID, ItemStack[]>     spectateStoredArmor     = new ConcurrentHashMap<>();
    private final Map<UUID, ItemStack>       spectateStoredOffhand   = new ConcurrentHashMap<>();
    private final Map<UUID, Integer>         spectateStoredHeldSlot  = new ConcurrentHashMap<>();
    private final Map<UUID, String>          banHammerReason         = new ConcurrentHashMap<>();
    private final Map<UUID, Integer>         banHammerDuration       = new ConcurrentHashMap<>();
    private final Map<UUID, String>          banHammerType           = new ConcurrentHashMap<>();
    /**
     * A plain HashSet, unlike the maps around it, so it is only safe to use from one thread at a
     * time.
     */
    private final Set<UUID>                  waitingForBanReason     = new HashSet<>();
    public final Map<UUID, Long>           lastSpectateSoundTime   = new ConcurrentHashMap<>();
    private final Map<UUID, UUID>            inspectingPlayer        = new ConcurrentHashMap<>();
    /**
     * Static, so it is shared across every instance and survives a plugin object being replaced.
     */
    public static final Map<Integer, Entity>    entityIdCache           = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean>         inspectingIsEC          = new ConcurrentHashMap<>();

    /**
     * Loads bans.yml, drops entries older than seven days and re-adds any in-window name ban that
     * the server ban list no longer holds. The file is written back only when an entry was
     * removed.
     */
    private void loadAndCleanBans() {
        if (!getDataFolder().exists()) getDataFolder().mkdirs();
        bansFile = PluginFiles.dataFile(this, "bans.yml");
        if (!bansFile.exists()) {
            try { if (bansFile.createNewFile()) getLogger().fine("Created bans.yml file."); }
            catch (Exception e) { getLogger().severe("Could not create bans.yml: " + e.getMessage()); }
        }
        bansConfig = YamlConfiguration.loadConfiguration(bansFile);
        boolean updated = false;
        long now    = System.currentTimeMillis();
        // Seven days in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000.
        long maxAge = 7L * 24 * 60 * 60 * 1000;
        ConfigurationSection bansSection = bansConfig.getConfigurationSection("bans");
        if (bansSection != null) {
            for (String uuid : bansSection.getKeys(false)) {
                String path = "bans." + uuid;
                long banTime = bansConfig.getLong(path + ".time", 0L);
                // A missing or zero time is neither expired nor restored, so such entries stay in
                // the file untouched.
                if (banTime == 0L) continue;
                if (now - banTime > maxAge) {
                    bansConfig.set(path, null); updated = true;
                    getLogger().info("Cleaned up expired ban for UUID: " + uuid);
                } else {
                    String name = bansConfig.getString(path + ".name");
                    if (name != null && !Bukkit.getBanList(BanList.Type.NAME).isBanned(name)) {
                        // The restored ban ends when the original window would have. A ban stored
                        // three days ago gets an expiry four days from now.
                        long remaining = maxAge - (now - banTime);
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(now + remaining);
                        // A failure to add the ban is swallowed, but the restore message below is
                        // still logged.
                        try { Bukkit.getBanList(BanList.Type.NAME).addBan(name, "Cheats (Restored)", cal.getTime(), "Nova"); }
                        catch (Exception ignored) {}
                        getLogger().info("Restored missing ban for: " + name);
                    }
                }
            }
        }
        // Restored bans change only the server ban list, not bans.yml, so they alone do not
        // trigger a save.
        if (updated) saveBansConfig();
    }

    private void saveBansConfig() {
        try { bansConfig.save(bansFile); }
        catch (Exception e) { getLogger().severe("Could not save bans.yml: " + e.getMessage()); }
    }

    /**
     * Appends one line to the violations log. While the plugin is enabled the write runs on an
     * async task so the calling thread never waits on disk. Once disabled, the scheduler may no
     * longer run tasks, so the write happens inline. Write errors are dropped silently on both
     * paths.
     */
    public void appendViolationLog(String line) {
        if (isEnabled()) {
            FoliaScheduler.runAsync(this, () -> {
                // Each call opens the file in append mode and closes it again. No writer is held
                // between calls, so concurrent async writes each open their own handle.
                try (BufferedWriter asyncWriter = new BufferedWriter(new FileWriter(violationsLogFile, true))) {
                    asyncWriter.write(line); asyncWriter.newLine();
                } catch (IOException asyncEx) {
                }
            });
        } else {
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(violationsLogFile, true))) {
                writer.write(line); writer.newLine();
            } catch (IOException e) {
            }
        }
    }

    private final Set<UUID>            frozenForBan       = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Map<UUID, Long> banHammerCooldowns = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerData> dataMap = new ConcurrentHashMap<>();

    private static volatile int _s0 = 1064967211; private static volatile int _s1 = -1639084182;
    private static volatile int _s2 = -1295670061; private static volatile int _s3 = 1896806432;
    private static volatile int _s4 = 1251795825; private static volatile int _s5 = 760975108;
    private static volatile int _s6 = -773655644; private static volatile int _s7 = -1245284208;
    private static volatile int _gp1 = 0; private static volatile int _gp2 = 0;
    private static volatile int _gp3 = 0; private static volatile boolean _gInit = false;
    private static volatile long _gCanary = 0L; private static volatile boolean _gValid = true;

    // Derives four 64-bit key words from the seed fields.
    private static long[] _buildKey() {
        long key0 = ((long)(_s0 ^ 0x1A2B3C4D) << 32) | ((_s1 ^ 0x5E6F7A8B) & 0xFFFFFFFFL);
        long key1 = ((long)(_s2 ^ 0xC0D1E2F3) << 32) | ((_s3 ^ 0x04152637) & 0xFFFFFFFFL);
        long key2 = ((long)(_s4 ^ 0x48596A7B) << 32) | ((_s5 ^ 0x8C9DAEBF) & 0xFFFFFFFFL);
        long key3 = ((long)(_s6 ^ 0xD0E1F203) << 32) | ((_s7 ^ 0x14253647) & 0xFFFFFFFFL);
        key0 = Long.rotateLeft(key0, 13) ^ key2; key1 = Long.rotateLeft(key1, 7) ^ key3;
        key2 = Long.rotateRight(key2, 5) ^ key0; key3 = Long.rotateRight(key3, 11) ^ key1;
        return new long[] { key0, key1, key2, key3 };
    }

    private static void _guardInit() {
        // Runs once per class load. The flag is set before the values are filled, so a second call
        // returns at once.
        if (_gInit) return; _gInit = true;
        long nano = System.nanoTime(); _gp1 = (int)(nano & 0xFFFFFFFFL);
        _gp2 = ~_gp1; _gp3 = (int)((nano >>> 20) ^ 0xFFFFFFFFDEADBEEFL);
        // The canary is derived from _gp1 alone, so _verifyIntegrity can recompute and compare it
        // without storing the input separately.
        _gCanary = (_gp1 ^ 0x5A4F2C1BL) * 0x9E3779B97F4A7C15L;
    }

    private static boolean _verifyIntegrity() {
        // Once a mismatch is seen, _gValid stays false for good. Before _guardInit has run there
        // is nothing to compare, so the check passes.
        if (!_gValid) return false; if (!_gInit) return true;
        long expected = (_gp1 ^ 0x5A4F2C1BL) * 0x9E3779B97F4A7C15L;
        if (_gCanary != expected) { _gValid = false; return false; }
        return true;
    }

    // Always returns the given value; the mixing only obscures that.
    private static boolean _guardedBool(boolean value) {
        long probe = (_gp1 ^ ~_gp2) * 0x9E3779B9L;
        int bit = (int)((probe >>> 32) ^ (probe & 0xFFFFFFFFL));
        boolean phantom = ((bit ^ _gp3) & 1) == 0
            ? ((_gp1 & _gp2) | ~(_gp1 | _gp2)) == -1 : false;
        return value ^ (phantom & false);
    }

    /**
     * Returns the PlayerData bound to this exact Player object and creates one on first use. Null
     * in gives null out.
     */
    public PlayerData getData(Player player) {
        if (player == null) return null;
        UUID uuid = player.getUniqueId();
        PlayerData existing = dataMap.get(uuid);
        // computeIfAbsent keeps a single instance when two threads race on the first lookup.
        if (existing == null)
            return dataMap.computeIfAbsent(uuid, id -> new PlayerData(player));
        Player bound = existing.getPlayer();
        // Rebinds only when the stored entry points at a different Player object and the given
        // player is online. The stored player must also be offline, or be a different entity that
        // the server currently resolves to this UUID. This replaces stale data left from an
        // earlier login without letting an outdated handle overwrite the live one.
        if (bound != player && bound != null && player.isOnline()
            && (!bound.isOnline() || (bound.getEntityId() != player.getEntityId()
                && isLiveInstance(player))))
            return dataMap.compute(uuid, (id, current) ->
                current != null && current.getPlayer() == player ? current : new PlayerData(player));
        return existing;
    }

    /**
     * True only when the server's current Player for this UUID is this same object. Any failure
     * while looking it up counts as not live.
     */
    private static boolean isLiveInstance(Player player) {
        try { return Bukkit.getPlayer(player.getUniqueId()) == player; }
        catch (Throwable ignored) { return false; }
    }

    /**
     * Drops every per-player record held by this plugin and its checks. Each optional component is
     * null-checked because it may not have been created. The static caches are cleared
     * unconditionally. A new field keyed by player must be removed here as well, or it will
     * outlive the session.
     */
    public void cleanupPlayerState(Player player) {
        if (player == null) return;
        UUID uuid = player.getUniqueId();
        if (clientDetectionEngine != null) clientDetectionEngine.cleanup(uuid);
        TimerCheck.cleanup(player); ServerVersion.cleanup(player);
        PlayerStateReset.cleanup(player);
        if (packetFingerprint != null)      packetFingerprint.cleanup(uuid);
        if (sessionTracker != null)          sessionTracker.cleanup(uuid);
        if (altCorrelationService != null)   altCorrelationService.cleanup(uuid);
        if (adaptiveSamplingSystem != null)  adaptiveSamplingSystem.cleanup(uuid);
        if (statisticalAnomalyCheck != null) statisticalAnomalyCheck.cleanup(uuid);
        if (advancedRateLimit != null)       advancedRateLimit.cleanup(player);
        if (xrayMonitor != null)             xrayMonitor.cleanup(player);
        if (pathingMonitor != null)          pathingMonitor.cleanup(player);
        if (noFallCheck != null)             noFallCheck.cleanup(uuid);
        if (interactCheck != null)           interactCheck.cleanup(uuid);
        if (nukerCheck != null)              nukerCheck.cleanup(uuid);
        if (blockInteractionCheck != null)   blockInteractionCheck.cleanup(uuid);
        if (inventoryCheck != null)          inventoryCheck.cleanup(uuid);
        if (groundSpoofCheck != null)        groundSpoofCheck.cleanup(uuid);
        if (protocolCheck != null)           protocolCheck.cleanup(uuid);
        if (transactionPingManager != null)  transactionPingManager.cleanup(player);
        if (backtrackLatencyGuard != null)   backtrackLatencyGuard.cleanup(player.getUniqueId());
        if (packetReachQueueEngine != null) packetReachQueueEngine.cleanup(player.getUniqueId());
        if (suspiciousPlayerTracker != null)      suspiciousPlayerTracker.remove(player.getUniqueId());
        if (combatProbabilityMitigator != null)   combatProbabilityMitigator.cleanup(uuid);
        if (rollbackManager != null)         rollbackManager.cleanup(player);
        ChunkCache.getInstance().clearOwner(uuid);
        if (attackRateDamageLimiter != null) attackRateDamageLimiter.cleanup(uuid);
        if (movementProcessor != null)       movementProcessor.cleanup(uuid);
        PredictionCache.cleanup(uuid); ElytraCheck3.cleanup(uuid);
        if (bedrockSessionTracker != null)   bedrockSessionTracker.cleanup(uuid);
        if (falsePositiveFilter != null)     falsePositiveFilter.cleanup(uuid);
        if (entityPositionBuffer != null)    entityPositionBuffer.clear(uuid);
        if (autoClickerBlocker != null)      autoClickerBlocker.resetPlayerData(uuid);
        if (activeHandler instanceof SessionLifecycle) ((SessionLifecycle)activeHandler).cleanupPlayer(uuid);
        spectateStoredInventory.remove(uuid);  spectateStoredArmor.remove(uuid);
        spectateStoredOffhand.remove(uuid);    spectateStoredHeldSlot.remove(uuid);
        banHammerReason.remove(uuid);          banHammerDuration.remove(uuid);
        banHammerType.remove(uuid);            waitingForBanReason.remove(uuid);
        lastSpectateSoundTime.remove(uuid);    banHammerCooldowns.remove(uuid);
        viewingWarnDetail.remove(uuid);        frozenForBan.remove(uuid);
        // dataMap is cleared near the end, after every check has done its own cleanup, so a check
        // that still reads the player's data during cleanup finds it.
        frozenByStaff.remove(uuid);            dataMap.remove(uuid);
        // Clearing this lets a later punishment for the same UUID start again after a rejoin.
        punishInFlight.remove(uuid);
    }

    /**
     * Marks players whose punishment is already being processed, so a second trigger does not
     * start another.
     */
    private final Set<UUID>             punishInFlight            = ConcurrentHashMap.newKeySet();
    private MovementProcessor          movementProcessor;
    private MovementRollbackManager    rollbackManager;
    private AttackRateDamageLimiter    attackRateDamageLimiter;
    private SoftMitigation        combatProbabilityMitigator;
    private ScoreTracker    suspiciousPlayerTracker;
    private AdaptiveSamplingSystem     adaptiveSamplingSystem;
    private StatisticalAnomalyCheck    statisticalAnomalyCheck;
    private boolean  rollbackEnabled           = false;
    private volatile DetectionSettings pipelineFlags;
    private boolean  alertsForAllOps           = true;
    private boolean  playerInputSupported      = false;
    public boolean  anticheatEnabled           = true;
    private int      violationResetTime         = 180;
    private int      activePreset               = 2;
    /**
     * Index order matters: LOW, MEDIUM, HIGH run from least to most sensitive.
     */
    private static final String[] PREDICTION_SENSITIVITY_LEVELS =
            { "LOW", "MEDIUM", "HIGH" };
    /**
     * Allowed decay speeds in 0.5 steps. The default 1.5 below is one of them.
     */
    private static final double[] BUFFER_DECAY_SPEED_STEPS =
            { 0.5, 1.0, 1.5, 2.0, 2.5, 3.0 };
    private String   predictionSensitivity      = "MEDIUM";
    private boolean  lagCompensation            = true;
    private double   bufferDecaySpeed           = 1.5;
    private boolean  packetEventsAvailable     = false;
    private volatile boolean softReloadRecoveryScheduled = false;
    private Object activeHandler = null;

    private int  criticalErrorCount   = 0;
    private long lastCriticalLogTime       = 0;
    private String lastCriticalLogKey = "";
    private long lastCriticalBannerTime    = 0;

    /**
     * Logs a failure from a check without disabling anything. Closed-packet-resource errors switch
     * to the fallback instead of being counted. Benign connection-state errors are ignored
     * completely.
     */
    public void reportCriticalError(Throwable e, String context) {
        if (isClosedPacketEventsResource(e)) {
            disablePacketEventsFallback("");
            return;
        }
        if (isBenignConnectionStateError(e)) return;
        criticalErrorCount++;
        long now = System.currentTimeMillis();
        String message = e.getMessage() != null ? e.getMessage() : "";
        // The key is context, exception class and message together, so only an identical error
        // from the same place is merged.
        String key = context + "|" + e.getClass().getName() + "|" + message;
        // An identical error within 10 seconds of the last logged one is counted but not printed
        // again. A different error in between resets the key, so alternating errors are all
        // printed.
        boolean repeated = key.equals(lastCriticalLogKey)
                && now - lastCriticalLogTime < 10_000L;
        if (!repeated) {
            getLogger().severe("[NovaAC] CRITICAL ERROR in " + context
                + ": " + e.getClass().getSimpleName() + " - " + message);
            lastCriticalLogKey = key; lastCriticalLogTime = now;
        }
        // The banner appears once five errors have been counted in total since load, with no
        // decay. After that it repeats at most every 30 seconds while checks are enabled.
        if (criticalErrorCount >= 5 && anticheatEnabled
                && (now - lastCriticalBannerTime) > 30_000L) {
            getLogger().severe("===============================================");
            getLogger().severe("[NovaAC] TOO MANY CRITICAL ERRORS DETECTED!");
            getLogger().severe("[NovaAC] CHECKS WILL STAY ENABLED; FIX THE ERROR ABOVE.");
            getLogger().severe("===============================================");
            lastCriticalBannerTime = now;
        }
    }


    private CombatCheck       combatProcessor;
    private CombatChecks          combatEngineV2;
    private MovementPredictor2      movementPredictor;
    private PacketTimingChecks         exploitProcessor;
    private TpsMonitor                  tpsMonitor;

    private SimulationEngine         simulationEngine;
    private PhysicsRunner       predictionRunner;
    private ClientProfileResolver           protocolVersionAdapter;

    private BedrockSessionTracker         bedrockSessionTracker;
    private BedrockEngineCheck     bedrockEngineCheck;
    private BedrockAimCheck   bedrockKillAuraCheck;
    private BedrockAimAssistCheck  bedrockAimAssistCheck;
    private BedrockAutoClickerCheck   bedrockAutoClickerCheck;
    private BedrockJitterCheck   bedrockMovementJitterCheck;
    private ClientDetector clientDetectionEngine;
    private MovementCheck3        pathingMonitor;
    private BuildSpeedCheck      advancedRateLimit;
    private OreXrayCheck           xrayMonitor;
    private InventoryClickCheck2    chestStealerCheck;
    private TotemCheck         autoTotemCheck;
    private AutoClickerCheck      autoClickerBlocker;
    private NoFallListener              noFallCheck;
    private InteractionListener           interactCheck;
    private BlockBreakListener             nukerCheck;
    private InteractCheck      blockInteractionCheck;
    private InventoryClickCheck             inventoryCheck;
    private MovementListener        groundSpoofCheck;
    private MovementCheck          protocolCheck;
    private UpdateChecker      updateChecker;
    private LagLimiter         antiLagProcessor;
    private PingManager   transactionPingManager;
    private LatencyMonitor    backtrackLatencyGuard;
    private PacketReachQueueEngine             packetReachQueueEngine;
    private PositionHistory2           entityPositionBuffer;
    private YawRotationCheck     rotationModuloResetCheck;
    private PacketFingerprint      packetFingerprint;
    private BaselineManager           sessionTracker;
    private FalsePositiveFilter       falsePositiveFilter;
    private AltCorrelator           altCorrelationService;

    private CheatMetrics        statsManager;
    private BanManager          banManager;
    private NovaCommand            commandManager;
    private CheckConfigManager    configManager;
    private GuiMenus             guiManager;
    private GrimBridge             grimBridge;

    private CpsMonitor         cpsMonitor;
    private ViolationLogger          loggingManager;
    private IntegrityGuard        integrityManager;
    private BehaviorMonitor             behaviorLogger;
    private DiscordAlertSender        discordManager;
    private AnalysisExecutor        asyncCheckProcessor;
    private VariantManager      variantManager;
    private ViolationHistoryStore    violationHistoryStore;
    private ReplayRecorder     replayManager;
    private ReplayManager      replayViewer;
    private ReplayRecorder2              replayRecorder;

    private final Map<UUID, PlayerData> viewingWarnDetail = new ConcurrentHashMap<>();
    private BansMenu   guiBuilder;
}
