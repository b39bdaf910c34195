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
import anticheat.BedrockDetection;
import anticheat.BedrockAggregator;
import anticheat.ExemptionChecker;
import anticheat.InputMode;
import anticheat.ClientDetector2;
import anticheat.PacketEventsBridge;
import anticheat.PacketEventsHandler;
import anticheat.AsyncTasks;
import anticheat.GameModes;
import java.util.Locale;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import anticheat.BlockBreakCheck;
import anticheat.RotationCheck;
import anticheat.MacroListener;
import anticheat.TextInputListener;
import anticheat.AimScorer;
import anticheat.AttackSpeedCheck;
import anticheat.EatSpeedCheck;
import anticheat.SoupSpeedCheck;
import anticheat.ToolSwitchCheck;
import anticheat.EatSpeedCheck2;
import anticheat.DamageListener;
import anticheat.CrystalAuraListener;
import anticheat.SprintListener;
import anticheat.PvpToolListener;
import anticheat.CheckRegistry;
import anticheat.ConfigMigrator;
import anticheat.PlayerMovementCheck;
import anticheat.MoveListener;
import anticheat.CollisionHelper;
import anticheat.MovementCheck2;
import anticheat.VehicleMoveListener;
import anticheat.SupplementaryListener;
import anticheat.TimestampedLogListener;
import anticheat.BunnyHopCheck;
import anticheat.SneakListener;
import anticheat.PathCheck;
import anticheat.MovementListener2;
import anticheat.BedLeaveCheck;
import anticheat.MovementCheck4;
import anticheat.NoClipCheck;
import anticheat.InputListener;
import anticheat.BlockInteractCheck;
import anticheat.BlockBreakCheck2;
import anticheat.MaterialCodec;
import anticheat.AnchorListener;
import anticheat.DebugProbeListener;
import anticheat.BlockPlaceListener;
import anticheat.MovementCheck8;
import anticheat.BedPlacementListener;
import java.util.TimeZone;
import java.util.logging.Level;
import org.bukkit.command.PluginCommand;
import anticheat.CheckReport;
import anticheat.PotionCheck;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import anticheat.ConfidenceEstimator;
import anticheat.BrandCache;
import net.md_5.bungee.api.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerJoinEvent;
import anticheat.PunishmentGate;
import anticheat.WarnEntry;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerMoveEvent;
import anticheat.PlayerStates;
import anticheat.RiskEngine;
import anticheat.WorldComparison;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.Vector;
import org.bukkit.inventory.Inventory;
import org.bukkit.block.BlockFace;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import java.util.Objects;
import org.bukkit.event.inventory.DragType;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import anticheat.AdvancedBanBridge;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Plugin entry point. It also acts as a Bukkit event listener and a plugin-message receiver.
 * onEnable builds every component, then registers listeners, then reads config and starts
 * schedulers. Later steps depend on fields set by earlier ones, so reorder with care.
 * <p>Plugin entry point; sendAlert takes a check failure through filtering, confidence gating,
 * lagback and staff notification, then finishes logging and punishment on the cheater's entity
 * scheduler.
 * <p>Plugin entry point and a single click listener that routes every menu by matching words in the
 * plain, upper-cased inventory title, then by slot number or clicked item type.
 */
@SuppressWarnings({"unused", "deprecation"})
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

	// Snapshot of an offline player's state; every field may be null or unset, so readers check
	// before use.
	public static class OfflineProfile {
        public ItemStack[] inventory;
        public ItemStack[] armor;
        public ItemStack[] enderChest;
        public java.util.Collection<PotionEffect> effects;
        public long playtimeTicks;
        public double health;
        public int food;
        public GameMode gamemode;
        public World world;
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
        anticheat.StreakEnforcer.clear(uuid); anticheat.VectorPredictor.cleanup(uuid);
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
        if (statsManager != null) statsManager.addError();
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
    private static final long SOFT_RELOAD_TOUCH_MILLIS = 10_000L;
    private static final long SOFT_RELOAD_IDLE_RESUME_MILLIS = 1_500L;
    private static final long SOFT_RELOAD_CONTEXT_STALE_MILLIS = 5_000L;
    private static final long SOFT_RELOAD_CONTEXT_STALE_FOR_REACTIVATION = 20_000L;

    public void disablePacketEventsFallback(String reason) {
        // Runs once: a second call with nothing active returns without logging.
        if (!packetEventsAvailable && activeHandler == null) return;
        packetEventsAvailable = false;
        // The handler reference is cleared before stop() runs, so a stop() that throws or
        // re-enters cannot leave a half-stopped handler marked active.
        Object handler = activeHandler;
        activeHandler = null;
        if (handler instanceof SessionLifecycle pipeline) {
            try { pipeline.stop(); } catch (Throwable ignored) {}
        }
        if (reason != null && !reason.isBlank()) {
            getLogger().fine("[NovaAC] PacketEvents pipeline disabled, using Bukkit fallback mode. Reason: " + reason);
        }
    }

    // Errors caused by a connection changing state or closing, walked through the cause chain.
    private static boolean isBenignConnectionStateError(Throwable e) {
        for (Throwable current = e; current != null; current = current.getCause()) {
            String message = current.getMessage();
            if (message != null) {
                String lower = message.toLowerCase(Locale.ROOT);
                if (lower.contains("can't get common connection state")
                        || lower.contains("login != configuration")
                        || lower.contains("configuration != play")
                        || lower.contains("connection state") && lower.contains("!=")
                        || lower.contains("connection closed")
                        || lower.contains("connection reset")
                        || lower.contains("not open")
                        || lower.contains("channel not registered")
                        || lower.contains("decoderexception")
                        || lower.contains("encoderexception")) return true;
            }
        }
        return false;
    }

    /**
     * Matches errors raised after a plugin jar's file system has been closed, searched through the
     * whole cause chain.
     */
    private boolean isClosedPacketEventsResource(Throwable e) {
        for (Throwable current = e; current != null; current = current.getCause()) {
            String message = current.getMessage();
            if (message != null) {
                String lower = message.toLowerCase(Locale.ROOT);
                if (lower.contains("zip file closed")
                        || lower.contains("zipfilesystem closed")
                        || lower.contains("jar file closed")) return true;
            }
        }
        return false;
    }

    private void startSelfCheckTask() {
        AsyncTasks.runTimer(this, () -> {
            if (!anticheatEnabled) return;
            try {
                if (movementProcessor == null || combatProcessor == null) {
                    reportCriticalError(new NullPointerException("Processors are null"),
                            "SelfCheck");
                }
                // A handler should exist whenever PacketEvents is marked available; a mismatch is
                // reported instead of repaired.
                if (activeHandler == null && packetEventsAvailable) {
                    reportCriticalError(new IllegalStateException("Packet handler missing"),
                            "SelfCheck");
                }
                // The integrity failure only notifies operators; checks keep running. The message
                // is sent on each player's own scheduler.
                if (!_verifyIntegrity()) {
                    for (Player _p : Bukkit.getOnlinePlayers()) {
                        if (_p != null && _p.isOnline()) {
                            AsyncTasks.runForEntity(this, _p, () -> {
                                if (_p.isOp()) {
                                    _p.sendMessage(getGradientPrefix()
                                            + " \u00a78\u00bb \u00a7cAnti-Tamper: integrity check failed, checks are still enabled.");
                                }
                            });
                        }
                    }
                }
            } catch (Throwable e) {
                reportCriticalError(e, "SelfCheckTask");
            }
        }, 1200L, 1200L);
    }

    private void startExemptionCleanupTask() {
        AsyncTasks.runTimer(this, () -> {
            try {
                ExemptionChecker.cleanupExpired();
                long now = System.currentTimeMillis();
                for (Player p : Bukkit.getOnlinePlayers()) {
                    // Players without stored data are skipped here and checked again inside the
                    // entity task, since the player may quit in between.
                    if (p == null || !p.isOnline() || dataMap.get(p.getUniqueId()) == null) continue;
                    // now is read once per sweep so every player in a pass uses the same reference
                    // time.
                    AsyncTasks.runForEntity(this, p, () -> processExemptionCleanup(p, now));
                }
            } catch (Throwable e) {
                reportCriticalError(e, "ExemptionCleanupTask");
            }
        }, 200L, 200L);
    }

    private void processExemptionCleanup(Player p, long now) {
        if (!p.isOnline()) return;
        PlayerData data = dataMap.get(p.getUniqueId());
        if (data == null) return;

        // A zero timestamp means no packet was seen yet. Long.MAX_VALUE then makes every "recent"
        // test fail and every "stale" test pass.
        long moveAge = data.getLastMovePacketTime() > 0L ? now - data.getLastMovePacketTime() : Long.MAX_VALUE;
        long attackAge = data.getLastAttackTime() > 0L ? now - data.getLastAttackTime() : Long.MAX_VALUE;
        long ctxAge = data.millisSinceLastTickContext();
        // Either kind of recent input counts as activity, so the smaller age is used.
        long activityAge = Math.min(moveAge, attackAge);

        // Chunks near a player idle for more than 10 s are touched so they stay cached until
        // movement resumes.
        if (moveAge > SOFT_RELOAD_TOUCH_MILLIS) {
            try { ChunkCache.getInstance().touchNearbyChunks(p, 3); } catch (Throwable ignored) {}
        }

        // A fresh move packet under 250 ms old with a tick context over 5 s old means packets are
        // flowing but the simulation stopped following them. The context is rebuilt from the live
        // location, unless a teleport exemption is pending.
        if (moveAge < 250L
                && ctxAge > SOFT_RELOAD_CONTEXT_STALE_MILLIS
                && !data.isTeleportExempt()) {
            data.reinitializeMovementContext();
            data.resumeFromIdleActivity();
            Location loc = p.getLocation();
            if (loc != null) {
                data.predicted().captureClient(loc.getX(), loc.getY(), loc.getZ(),
                        loc.getYaw(), loc.getPitch(), p.isOnGround());
                data.lastClient().captureClient(loc.getX(), loc.getY(), loc.getZ(),
                        loc.getYaw(), loc.getPitch(), p.isOnGround());
                data.setSimValid(true);
                data.setLastMovePacketTime(now);
            }
        }

        // Reactivation needs recent activity plus a tick context older than 20 s. A player who
        // only moves needs 25 s (20 s + 5 s) and movement in the last 800 ms.
        boolean resumedActivity = activityAge < SOFT_RELOAD_IDLE_RESUME_MILLIS
                && ctxAge > SOFT_RELOAD_CONTEXT_STALE_FOR_REACTIVATION;
        boolean longMoveResume = moveAge < 800L
                && ctxAge > SOFT_RELOAD_CONTEXT_STALE_FOR_REACTIVATION + 5000L;
        if (!resumedActivity && !longMoveResume) return;
        // Checked after the age tests, so a teleport in progress skips the resync and keeps its
        // own position handling.
        if (data.isTeleportExempt()) return;

        try {
            data.updateWorldCache();
            ChunkCache.getInstance().snapshotRadius(p, 3);
        } catch (Throwable ignored) {}

        data.resumeFromIdleActivity();
        Location loc = p.getLocation();
        if (loc != null) {
            data.predicted().captureClient(loc.getX(), loc.getY(), loc.getZ(),
                    loc.getYaw(), loc.getPitch(), p.isOnGround());
            data.lastClient().captureClient(loc.getX(), loc.getY(), loc.getZ(),
                    loc.getYaw(), loc.getPitch(), p.isOnGround());
            // Velocity is zeroed so the first simulated tick after resuming carries no stale
            // momentum.
            data.setSimVelocity(0.0, 0.0, 0.0);
            data.setSimValid(true);
            data.setLastMovePacketTime(now);
        }
    }

    private void startBedrockInputModeTask() {
        AsyncTasks.runTimer(this, () -> {
            try {
                if (!anticheatEnabled) return;
                for (Player p : Bukkit.getOnlinePlayers()) {
                    PlayerData data = getData(p);
                    if (data != null && data.isBedrockPlayer()) {
                        AsyncTasks.runForEntity(this, p, () -> processBedrockInputMode(p, data));
                    }
                }
            } catch (Throwable e) {
                reportCriticalError(e, "BedrockInputModeTask");
            }
        }, 60L, 80L);
    }

    private void processBedrockInputMode(Player p, PlayerData data) {
        InputMode detected = ClientDetector2.detect(p);
        // UNKNOWN and null are ignored, so a previously detected mode is kept rather than erased.
        if (detected != null && detected != InputMode.UNKNOWN) {
            data.setBedrockInputMode(detected);
        }
    }

    private void startBedrockJitterTask() {
        AsyncTasks.runTimer(this, () -> {
            try {
                if (!anticheatEnabled) return;
                if (bedrockSessionTracker == null) return;
                // Cheap early exit: no per-player scheduling while no Bedrock player has data.
                if (!hasBedrockPlayerData()) return;
                for (Player p : Bukkit.getOnlinePlayers()) {
                    PlayerData data = getData(p);
                    if (data != null && data.isBedrockPlayer()) {
                        AsyncTasks.runForEntity(this, p, () -> processBedrockJitter(p, data));
                    }
                }
            } catch (Throwable e) {
                reportCriticalError(e, "BedrockJitterTask");
            }
        }, 20L, 5L);
    }

    private boolean hasBedrockPlayerData() {
        for (PlayerData candidate : dataMap.values()) {
            if (candidate.isBedrockPlayer()) return true;
        }
        return false;
    }

    private void processBedrockJitter(Player p, PlayerData data) {
        BedrockSessionTracker.CombatSession session = bedrockSessionTracker.get(p);
        if (session == null) return;
        double jitter = session.getMoveJitter();
        // Only finite, non-negative jitter from a real move within the last 500 ms is recorded.
        // NaN and stale sessions would skew the average.
        if (Double.isFinite(jitter) && jitter >= 0.0
                && System.currentTimeMillis() - session.getLastRealMoveTime() <= 500L) {
            data.recordMoveJitter(jitter);
        }
    }

    private void startBedrockChecksTask() {
        AsyncTasks.runTimer(this, () -> {
            try {
                if (!anticheatEnabled) return;
                if (!hasBedrockPlayerData()) return;
                // Enablement is read once per sweep and passed into every player task, so a config
                // change takes effect on the next sweep.
                boolean killAuraEnabled = isCheckEnabled("bedrock", "killaura") && bedrockKillAuraCheck != null;
                boolean aimAssistEnabled = isCheckEnabled("bedrock", "aimassist") && bedrockAimAssistCheck != null;
                boolean autoClickerEnabled = isCheckEnabled("bedrock", "autoclicker") && bedrockAutoClickerCheck != null;
                boolean jitterEnabled = isCheckEnabled("bedrock", "jitter") && bedrockMovementJitterCheck != null;
                if (!killAuraEnabled && !aimAssistEnabled && !autoClickerEnabled && !jitterEnabled) return;
                for (Player p : Bukkit.getOnlinePlayers()) {
                    PlayerData data = getData(p);
                    // Creative and spectator players are skipped because their movement and combat
                    // differ from survival.
                    if (data != null && data.isBedrockPlayer() && !GameModes.isCreativeOrSpectator(p)) {
                        AsyncTasks.runForEntity(this, p, () -> processBedrockChecks(p, data, killAuraEnabled, aimAssistEnabled, autoClickerEnabled, jitterEnabled));
                    }
                }
            } catch (Throwable e) {
                reportCriticalError(e, "BedrockChecksTask");
            }
        }, 40L, 5L);
    }

    private void processBedrockChecks(Player p, PlayerData data, boolean killAuraEnabled, boolean aimAssistEnabled, boolean autoClickerEnabled, boolean jitterEnabled) {
        // Checked inside the entity task, so a TPS pause that starts after scheduling still
        // suppresses this run.
        if (isTpsPauseActive()) return;
        if (killAuraEnabled) bedrockKillAuraCheck.handleCheck(p, data, null);
        if (aimAssistEnabled) bedrockAimAssistCheck.handleCheck(p, data, null);
        if (autoClickerEnabled) bedrockAutoClickerCheck.handleCheck(p, data, null);
        if (jitterEnabled) bedrockMovementJitterCheck.handleCheck(p, data, null);
        // Aggregation runs even when every check was skipped for this player, as long as the sweep
        // got this far.
        BedrockAggregator.bedrockAggregate(data);
    }

    private void checkDependencies() {
        boolean initialized = PacketEventsBridge.init(this);
        if (initialized) {
            packetEventsAvailable = true;
            initializePacketEvents();
            // init can succeed while handler registration fails, so the handler is checked again
            // after initializePacketEvents. Both flags are rolled back and retries are scheduled.
            if (!isUsingPacketEvents()) {
                packetEventsAvailable = false;
                anticheatEnabled = false;
                getLogger().severe("[NovaAC] PacketEvents hooks failed to register. Checks disabled.");
                getLogger().severe("[NovaAC] Download: https://modrinth.com/plugin/packetevents");
                warnOpsPacketEventsMissing();
                schedulePacketEventsRetry();
                return;
            }
            // "anticheat.enabled" wins; the older top-level "enabled" key is the fallback, and
            // true is the default when both are absent.
            anticheatEnabled = getConfig().getBoolean("anticheat.enabled",
                    getConfig().getBoolean("enabled", true));
            getLogger().fine("[NovaAC] External PacketEvents bound successfully.");
            // Players who joined before the bind get no pipeline until they are re-injected.
            PacketEventsBridge.reinjectOnlinePlayers(this);
            scheduleSoftReloadRecovery();
        } else {
            packetEventsAvailable = false;
            anticheatEnabled = false;
            getLogger().severe("[NovaAC] PacketEvents is required. Checks disabled.");
            getLogger().severe("[NovaAC] Download: https://modrinth.com/plugin/packetevents");
            warnOpsPacketEventsMissing();
            schedulePacketEventsRetry();
        }
    }

    private void warnOpsPacketEventsMissing() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.isOp() && !player.hasPermission("novaac.admin")) continue;
            notifyPacketEventsMissing(player);
        }
    }

    private void schedulePacketEventsRetry() {
        try {
            // Three tries at 20, 60 and 100 ticks; the labels assume 20 ticks per second. Each try
            // returns at once if an earlier one has already bound.
            AsyncTasks.runLater(this, () -> tryBindPacketEvents("retry-1s"), 20L);
            AsyncTasks.runLater(this, () -> tryBindPacketEvents("retry-3s"), 60L);
            AsyncTasks.runLater(this, () -> tryBindPacketEvents("retry-5s"), 100L);
        } catch (Throwable t) {
            getLogger().warning("[NovaAC] Failed to schedule PacketEvents retry: " + t.getMessage());
        }
    }

    private void tryBindPacketEvents(String reason) {
        // Already bound, so a retry does nothing, even though several are queued.
        if (isUsingPacketEvents()) return;
        try {
            boolean ok = PacketEventsBridge.init(this);
            if (!ok) {
                packetEventsAvailable = false;
                anticheatEnabled = false;
                getLogger().warning("[NovaAC] PacketEvents still unavailable (" + reason + ").");
                return;
            }
            packetEventsAvailable = true;
            initializePacketEvents();
            if (!isUsingPacketEvents()) {
                packetEventsAvailable = false;
                anticheatEnabled = false;
                getLogger().warning("[NovaAC] PacketEvents API ok but handler failed (" + reason + ").");
                return;
            }
            anticheatEnabled = getConfig().getBoolean("anticheat.enabled",
                    getConfig().getBoolean("enabled", true));
            getLogger().fine("[NovaAC] External PacketEvents bound successfully (" + reason + ").");
            PacketEventsBridge.reinjectOnlinePlayers(this);
            scheduleSoftReloadRecovery();
        } catch (Throwable t) {
            getLogger().warning("[NovaAC] PacketEvents bind retry failed (" + reason + "): " + t.getMessage());
        }
    }

    private void scheduleHotReloadHealthCheck() {
        try {
            // Three spaced re-arm passes let a reload that finishes late still be caught; each
            // pass can be repeated without harm.
            AsyncTasks.runLater(this, () -> rearmAfterReload("hot-reload-40"), 40L);
            AsyncTasks.runLater(this, () -> rearmAfterReload("hot-reload-80"), 80L);
            AsyncTasks.runLater(this, () -> rearmAfterReload("hot-reload-120"), 120L);
        } catch (Throwable t) {
            getLogger().warning("[NovaAC] Failed to schedule hot-reload health check: " + t.getMessage());
        }
    }

    private void rearmAfterReload(String reason) {
        try {
            if (!isUsingPacketEvents()) {
                getLogger().warning("[NovaAC] " + reason + ": PacketEvents not bound, retrying...");
                tryBindPacketEvents(reason);
            }
            // An existing handler is re-run in place. A new one is built only when there is none
            // and the bridge reports ready.
            if (activeHandler instanceof PacketEventsHandler packetHandler) {
                try { packetHandler.run(); } catch (Throwable ignored) {}
            } else if (PacketEventsBridge.isReady()) {
                packetEventsAvailable = true;
                initializePacketEvents();
            }
            if (isUsingPacketEvents()) {
                boolean cfgOn = getConfig().getBoolean("anticheat.enabled",
                        getConfig().getBoolean("enabled", true));
                anticheatEnabled = cfgOn;
                // If PacketEvents is bound but the config says disabled, this forces checks on and
                // writes the enabled flag back to the config file.
                if (!anticheatEnabled) {
                    anticheatEnabled = true;
                    getConfig().set("anticheat.enabled", true);
                    saveConfig();
                }
                PacketEventsBridge.reinjectOnlinePlayers(this);
            } else {
                // Only the availability flag is cleared here. anticheatEnabled stays as it was
                // when binding failed.
                packetEventsAvailable = false;
                getLogger().warning("[NovaAC] " + reason + ": PE still unavailable, AC stays off until PE binds.");
            }
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p == null || !p.isOnline()) continue;
                AsyncTasks.runForEntity(this, p, () -> processHotReloadHealthPlayer(p));
            }
            getLogger().fine("[NovaAC] " + reason + " completed (PE=" + isUsingPacketEvents() + ", AC=" + anticheatEnabled + ").");
        } catch (Throwable t) {
            getLogger().warning("[NovaAC] " + reason + " error: " + t.getMessage());
        }
    }

    private void processHotReloadHealthPlayer(Player p) {
        if (!p.isOnline()) return;
        PlayerData data = getData(p);
        if (data == null) return;
        data.setBlockPredictedOffsets(false);
        // Exemption 0 clears any teleport grace, so checks start again right away after a hot
        // reload.
        data.setTeleportExemption(0);
        // Caps warmup at 1 without raising it, so a player already past warmup stays there.
        data.setBuffer("SimWarmup", Math.min(data.getBuffer("SimWarmup"), 1.0D));
        data.setSimValid(true);
        try { data.checks(); } catch (Throwable ignored) {}
        try { ChunkCache.getInstance().snapshotRadius(p, 4); } catch (Throwable ignored) {}
        data.updateWorldCache();
        try {
            Location loc = p.getLocation();
            if (loc != null) {
                data.syncPredictedSetback(loc.getX(), loc.getY(), loc.getZ(),
                        loc.getYaw(), loc.getPitch());
                data.predicted().captureClient(loc.getX(), loc.getY(), loc.getZ(),
                        loc.getYaw(), loc.getPitch(), p.isOnGround());
                data.lastClient().captureClient(loc.getX(), loc.getY(), loc.getZ(),
                        loc.getYaw(), loc.getPitch(), p.isOnGround());
            }
        } catch (Throwable ignored) {}
    }

    private void scheduleSoftReloadRecovery() {
        // Guards against stacking recovery passes when both the initial bind and a later retry
        // succeed.
        if (softReloadRecoveryScheduled) return;
        softReloadRecoveryScheduled = true;
        try {
            AsyncTasks.runLater(this, () -> {
                try {
                    // The flag is cleared at the start of the run, not at scheduling time, so a
                    // second bind in the 10-tick window is ignored and one after it can schedule a
                    // new recovery.
                    softReloadRecoveryScheduled = false;
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        if (p == null || !p.isOnline()) continue;
                        // Dropping the stored data before scheduling the per-player pass makes
                        // getData rebuild it fresh, so the recovery pass starts from new state
                        // instead of state left over from before the reload.
                        dataMap.remove(p.getUniqueId());
                        AsyncTasks.runForEntity(this, p, () -> processSoftReloadRecoveryPlayer(p));
                    }
                } catch (Throwable t1) {
                    getLogger().warning("[NovaAC] Soft-reload recovery error: "
                            + t1.getMessage());
                }
            }, 10L);

            AsyncTasks.runLater(this, () -> {
                try {
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        if (p == null || !p.isOnline()) continue;
                        AsyncTasks.runForEntity(this, p, () -> processSoftReloadSecondPass(p));
                    }
                } catch (Throwable t1) {
                    getLogger().warning("[NovaAC] Soft-reload second-pass error: "
                            + t1.getMessage());
                }
            }, 40L);
        } catch (Throwable t) {
            getLogger().warning("[NovaAC] Failed to schedule soft-reload recovery: "
                    + t.getMessage());
        }
    }

    private void processSoftReloadRecoveryPlayer(Player p) {
        if (!p.isOnline()) return;
        PlayerData data = getData(p);
        if (data != null) {
            data.resetSimulationState();
            data.setBlockPredictedOffsets(false);
            // Warmup of 3 and uncertainty of 0.25 give a loose start after reload. The second pass
            // lowers warmup to at most 2.
            data.setBuffer("SimWarmup", 3.0D);
            data.setBuffer("Simulation", 0.0D);
            data.setBuffer("SimRejectStreak", 0.0D);
            data.setBuffer("SimUncertainty", 0.25D);
            data.setBuffer("Spider", 0.0D);
            data.setBuffer("FastClimb", 0.0D);
            data.resetConsecutiveDeviations();
            data.resetMovementEWMA();
            // A grace of 2 absorbs the setback sync and the first position packets after reload.
            data.setTeleportExemption(2);
            data.skipJoinGrace();

            // A 6-chunk radius here, 4 in the second pass and in hot-reload health, 3 for idle
            // resume.
            try { ChunkCache.getInstance().snapshotRadius(p, 6); } catch (Throwable ignored) {}
            data.updateWorldCache();

            try {
                Location loc = p.getLocation();
                if (loc != null) {
                    data.syncPredictedSetback(loc.getX(), loc.getY(), loc.getZ(),
                            loc.getYaw(), loc.getPitch());
                    data.predicted().captureClient(loc.getX(), loc.getY(), loc.getZ(),
                            loc.getYaw(), loc.getPitch(), p.isOnGround());
                    data.lastClient().captureClient(loc.getX(), loc.getY(), loc.getZ(),
                            loc.getYaw(), loc.getPitch(), p.isOnGround());
                    data.setSimVelocity(0.0D, 0.0D, 0.0D);
                }
            } catch (Throwable ignored) {}

            data.setSimValid(true);
            // The Bedrock flag is detected again because the data object was just rebuilt.
            boolean isBedrock = BedrockDetection.isBedrockPlayer(p, data);
            data.setBedrockPlayer(isBedrock);

            if (transactionPingManager != null) {
                // Called for its side effect of creating the ping clock for this player.
                try { transactionPingManager.clockOf(p.getUniqueId()); } catch (Throwable ignored) {}
            }

            try { data.checks(); } catch (Throwable ignored) {}
        }

        // Staff preferences load even when no player data exists.
        if ((p.isOp() || p.hasPermission("novaac.alerts")) && guiManager != null) {
            guiManager.loadStaffPrefs(p);
        }
    }

    private void processSoftReloadSecondPass(Player p) {
        if (!p.isOnline()) return;
        PlayerData data = getData(p);
        if (data == null) return;
        data.updateWorldCache();
        try { ChunkCache.getInstance().snapshotRadius(p, 4); } catch (Throwable ignored) {}
        try {
            Location loc = p.getLocation();
            if (loc != null) {
                data.syncPredictedSetback(loc.getX(), loc.getY(), loc.getZ(),
                        loc.getYaw(), loc.getPitch());
                data.predicted().captureClient(loc.getX(), loc.getY(), loc.getZ(),
                        loc.getYaw(), loc.getPitch(), p.isOnGround());
                data.lastClient().captureClient(loc.getX(), loc.getY(), loc.getZ(),
                        loc.getYaw(), loc.getPitch(), p.isOnGround());
            }
        } catch (Throwable ignored) {}
        data.setBlockPredictedOffsets(false);
        data.setBuffer("SimWarmup", Math.min(data.getBuffer("SimWarmup"), 2.0D));
        data.setSimValid(true);
        try { data.checks(); } catch (Throwable ignored) {}
    }

    /**
     * Name matching ignores case, and a plugin that is installed but disabled counts as absent.
     */
    private boolean isPluginEnabledIgnoreCase(String pluginName) {
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (plugin.getName().equalsIgnoreCase(pluginName) && plugin.isEnabled()) {
                return true;
            }
        }
        return false;
    }
    /**
     * Notify player that PacketEvents is missing
     */
    public void notifyPacketEventsMissing(Player player) {
        // Offline or null players are skipped, so messages are never queued for someone who has
        // left.
        if (player == null || !player.isOnline()) return;
        
        String separator = "§8§m===============";
        player.sendMessage("");
        player.sendMessage(separator);
        player.sendMessage(getGradientPrefix() + " §8» §cPacketEvents is REQUIRED. NovaAC is disabled.");
        player.sendMessage(getGradientPrefix() + " §8» §eInstall PacketEvents and restart or reload.");

        // Clickable link
        net.md_5.bungee.api.chat.TextComponent link = new net.md_5.bungee.api.chat.TextComponent(
                getGradientPrefix() + " §8» §fDownload: "
        );
        net.md_5.bungee.api.chat.TextComponent click =
                new net.md_5.bungee.api.chat.TextComponent("§b§nhttps://modrinth.com/plugin/packetevents");
        click.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(
                net.md_5.bungee.api.chat.ClickEvent.Action.OPEN_URL,
                "https://modrinth.com/plugin/packetevents"
        ));
        click.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(
                net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                new net.md_5.bungee.api.chat.hover.content.Text("§eOpen PacketEvents on Modrinth")
        ));

        // The link goes in as a child component, so only the URL part is clickable and the prefix
        // text is not.
        link.addExtra(click);
        player.spigot().sendMessage(link);
        player.sendMessage(separator);
        player.sendMessage("");

        // Sound
        playNotificationSound(player);
    }

    /**
     * Play notification sound using config settings
     */
    public void playNotificationSound(Player player) {
        try {
            // An unknown or null sound name makes Sound.valueOf throw, and the catch below turns
            // that into silence. Volume and pitch are not range-checked.
            String soundName = getConfig().getString("notifications.sound", "BLOCK_NOTE_BLOCK_PLING");
            float volume = (float) getConfig().getDouble("notifications.volume", 0.8f);
            float pitch = (float) getConfig().getDouble("notifications.pitch", 1.2f);

            // Try to get the sound
            org.bukkit.Sound sound = org.bukkit.Sound.valueOf(soundName.toUpperCase(java.util.Locale.ROOT));
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException | NullPointerException e) {
            // Invalid or missing sound name: play nothing
        }
    }

    /**
     * Initializes PacketEvents if available.
     */
    private void initializePacketEvents() {
        try {
            // Stop previous handler if exists
            Object prevHandler = activeHandler;
            // The old handler is stopped before the new one is made, so two handlers are never
            // registered at once. A failure while stopping is ignored.
            if (prevHandler instanceof PacketEventsHandler) {
                try { ((PacketEventsHandler) prevHandler).stop(); } catch (Throwable ignored) {}
            }
            // Register new handler
            activeHandler = new PacketEventsHandler(this);
            ((Runnable) activeHandler).run();
        } catch (Throwable t) {
            // Any failure while building or starting the handler marks PacketEvents as
            // unavailable. activeHandler may still point at the new, failed instance.
            getLogger().severe("Failed to initialize PacketEvents hooks: " + t.getMessage());
            packetEventsAvailable = false;
        }
    }

    /** Re-reads all runtime-relevant config values from getConfig(). */
    private void refreshRuntimeConfigState() {
        rollbackEnabled   = getConfig().getBoolean("rollback.enabled", false);
        pipelineFlags     = DetectionSettings.from(getConfig());
        PlayerData.setCachedBranchLimit(getConfig().getInt("movement-simulation.branch-limit", 48));
        alertsForAllOps   = getConfig().getBoolean("alerts.all_ops", true);
        // The default here is 600, which replaces the field's starting value of 180 on every
        // refresh.
        violationResetTime = punishmentInt("reset_time", 600);
        // The preset is clamped to the range 0..3, and the current value is the default when the
        // key is missing. setActivePreset does not clamp.
        activePreset      = Math.max(0, Math.min(3, getConfig().getInt("preset.active", activePreset)));
        // Upper-casing keeps the value comparable with PREDICTION_SENSITIVITY_LEVELS. Other values
        // are stored as they are and are not checked.
        predictionSensitivity = getConfig().getString("movement.advanced.prediction-sensitivity",
                predictionSensitivity).toUpperCase(java.util.Locale.ROOT);
        lagCompensation   = getConfig().getBoolean("movement.advanced.lag-compensation", lagCompensation);
        bufferDecaySpeed  = getConfig().getDouble("movement.advanced.buffer-decay-speed", bufferDecaySpeed);
        FalsePositiveFilter.setDebugEnabled(getConfig().getBoolean("debug.false_positive_filter", false));
        if (configManager != null) configManager.invalidateCheckCache();
        if (antiLagProcessor != null) antiLagProcessor.reload();
        if (autoClickerBlocker != null) autoClickerBlocker.reload();
        // Buffer decay is loaded from the "checks" config, so it is skipped when configManager is
        // absent.
        if (configManager != null) PlayerData.loadBufferDecayConfig(configManager.getConfig("checks"));
    }

    // ── Advanced movement detection getters/cyclers ──────────────────────────

    public String getPredictionSensitivity() { return predictionSensitivity; }

    /**
     * Steps LOW, MEDIUM, HIGH and back to LOW, saving each step to the config file.
     */
    public String cyclePredictionSensitivity() {
        // An unknown value gives index -1, which wraps to 0, so the cycle restarts at "LOW".
        int idx = java.util.Arrays.asList(PREDICTION_SENSITIVITY_LEVELS).indexOf(predictionSensitivity);
        idx = (idx + 1) % PREDICTION_SENSITIVITY_LEVELS.length;
        predictionSensitivity = PREDICTION_SENSITIVITY_LEVELS[idx];
        getConfig().set("movement.advanced.prediction-sensitivity", predictionSensitivity);
        saveConfig();
        return predictionSensitivity;
    }

    public boolean isLagCompensation() { return lagCompensation; }

    public boolean toggleLagCompensation() {
        lagCompensation = !lagCompensation;
        getConfig().set("movement.advanced.lag-compensation", lagCompensation);
        saveConfig();
        return lagCompensation;
    }

    public double getBufferDecaySpeed() { return bufferDecaySpeed; }

    /**
     * Steps through the fixed decay speeds in either direction, wrapping at both ends, and saves
     * the result.
     */
    public double cycleBufferDecaySpeed(boolean reverse) {
        int idx = 0;
        for (int i = 0; i < BUFFER_DECAY_SPEED_STEPS.length; i++) {
            // The speed is matched with a 0.001 tolerance because it is a double read from config.
            // A value that is not in the table is treated as index 0.
            if (Math.abs(BUFFER_DECAY_SPEED_STEPS[i] - bufferDecaySpeed) < 0.001) { idx = i; break; }
        }
        // Adding the length before the modulo stops a reverse step from index 0 going negative.
        // For example, with 6 steps, (0 - 1 + 6) % 6 = 5, which is 3.0.
        idx = reverse ? (idx - 1 + BUFFER_DECAY_SPEED_STEPS.length) % BUFFER_DECAY_SPEED_STEPS.length
                : (idx + 1) % BUFFER_DECAY_SPEED_STEPS.length;
        bufferDecaySpeed = BUFFER_DECAY_SPEED_STEPS[idx];
        getConfig().set("movement.advanced.buffer-decay-speed", bufferDecaySpeed);
        saveConfig();
        return bufferDecaySpeed;
    }

    // Soft reload without a full restart
    public void softReload() {
        try {
            // Safely detach existing ingress handler
            Object prev = activeHandler;
            // The handler reference is cleared and the flag dropped before stopping, so
            // isUsingPacketEvents() reports false for the whole swap.
            activeHandler = null; // prevent hooks from using it while swapping
            packetEventsAvailable = false;
            if (prev != null) {
                try {
                    // Only a handler that is a SessionLifecycle is stopped here. A failure while
                    // stopping is swallowed so the reload still goes on.
                    if (prev instanceof anticheat.SessionLifecycle pipeline) {
                        pipeline.stop();
                    }
                } catch (Throwable ignored) {
                    // Ignore failures while stopping the old handler
                }
            }

            // Reload config and configs
            reloadConfig();
            // Migration, the registry audit and the refresh of runtime state only run when
            // configManager exists. Without it, the cached runtime fields keep their old values
            // after reloadConfig().
            if (configManager != null) {
                configManager.reloadAllConfigs();
                // Re-run migration so newly added keys / seeded checks appear immediately
                // without requiring a full server restart.
                anticheat.ConfigMigrator.MigrationResult r =
                        new anticheat.ConfigMigrator(this, configManager).migrate();
                if (r.hadChanges()) {
                    getLogger().info("[NovaAC] Soft-reload config migration: +"
                            + r.keysAdded() + " keys, " + r.checksSeeded() + " checks seeded.");
                }
                anticheat.CheckRegistry.audit(this);
                // This runs after migration so the runtime values are read from the migrated
                // config.
                refreshRuntimeConfigState();
            }

            // Refresh block collision data
            anticheat.CollisionHelper.configure(this);

            // Reset simulation engine cache so config changes take effect
            if (simulationEngine != null) simulationEngine.reloadConfigCache();
            anticheat.StreakEnforcer.configure(this);
            if (discordManager != null) discordManager.reload();

            // Re-detect PacketEvents presence and re-initialize handler
            boolean peAvailable = anticheat.PacketEventsBridge.init(this);
            if (peAvailable) {
                packetEventsAvailable = true;
                initializePacketEvents();

                // initializePacketEvents() can clear packetEventsAvailable on failure, so this
                // re-checks it before treating the reload as successful.
                if (isUsingPacketEvents()) {
                    getLogger().fine("[NovaAC] Soft-reload: PacketEvents handler re-registered successfully.");
                    // Sync anticheatEnabled from config so the main toggle is respected after reload.
                    // Reads anticheat.enabled, falling back to the top-level enabled key.
                    anticheatEnabled = getConfig().getBoolean("anticheat.enabled",
                                         getConfig().getBoolean("enabled", true));

                    // Re-inject all currently online players.
                    anticheat.PacketEventsBridge.reinjectOnlinePlayers(this);
                    // The flag is reset first so scheduleSoftReloadRecovery() is not blocked by a
                    // run left over from an earlier reload.
                    softReloadRecoveryScheduled = false;
                    scheduleSoftReloadRecovery();
                } else {
                    packetEventsAvailable = false;
                    getLogger().severe("[NovaAC] Soft-reload: PacketEvents hook re-registration failed.");
                }
            } else {
                packetEventsAvailable = false;
                // Without PacketEvents, checks are switched off globally and online operators are
                // warned.
                anticheatEnabled = false;
                getLogger().severe("[NovaAC] Soft-reload: PacketEvents not available. Checks disabled.");
                getLogger().severe("[NovaAC] Download: https://modrinth.com/plugin/packetevents");
                warnOpsPacketEventsMissing();
            }
        } catch (Throwable t) {
            getLogger().severe("[NovaAC] Soft-reload failed: " + t.getMessage());
        }
    }

    // Utility getters
    public DetectionSettings pipelineFlags() {
        DetectionSettings f = pipelineFlags;
        // The flags are built lazily if a caller arrives before the first refresh. The volatile
        // field makes the result visible to other threads, though two threads may each build it
        // once.
        if (f == null) { // build lazily if not set yet
            f = DetectionSettings.from(getConfig()); pipelineFlags = f;
        } return f;
    }
    /**
     * Both are needed: the flag can be set while the handler is still being swapped, or after it
     * failed to start.
     */
    public boolean isUsingPacketEvents() { return packetEventsAvailable && activeHandler != null; }
    public boolean isPacketEventsPresent() { return packetEventsAvailable; }
    public anticheat.AnalysisExecutor getAsyncCheckProcessor() { return asyncCheckProcessor; }
    public anticheat.VariantManager getVariantManager() { return variantManager; }

    /** Assign variant to a player; return threshold multiplier (1.0 if player or manager absent). */
    public double getPlayerVariantMultiplier(org.bukkit.entity.Player player) {
        if (player == null || variantManager == null) return 1.0;
        variantManager.assignVariant(player);
        return variantManager.getThresholdModifier(player);
    }

    public ReplayManager getReplayManager() { return replayManager; }
    public ReplayManager getReplayViewer() { return replayViewer; }
    public ReplayRecorder2 getReplayRecorder() { return replayRecorder; }
    public anticheat.PingManager getTransactionPingManager() { return transactionPingManager; }
    public LatencyMonitor getBacktrackLatencyGuard() { return backtrackLatencyGuard; }
    public PacketReachQueueEngine getPacketReachQueueEngine() { return packetReachQueueEngine; }
    public PositionHistory2 getEntityPositionBuffer() { return entityPositionBuffer; }
    public YawRotationCheck getRotationModuloResetCheck() { return rotationModuloResetCheck; }
    public CheatMetrics getStatsManager() { return statsManager; }
    public int getTrackedPlayerCount() { return dataMap.size(); }
    public BanManager getBanManager() { return banManager; }
    public anticheat.NovaCommand getCommandManager() { return commandManager; }
    public CheckConfigManager getConfigManager() { return configManager; }
    /**
     * Falls back to the default when configManager is absent, the "messages" config is missing, or
     * the key is not found.
     */
    public String getMessage(String key, String defaultValue) {
        org.bukkit.configuration.file.FileConfiguration messages =
                configManager != null ? configManager.getConfig("messages") : null;
        if (messages == null) return defaultValue;
        return messages.getString(key, defaultValue);
    }
    public GuiMenus getGuiManager() { return guiManager; }
    public CpsMonitor getCpsMonitor() { return cpsMonitor; }
    public anticheat.UpdateChecker getUpdateChecker() { return updateChecker; }
    public ViolationLogger getLoggingManager() { return loggingManager; }
    public anticheat.DiscordAlertSender getDiscordManager() { return discordManager; }
    public anticheat.MovementRollbackManager getRollbackManager()           { return rollbackManager; }
    public anticheat.AttackRateDamageLimiter getAttackRateDamageLimiter()   { return attackRateDamageLimiter; }
    public anticheat.SoftMitigation getCombatProbabilityMitigator()    { return combatProbabilityMitigator; }
    public anticheat.ScoreTracker getSuspiciousPlayerTracker()          { return suspiciousPlayerTracker; }
    public anticheat.IntegrityGuard getIntegrityManager() { return integrityManager; }
    public anticheat.BehaviorMonitor getBehaviorLogger() { return behaviorLogger; }
    public anticheat.AdaptiveSamplingSystem getAdaptiveSampling()           { return adaptiveSamplingSystem; }

    public List<String> getCommandLogs() {
        List<String> persisted = readLatestTextLines(PluginFiles.dataFile(this, "commands.txt"), 500);
        // Lines persisted in the data file take priority. The in-memory list is used only when the
        // file is missing or has no non-blank lines, and a copy is returned so callers cannot
        // change it.
        return persisted.isEmpty() ? new ArrayList<>(commandLogs) : persisted;
    }

    private List<String> readLatestTextLines(File file, int maxLines) {
        List<String> out = new ArrayList<>();
        if (file == null || !file.isFile()) return out;
        try {
            List<String> lines = java.nio.file.Files.readAllLines(
                    file.toPath(), java.nio.charset.StandardCharsets.UTF_8);
            // Keeps only the last maxLines lines. For example, 1200 lines with a limit of 500
            // start at index 700, and 300 lines start at 0. Blank lines are dropped after the cut,
            // so fewer than maxLines may be returned.
            int start = Math.max(0, lines.size() - maxLines);
            for (int i = start; i < lines.size(); i++) {
                String line = lines.get(i);
                if (line != null && !line.trim().isEmpty()) out.add(line);
            }
        } catch (Exception ignored) {}
        return out;
    }

    private static final class FileWarnEntry {
        private final String timestamp;
        private final long time;
        private final String playerName;
        private final String check;
        private final int vl;
        private final String confidence;
        private final String info;
        private final String raw;

        private FileWarnEntry(String timestamp, long time, String playerName, String check,
                              int vl, String confidence, String info, String raw) {
            this.timestamp = timestamp;
            this.time = time;
            this.playerName = playerName;
            this.check = check;
            this.vl = vl;
            this.confidence = confidence;
            this.info = info;
            this.raw = raw;
        }
    }

    private List<FileWarnEntry> getLatestFileWarnEntries() {
        List<String> lines = readLatestTextLines(new File(getDataFolder(), "violations.txt"), 500);
        List<FileWarnEntry> entries = new ArrayList<>();
        // Walks the lines backwards so the result is newest first, assuming the file is appended
        // in time order. Unparseable lines are dropped, so the list can be shorter than the 500
        // lines read.
        for (int i = lines.size() - 1; i >= 0; i--) {
            FileWarnEntry entry = parseWarnEntry(lines.get(i));
            if (entry != null) entries.add(entry);
        }
        return entries;
    }

    /**
     * Parses one line of the form "[ts] Player: name (...) | Check: c | VL: n | Confidence: x |
     * Info: rest". Anything after " | Info: " becomes the info field, even when it contains more
     * separators. Any malformed line, including a non-numeric VL, yields null rather than
     * throwing.
     */
    private FileWarnEntry parseWarnEntry(String line) {
        try {
            int timeEnd = line.indexOf("] Player: ");
            int playerStart = timeEnd + "] Player: ".length();
            int playerEnd = line.indexOf(" (", playerStart);
            int checkSep = line.indexOf(" | Check: ", playerEnd);
            int checkStart = checkSep + " | Check: ".length();
            int checkEnd = line.indexOf(" | VL: ", checkStart);
            int vlStart = checkEnd + " | VL: ".length();
            int vlEnd = line.indexOf(" | Confidence: ", vlStart);
            int confidenceStart = vlEnd + " | Confidence: ".length();
            int confidenceEnd = line.indexOf(" | Info: ", confidenceStart);
            int infoStart = confidenceEnd + " | Info: ".length();
            // Rejects the line unless every field marker is found and in order; indexOf gives -1
            // when a marker is absent, so each end must sit past its start. timeEnd must exceed 1
            // because the timestamp is read from index 1, after a leading "[".
            if (timeEnd <= 1 || playerEnd <= playerStart || checkSep <= playerEnd || checkEnd <= checkStart
                    || vlEnd <= vlStart || confidenceEnd <= confidenceStart) return null;
            String ts = line.substring(1, timeEnd);
            String player = line.substring(playerStart, playerEnd);
            String check = line.substring(checkStart, checkEnd);
            int vl = Integer.parseInt(line.substring(vlStart, vlEnd).trim());
            String confidence = line.substring(confidenceStart, confidenceEnd);
            String info = line.substring(infoStart);
            long time;
            try {
                // A timestamp that does not match the pattern still keeps the entry, with time set
                // to 0. SimpleDateFormat is not thread-safe, so this shared static instance needs
                // callers on a single thread.
                time = LOG_DATE_FORMAT.parse(ts).getTime();
            } catch (Exception e) {
                time = 0L;
            }
            return new FileWarnEntry(ts, time, player, check, vl, confidence, info, line);
        } catch (Exception ignored) {
            return null;
        }
    }

    public anticheat.TpsMonitor getTpsMonitor() { return tpsMonitor; }
    public anticheat.AutoClickerCheck getAutoClickerBlocker() { return autoClickerBlocker; }
    public anticheat.LagLimiter getAntiLagProcessor() { return antiLagProcessor; }
    public PacketFingerprint getPacketFingerprint() { return packetFingerprint; }
    public BaselineManager getSessionTracker() { return sessionTracker; }
    public anticheat.FalsePositiveFilter getFalsePositiveFilter() { return falsePositiveFilter; }
    public int       getActivePreset()                      { return activePreset; }
    public void      setActivePreset(int p)                 { activePreset = p; getConfig().set("preset.active", p); saveConfig(); }
    public ClientProfileResolver        getProtocolVersionAdapter()    { return protocolVersionAdapter; }
    public BedrockSessionTracker      getBedrockSessionTracker()     { return bedrockSessionTracker; }
    public BedrockEngineCheck getBedrockEngineCheck() { return bedrockEngineCheck; }
    public BedrockAimCheck getBedrockKillAuraCheck() { return bedrockKillAuraCheck; }
    public BedrockAimAssistCheck getBedrockAimAssistCheck() { return bedrockAimAssistCheck; }
    public BedrockAutoClickerCheck getBedrockAutoClickerCheck() { return bedrockAutoClickerCheck; }
    public BedrockJitterCheck getBedrockMovementJitterCheck() { return bedrockMovementJitterCheck; }
    public SimulationEngine             getSimulationEngine()          { return simulationEngine; }
    public MovementListener       getGroundSpoofCheck()         { return groundSpoofCheck; }
    public PhysicsRunner getPredictionRunner() { return predictionRunner; }
    public InventoryClickCheck2 getChestStealerCheck() { return chestStealerCheck; }
    public NoFallListener getNoFallCheck() { return noFallCheck; }
    public ClientDetector                getClientDetectionEngine()     { return clientDetectionEngine; }
    public PacketTimingChecks           getExploitProcessor()          { return exploitProcessor; }

    // Nothing to do before the plugin is enabled
    @Override
    public void onLoad() {}

    @Override

    public void onEnable() {
        // Publish the instance before any component is constructed. Constructors that reach back
        // through the static instance during enable would otherwise see null or a stale instance
        // from a previous enable.
        instance = this;
        // These runtime flags are reset explicitly because a reload can call onEnable again on the
        // same object. Without the reset, values left from the last run would leak into this one.
        softReloadRecoveryScheduled = false;
        packetEventsAvailable = false;
        activeHandler = null;
        // VERSION is overwritten from the plugin descriptor, so the literal initializer only holds
        // until enable runs. The console banner and startup message read it after this point.
        VERSION = getDescription().getVersion();
        _guardInit();
        // Both formatters share one fixed zone, so short log times and full log dates agree.
        // LOG_DATE_FORMAT is static and is handed to TimestampedLogListener below.
        // SimpleDateFormat is not thread-safe, so concurrent use must be serialized by its users.
        TimeZone tz = TimeZone.getTimeZone("Europe/Rome");
        logTimeFormat.setTimeZone(tz);
        LOG_DATE_FORMAT.setTimeZone(tz);

        ExemptionChecker.init(this);

        // checkDependencies runs before any component that tests packetEventsAvailable. The
        // PingManager creation just below reads that flag, and the flag was reset to false above.
        checkDependencies();

        try {
            // A reflective probe decides whether the player-input API exists. InputListener is
            // registered only when this lookup succeeds. On older servers the listener would fail
            // to link against a missing method.
            Player.class.getMethod("getCurrentInput");
            playerInputSupported = true;
            getLogger().fine("PlayerInput API available (server >= 1.21.2)");
        } catch (NoSuchMethodException ignored) {
            getLogger().fine("PlayerInput API not available (server < 1.21.2), check skipped");
        }

        // PingManager is created only when PacketEvents was found. Otherwise
        // transactionPingManager stays null, and every user must allow for that.
        if (packetEventsAvailable) {
            transactionPingManager = new PingManager(this);
        }
        antiLagProcessor = new LagLimiter(this);

        guiBuilder = new BansMenu(this);
        banManager = new BanManager(this);
        commandManager = new NovaCommand(this);
        configManager = new CheckConfigManager(this);
        // The buffer-decay settings are read from the "checks" config right after configManager is
        // built. Per-player data created later depends on these values being loaded already.
        PlayerData.loadBufferDecayConfig(configManager.getConfig("checks"));

        guiManager = new GuiMenus(this);
        guiManager.loadSpyToggles();

        cpsMonitor = new CpsMonitor(this);
        loggingManager = new ViolationLogger(this);
        integrityManager = new IntegrityGuard(this);
        asyncCheckProcessor = new AnalysisExecutor(this);
        variantManager = new VariantManager();
        replayManager = new ReplayRecorder(this);
        replayViewer = new ReplayManager(this);
        replayRecorder = new ReplayRecorder2(this);

        behaviorLogger = new BehaviorMonitor(this);
        discordManager = new DiscordAlertSender(this);
        updateChecker = new UpdateChecker(this);

        // The null guard can never trigger here, because integrityManager was assigned a few lines
        // above.
        if (integrityManager != null) integrityManager.verifyCallStack();

        combatEngineV2 = new CombatChecks(this);
        movementPredictor = new MovementPredictor2(this);
        clientDetectionEngine = new ClientDetector(this);

        falsePositiveFilter = new FalsePositiveFilter();
        movementProcessor = new MovementProcessor(this);
        // The rollback manager and combatProcessor both take the same movementProcessor instance.
        // It must therefore exist before either of them is constructed.
        rollbackManager = new MovementRollbackManager(this, movementProcessor);
        attackRateDamageLimiter = new AttackRateDamageLimiter(this);
        combatProbabilityMitigator = new SoftMitigation(this);
        suspiciousPlayerTracker = new ScoreTracker();
        backtrackLatencyGuard = new LatencyMonitor();
        packetReachQueueEngine = new PacketReachQueueEngine(this);
        entityPositionBuffer = new PositionHistory2();
        rotationModuloResetCheck = new YawRotationCheck();

        combatProcessor = new CombatCheck(this, movementProcessor);

        adaptiveSamplingSystem = new AdaptiveSamplingSystem(this);
        statisticalAnomalyCheck = new StatisticalAnomalyCheck(this);
        exploitProcessor = new PacketTimingChecks(this);
        packetFingerprint = new PacketFingerprint(this);
        sessionTracker = new BaselineManager(this);
        // AltCorrelator is built on the sessionTracker created on the line before. Swapping these
        // two lines would pass null.
        altCorrelationService = new AltCorrelator(this, sessionTracker);
        AimScorer.loadConfig(getDataFolder());

        simulationEngine = new SimulationEngine(this);
        anticheat.StreakEnforcer.configure(this);
        predictionRunner = new PlayerMovementCheck(this);

        // Metrics setup can fail with a LinkageError, for example when a class is missing at
        // runtime. Catching it keeps enable going with statsManager set to null. Registration of
        // its listener further down is skipped in that case.
        try {
            statsManager = new CheatMetrics(this);
        } catch (LinkageError | RuntimeException metricsFailure) {
            statsManager = null;
            getLogger().warning("[NovaAC] Metrics disabled (" + metricsFailure + ").");
        }

        protocolVersionAdapter = new ClientProfileResolver();
        bedrockSessionTracker = new BedrockSessionTracker(this);
        bedrockEngineCheck = new BedrockEngineCheck(this);
        bedrockKillAuraCheck = new BedrockAimCheck();
        bedrockAimAssistCheck = new BedrockAimAssistCheck();
        bedrockAutoClickerCheck = new BedrockAutoClickerCheck();
        bedrockMovementJitterCheck = new BedrockJitterCheck();

        pathingMonitor = new MovementCheck3(this);
        advancedRateLimit = new BuildSpeedCheck(this);
        xrayMonitor = new OreXrayCheck(this);
        tpsMonitor = new TpsMonitor(this);
        chestStealerCheck = new InventoryClickCheck2(this);
        autoTotemCheck = new TotemCheck(this);
        autoClickerBlocker = new AutoClickerCheck(this);

        noFallCheck = new NoFallListener(this);
        interactCheck = new InteractionListener(this);
        nukerCheck = new BlockBreakListener(this);
        blockInteractionCheck = new InteractCheck(this);

        inventoryCheck = new InventoryClickCheck(this);
        groundSpoofCheck = new MovementListener(this);
        protocolCheck = new MovementCheck(this);

        // TpsMonitor is started before listeners are registered, so TPS data is already collecting
        // when the first events arrive.
        tpsMonitor.start();
        startTpsPauseMonitor();

        // Main registers itself first because it implements Listener. Bukkit calls listeners of
        // equal priority in registration order, so reordering these lines can change which check
        // sees an event first.
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(new TimestampedLogListener(this, LOG_DATE_FORMAT), this);
        getServer().getPluginManager().registerEvents(new BlockBreakCheck(this), this);
        getServer().getPluginManager().registerEvents(antiLagProcessor, this);
        getServer().getPluginManager().registerEvents(movementProcessor, this);
        PluginCommand novaCmd = getCommand("nova");
        // The "nova" command is null-checked. The "novaac" command is not, so enable throws here
        // if "novaac" is missing from the plugin descriptor.
        if (novaCmd != null) { novaCmd.setExecutor(commandManager); novaCmd.setTabCompleter(commandManager); }
        getCommand("novaac").setExecutor(commandManager);
        getCommand("novaac").setTabCompleter(commandManager);
        getServer().getPluginManager().registerEvents(combatProcessor, this);
        getServer().getPluginManager().registerEvents(behaviorLogger, this);
        getServer().getPluginManager().registerEvents(pathingMonitor, this);
        getServer().getPluginManager().registerEvents(advancedRateLimit, this);
        getServer().getPluginManager().registerEvents(xrayMonitor, this);
        getServer().getPluginManager().registerEvents(noFallCheck, this);
        getServer().getPluginManager().registerEvents(interactCheck, this);
        getServer().getPluginManager().registerEvents(nukerCheck, this);
        getServer().getPluginManager().registerEvents(blockInteractionCheck, this);
        getServer().getPluginManager().registerEvents(inventoryCheck, this);
        getServer().getPluginManager().registerEvents(groundSpoofCheck, this);
        getServer().getPluginManager().registerEvents(protocolCheck, this);

        getServer().getPluginManager().registerEvents(new CrystalAuraListener(this), this);
        getServer().getPluginManager().registerEvents(new MovementCheck4(this), this);

        if (playerInputSupported) {
            getServer().getPluginManager().registerEvents(new InputListener(this), this);
        }

        // This one flag gates the whole block of standalone listeners below. Its default is true,
        // so a config without the key keeps them all registered.
        boolean legacyStandaloneListenersEnabled = this.getConfig().getBoolean("legacy-standalone-listeners-enabled", true);
        if (legacyStandaloneListenersEnabled) {
            getServer().getPluginManager().registerEvents(new EatSpeedCheck2(this), this);
            getServer().getPluginManager().registerEvents(new EatSpeedCheck(this), this);
            getServer().getPluginManager().registerEvents(new SoupSpeedCheck(this), this);
            getServer().getPluginManager().registerEvents(new ToolSwitchCheck(this), this);
            getServer().getPluginManager().registerEvents(new BunnyHopCheck(this), this);
            getServer().getPluginManager().registerEvents(new SneakListener(this), this);
            getServer().getPluginManager().registerEvents(new BedLeaveCheck(this), this);
            getServer().getPluginManager().registerEvents(new PathCheck(this), this);
            getServer().getPluginManager().registerEvents(new AnchorListener(this), this);
            getServer().getPluginManager().registerEvents(new BlockPlaceListener(this), this);
            getServer().getPluginManager().registerEvents(new BedPlacementListener(this), this);
            getServer().getPluginManager().registerEvents(new RotationCheck(this), this);
            getServer().getPluginManager().registerEvents(new MacroListener(this), this);
            getServer().getPluginManager().registerEvents(new MovementCheck8(this), this);
            getServer().getPluginManager().registerEvents(new DebugProbeListener(this), this);
            getServer().getPluginManager().registerEvents(new TextInputListener(this), this);
            getServer().getPluginManager().registerEvents(new NoClipCheck(this), this);
            getServer().getPluginManager().registerEvents(new SprintListener(this), this);
            getServer().getPluginManager().registerEvents(new DamageListener(this), this);
            getServer().getPluginManager().registerEvents(new AttackSpeedCheck(this), this);
            getServer().getPluginManager().registerEvents(new MovementListener2(this), this);
        }

        getServer().getPluginManager().registerEvents(new BlockBreakCheck2(this), this);
        getServer().getPluginManager().registerEvents(new BlockInteractCheck(this), this);
        getServer().getPluginManager().registerEvents(new MovementCheck2(this), this);
        getServer().getPluginManager().registerEvents(new VehicleMoveListener(this), this);

        getServer().getPluginManager().registerEvents(new MoveListener(this), this);
        getServer().getPluginManager().registerEvents(new SupplementaryListener(this), this);
        getServer().getPluginManager().registerEvents(new PvpToolListener(this), this);

        getServer().getPluginManager().registerEvents(MaterialCodec.getInstance(), this);
        // MaterialCodec cleanup runs on the main or region timer every 1200 ticks, which is 60 s
        // at 20 TPS. ChunkCache cleanup runs async every 400 ticks, which is 20 s. ChunkCache must
        // therefore tolerate access from another thread.
        FoliaScheduler.runTimer(this, MaterialCodec.getInstance()::cleanup, 1200L, 1200L);
        FoliaScheduler.runAsyncTimer(this, ChunkCache.getInstance()::cleanupStale, 400L, 400L);

        getServer().getPluginManager().registerEvents(bedrockSessionTracker, this);
        getServer().getPluginManager().registerEvents(bedrockEngineCheck, this);
        getServer().getPluginManager().registerEvents(bedrockKillAuraCheck, this);
        getServer().getPluginManager().registerEvents(bedrockAimAssistCheck, this);
        getServer().getPluginManager().registerEvents(bedrockAutoClickerCheck, this);
        getServer().getPluginManager().registerEvents(bedrockMovementJitterCheck, this);

        if (statsManager != null) {
            getServer().getPluginManager().registerEvents(statsManager, this);
        }

        getServer().getPluginManager().registerEvents(chestStealerCheck, this);
        getServer().getPluginManager().registerEvents(autoTotemCheck, this);
        getServer().getPluginManager().registerEvents(autoClickerBlocker, this);

        getLogger().fine("Scheduler: " + (FoliaScheduler.isFolia() ? "Folia/Region" : "Bukkit"));

        // The default config is written and reloaded only after all components above were
        // constructed. Those constructors saw whatever config was loaded before this point. The
        // values read further down use the reloaded file.
        saveDefaultConfig();
        reloadConfig();

        registerClientChannels();

        // Bans are loaded only after the command and listeners are live. A join arriving between
        // registration and this call is checked against a ban list that has not loaded yet.
        loadAndCleanBans();

        checkAdvancedBans();

        PluginFiles.migrateRootClutter(this);
        // Root-level clutter is migrated before setupFiles. setupFiles then creates the log files
        // in their final location instead of recreating old ones.
        setupFiles();
        // ViolationHistoryStore is created after setupFiles so that the log directory exists.
        violationHistoryStore = new ViolationHistoryStore(this);

        setupConfig();

        startBedrockInputModeTask();
        startBedrockJitterTask();
        startBedrockChecksTask();

        // When PacketEvents is bound, a disabled setting is forced back to true and saved. The new
        // key falls back to the old top-level "enabled" key. Without PacketEvents the anticheat
        // stays off, and a retry is scheduled instead.
        if (isUsingPacketEvents()) {
            anticheatEnabled = getConfig().getBoolean("anticheat.enabled", getConfig().getBoolean("enabled", true));
            if (!anticheatEnabled) {
                anticheatEnabled = true;
                getConfig().set("anticheat.enabled", true);
                saveConfig();
                getLogger().fine("[NovaAC] anticheat.enabled forced ON after reload (PE bound).");
            }
            if (activeHandler instanceof PacketEventsHandler handler) {
                try {
                    // Any failure in the handler is swallowed, so enable continues. A handler
                    // error only leaves packet handling inactive and is never logged.
                    handler.run();
                } catch (Throwable ignored) {
                }
            }
        } else {
            packetEventsAvailable = false;
            anticheatEnabled = false;
            schedulePacketEventsRetry();
        }
        rollbackEnabled = getConfig().getBoolean("rollback.enabled", false);
        activePreset = getConfig().getInt("preset.active", 2);
        FalsePositiveFilter.setDebugEnabled(getConfig().getBoolean("debug.false_positive_filter", false));

        // The check cache is invalidated before migration, so the migrator reads the current
        // config rather than cached values. refreshRuntimeConfigState then applies whatever the
        // migration changed.
        configManager.invalidateCheckCache();
        ConfigMigrator.MigrationResult migration = new ConfigMigrator(this, configManager).migrate();
        if (migration.hadChanges()) {
            getLogger().fine("Config migration applied");
        }

        refreshRuntimeConfigState();

        try {
            grimBridge = new GrimBridge(this);
            grimBridge.detect();
            grimBridge.logStatus();
            // When Grim is present, its hints are re-synced every 100 ticks, which is 5 s. That
            // sync swallows all errors so the timer is never cancelled. The runtime state is
            // refreshed because the automatic mode switch may have changed it.
            if (grimBridge.isPresent()) {
                boolean switched = grimBridge.applyAutomaticRuntimeIfNeeded();
                grimBridge.subscribeCombatFeed();
                FoliaScheduler.runTimer(this, () -> {
                    try {
                        if (grimBridge != null && grimBridge.isPresent()) grimBridge.syncAllConnectionHints();
                    } catch (Throwable ignored) {
                    }
                }, 100L, 100L);

                refreshRuntimeConfigState();

                // The detection broadcast is sent only if no switch was applied and the mode is
                // AUTOMATIC. It is delayed 40 ticks, which is 2 s.
                if (!switched && "AUTOMATIC".equalsIgnoreCase(this.getRuntimeMode())) {
                    FoliaScheduler.runLater(this, () -> {
                        try {
                            if (grimBridge != null) grimBridge.broadcastDetectionMessage();
                        } catch (Throwable ignored) {
                        }
                    }, 40L);
                }
            }

            // A second detection runs 40 ticks later, whether or not Grim was found at first. This
            // catches a Grim that enabled after this plugin, and it undoes the automatic runtime
            // if Grim is still absent.
            FoliaScheduler.runLater(this, () -> {
                try {
                    if (grimBridge != null && grimBridge.detect() && grimBridge.isPresent()) {
                        grimBridge.applyAutomaticRuntimeIfNeeded();
                        grimBridge.subscribeCombatFeed();
                        if (configManager != null) configManager.invalidateCheckCache();
                    } else if (grimBridge != null && grimBridge.revertAutomaticRuntimeIfGrimAbsent()) {
                        refreshRuntimeConfigState();
                        if (configManager != null) configManager.invalidateCheckCache();
                    }
                } catch (Throwable ignored) {
                }
            }, 40L);
        } catch (Throwable grimEx) {
            getLogger().log(Level.WARNING, "[GrimBridge] init failed", grimEx);
        }

        CheckRegistry.audit(this);
        CollisionHelper.configure(this);

        setupSchedulers();
        setupCommands();
        startSelfCheckTask();
        startExemptionCleanupTask();

        updateChecker.start();

        // Staff preferences are loaded only for operators or holders of the alerts permission who
        // are already online. This covers a reload, when no join event fires for them.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!p.isOp() && !p.hasPermission("novaac.alerts")) continue;
            guiManager.loadStaffPrefs(p);
        }

        Bukkit.getConsoleSender().sendMessage("[NovaAC] > NovaAC v" + VERSION + " (Build: 08-10-2026) has been activated correctly.");

        String[] banner = {
                "",
                "$$\\   $$\\  $$$$$$\\  $$\\    $$\\  $$$$$$\\  ",
                "$$$\\  $$ |$$  __$$\\ $$ |   $$ |$$  __$$\\ ",
                "$$$$\\ $$ |$$ /  $$ |$$ |   $$ |$$ /  $$ |",
                "$$ $$\\$$ |$$ |  $$ |\\$$\\  $$  |$$$$$$$$ |",
                "$$ \\$$$$ |$$ |  $$ | \\$$\\$$  / $$  __$$ |",
                "$$ |\\$$$ |\\$$$$$$  |  \\$$$  /  $$ |  $$ |",
                "\\__| \\__| \\______/    \\_/    \\__|  \\__|",
                "",
                "                         v" + VERSION,
                "                   NovaAC Anticheat",
                "",
                "+======================================+",
                "| Checks:  80+ active                  |",
                "| Engine:  Prediction Active           |",
                "| Author:  Corvex7                     |",
                "+======================================+",
                ""
        };
        for (String line : banner) {
            Bukkit.getConsoleSender().sendMessage(line);
        }

        // This loop handles players already online during a reload. The first getData call creates
        // their data, then the Bedrock flag is computed and stored on it. Join handling never ran
        // for these players.
        for (Player player : Bukkit.getOnlinePlayers()) {
            getData(player);

            boolean isBedrock = BedrockDetection.isBedrockPlayer(player, getData(player));
            getData(player).setBedrockPlayer(isBedrock);
        }

        // The recovery and health-check tasks are scheduled last, after every component and flag
        // above is in place.
        scheduleSoftReloadRecovery();
        scheduleHotReloadHealthCheck();

        // These staff notices are delayed 80 and 140 ticks, which is 4 s and 7 s. Each message is
        // sent on the player's own scheduler so it also works on region-threaded servers. Players
        // who went offline are skipped.
        FoliaScheduler.runLater(this, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player == null || !player.isOnline()) continue;
                FoliaScheduler.runForEntity(this, player, () -> {
                    if (player.isOp() || player.hasPermission("novaac.alerts")) {
                        player.sendMessage(getGradientPrefix()
                                + " \u00a78\u00bb \u00a7aNeed help, updates, or want to report a false positive? Join our Discord: \u00a7bhttps://community.example/join");
                    }
                });
            }
        }, 80L);

        FoliaScheduler.runLater(this, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player == null || !player.isOnline()) continue;
                FoliaScheduler.runForEntity(this, player, () -> {
                    if (player.isOp() || player.hasPermission("novaac.alerts")) {
                        player.sendMessage(getGradientPrefix()
                                + " \u00a78\u00bb \u00a7aLike the project? Support us on Ko-fi: \u00a7bhttps://donate.example/supporter");
                    }
                });
            }
        }, 140L);
    }

    /**
     * This method makes sure both log files exist. It creates each file only when missing. An
     * IOException is ignored, which leaves the file absent.
     */
    private void setupFiles() {
        violationsLogFile = PluginFiles.logFile(this, "violations_log.txt");
        if (!violationsLogFile.exists()) {
            try {
                if (violationsLogFile.createNewFile()) {
                    getLogger().fine("Created violations_log.txt file.");
                }
            } catch (IOException ignored) {
            }
        }
        violationsSnapshotFile = PluginFiles.logFile(this, "violations_snapshot.txt");
        if (!violationsSnapshotFile.exists()) {
            try { violationsSnapshotFile.createNewFile(); } catch (IOException ignored) { }
        }
    }

    /* REGISTRATION & LIFECYCLE */

    private void setupConfig() {
        rollbackEnabled = getConfig().getBoolean("rollback.enabled", false);
        alertsForAllOps = getConfig().getBoolean("alerts.all_ops", true);
        violationResetTime = punishmentInt("reset_time", 600);
        // This uses set rather than addDefault, so the key is written explicitly only when it is
        // absent and an existing value is left untouched.
        if (!getConfig().contains("client-brand.join-message.enabled")) getConfig().set("client-brand.join-message.enabled", true);
        getConfig().addDefault("replay.record_alerts", true);
        getConfig().addDefault("replay.pre_seconds", 10);
        getConfig().addDefault("replay.post_flag_seconds", 10);
        getConfig().addDefault("replay.sample_interval_ticks", 2);
        getConfig().addDefault("replay.packet_npc", false);

        getConfig().addDefault("client-brand.join-message.firstjoin", "joined");
        getConfig().addDefault("client-brand.join-message.returned", "returned");
        getConfig().addDefault("client-brand.bedrock-name-prefixes", Arrays.asList(".", "*"));
        getConfig().addDefault("preset.active", 2);
        getConfig().addDefault("anticheat.enabled", true);
        getConfig().addDefault("movement-engine.mode", "SIMULATION");
        getConfig().addDefault("movement-heuristics.legacy.enabled", true);
        getConfig().addDefault("packet-pipeline.enabled", true);
        getConfig().addDefault("packet-pipeline.movement.enabled", true);
        getConfig().addDefault("packet-pipeline.combat.enabled", true);
        getConfig().addDefault("packet-pipeline.world.enabled", true);
        getConfig().addDefault("packet-pipeline.packet-order.enabled", true);
        getConfig().addDefault("packet-pipeline.bad-packets.enabled", true);
        getConfig().addDefault("packet-pipeline.prefer-packet-combat", true);
        getConfig().addDefault("packet-pipeline.defer-bukkit-combat-sync", true);
        getConfig().addDefault("combat.attack-rate-limiter.enabled", false);
        getConfig().addDefault("combat.attack-rate-limiter.max-attack-tps", 15);
        getConfig().addDefault("combat.attack-rate-limiter.sustain-ms", 1250L);
        getConfig().addDefault("combat.attack-rate-limiter.recovery-ms", 3000L);
        getConfig().addDefault("combat.attack-rate-limiter.smart-mode", true);
        getConfig().addDefault("combat.attack-rate-limiter.damage-step-percent", 20.0);
        getConfig().addDefault("combat.attack-rate-limiter.notification-cooldown-ms", 4000L);
        migrateMovementAlias("elytra", "elytrafly");
        migrateMovementAlias("extraelytra", "elytrafly");
        migrateMovementAlias("blatant", "blatantmove");

        getConfig().addDefault("discord.channels.commands_webhook_url", "");
        getConfig().addDefault("discord.channels.staff_webhook_url", "");
        getConfig().addDefault("discord.channels.staff_bans_webhook_url", "");
        getConfig().addDefault("discord.command_logs.enabled", false);
        getConfig().addDefault("discord.command_logs.players", true);
        getConfig().addDefault("discord.command_logs.staff", true);
        getConfig().addDefault("discord.staff_ban_logs.enabled", true);
        // copyDefaults makes every addDefault value above be written into the saved file whenever
        // the key is missing.
        getConfig().options().copyDefaults(true);
        saveConfig();
        configManager.reloadConfig("config");
        // The preset is clamped to the range 0–3; for example, 7 becomes 3 and -1 becomes 0.
        activePreset = Math.max(0, Math.min(3, getConfig().getInt("preset.active", 2)));
        if (!getConfig().contains("preset.initialized")) {
            getConfig().set("preset.initialized", true);
            saveConfig();
        }
    }

    /**
     * Registers the default punishment keys under checks.<category>.<check>, with punishment
     * disabled by default.
     */
    private void addCheckControlDefaults(String category, String check, int vl, String type, String duration, boolean lagback) {
        String base = "checks." + category + "." + check;
        getConfig().addDefault(base + ".punishment.enabled", false);
        getConfig().addDefault(base + ".punishment.type", type);
        getConfig().addDefault(base + ".punishment.vl", vl);
        getConfig().addDefault(base + ".punishment.duration", duration);
    }

    /**
     * Values from the old check id are copied only when the new id has no value of its own. The
     * old section is always removed, even when nothing was copied.
     */
    private void migrateMovementAlias(String oldId, String newId) {
        String oldBase = "checks.movement." + oldId;
        String newBase = "checks.movement." + newId;
        if (getConfig().contains(oldBase + ".enabled") && !getConfig().contains(newBase + ".enabled")) {
            getConfig().set(newBase + ".enabled", getConfig().getBoolean(oldBase + ".enabled"));
        }
        if (getConfig().contains(oldBase + ".threshold") && !getConfig().contains(newBase + ".threshold")) {
            getConfig().set(newBase + ".threshold", getConfig().getString(oldBase + ".threshold", "NORMAL"));
        }
        getConfig().set(oldBase, null);
    }

    private void setupCommands() {
        PluginCommand invseeCmd = getCommand("invsee");
        if (invseeCmd != null) {
            invseeCmd.setExecutor((sender, command, label, args) -> {
                // Senders that are not players, such as the console, get no reply.
                if (!(sender instanceof Player p)) return true;
                if (!isAuthorized(p)) { p.sendMessage("No permission."); return true; }
                if (args.length == 0) { p.sendMessage(getGradientPrefix() + " - Usage: /invsee <player>"); return true; }
                Player onlineTarget = Bukkit.getPlayer(args[0]);
                if (onlineTarget != null) {
                    openPlayerInspectGUI(p, onlineTarget);
                } else {
                    OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(args[0]);
                    // Names that have never joined the server are rejected instead of opening an
                    // empty inventory view.
                    if (offlineTarget != null && offlineTarget.hasPlayedBefore()) {
                        openPlayerInspectGUI(p, offlineTarget);
                    } else {
                        p.sendMessage(getGradientPrefix() + " - Player not found.");
                    }
                }
                return true;
            });
            // Suggests online player names matching the typed prefix, ignoring case, and only for
            // the first argument.
            invseeCmd.setTabCompleter((sender, command, alias, args) -> {
                List<String> list = new ArrayList<>();
                if (args.length == 1) {
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        if (p.getName().toLowerCase().startsWith(args[0].toLowerCase())) list.add(p.getName());
                    }
                }
                return list;
            });
        }

        PluginCommand ecseeCmd = getCommand("ecsee");
        if (ecseeCmd != null) {
            ecseeCmd.setExecutor((sender, command, label, args) -> {
                if (!(sender instanceof Player p)) return true;
                if (!isAuthorized(p)) { p.sendMessage("No permission."); return true; }
                if (args.length == 0) { p.sendMessage(getGradientPrefix() + " - Usage: /ecsee <player>"); return true; }
                Player onlineTarget = Bukkit.getPlayer(args[0]);
                if (onlineTarget != null) {
                    guiManager.openPlayerECGUI(p, onlineTarget);
                } else {
                    OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(args[0]);
                    if (offlineTarget != null && offlineTarget.hasPlayedBefore()) {
                        guiManager.openPlayerECGUI(p, offlineTarget);
                    } else {
                        p.sendMessage(getGradientPrefix() + " - Player not found.");
                    }
                }
                return true;
            });
            ecseeCmd.setTabCompleter((sender, command, alias, args) -> {
                List<String> list = new ArrayList<>();
                if (args.length == 1) {
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        if (p.getName().toLowerCase().startsWith(args[0].toLowerCase())) list.add(p.getName());
                    }
                }
                return list;
            });
        }

        PluginCommand novaCmd = getCommand("nova");
        if (novaCmd != null) {
            novaCmd.setExecutor(commandManager);
            novaCmd.setTabCompleter(commandManager);
        }
        PluginCommand novaAcCmd = getCommand("novaac");
        if (novaAcCmd != null) {
            novaAcCmd.setExecutor(commandManager);
            novaAcCmd.setTabCompleter(commandManager);
        }

        PluginCommand spyCmd = getCommand("spy");
        if (spyCmd != null) {
            spyCmd.setExecutor((sender, command, label, args) -> {
                if (!(sender instanceof Player p)) return true;
                if (!isAuthorized(p)) { p.sendMessage("No permission."); return true; }
                guiManager.toggleSpy(p);
                return true;
            });
        }

        PluginCommand bhCmd = getCommand("banhammer");
        if (bhCmd != null) {
            bhCmd.setExecutor((sender, command, label, args) -> {
                if (!(sender instanceof Player p)) return true;
                if (!isAuthorized(p)) { p.sendMessage("No permission."); return true; }
                giveGenericBanHammer(p);
                p.sendMessage(getGradientPrefix() + " - You have been equipped with the Generic Ban Hammer.");
                return true;
            });
        }

        PluginCommand ssCmd = getCommand("startspectating");
        if (ssCmd != null) {
            ssCmd.setExecutor((sender, command, label, args) -> {
                if (!(sender instanceof Player p)) return true;
                if (!isAuthorized(p)) { p.sendMessage("No permission."); return true; }
                if (args.length == 1) {
                    p.performCommand("novaac spectate " + args[0]);
                } else {
                    p.sendMessage(getGradientPrefix() + " - Usage: /startspectating <player>");
                }
                return true;
            });
        }

        PluginCommand stCmd = getCommand("stopspectating");
        if (stCmd != null) {
            stCmd.setExecutor((sender, command, label, args) -> {
                if (!(sender instanceof Player p)) return true;
                if (!isAuthorized(p)) { p.sendMessage("No permission."); return true; }
                p.performCommand("novaac unspectate");
                return true;
            });
        }
    }

    private void setupSchedulers() {
        if (cpsMonitor != null) cpsMonitor.start();
        FoliaScheduler.runTimer(this, () -> {
            List<Player> targets = new ArrayList<>(Bukkit.getOnlinePlayers());
            if (targets.isEmpty()) return;
            // Each player is handled on their own entity thread, so this counter lets only the
            // last task to finish decide on the announcement. The announcement is sent once, and
            // only if at least one player was actually reset.
            AtomicInteger remaining = new AtomicInteger(targets.size());
            AtomicInteger resetCount = new AtomicInteger(0);
            for (Player p : targets) {
                FoliaScheduler.runForEntity(this, p, () -> {
                    PlayerData data = getData(p);
                    if (data != null && !data.getCheckViolationCounts().isEmpty()) {
                        data.fullReset();
                        resetCount.incrementAndGet();
                    }
                    if (remaining.decrementAndGet() == 0 && resetCount.get() > 0) {
                        announceViolationReset();
                    }
                });
            }
        }, violationResetTime * 20L, violationResetTime * 20L);

        FoliaScheduler.runTimer(this, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                PlayerData data = getData(p);
                if (data == null) continue;
                // Buffer decay runs every 8 ticks on each player's own entity thread.
                FoliaScheduler.runForEntity(this, p, data::decayAllActiveBuffers);
            }
        }, 8L, 8L);

        FoliaScheduler.runTimer(this, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                PlayerData data = getData(p);
                if (data != null && data.getSpectatingTarget() != null) {
                    FoliaScheduler.runForEntity(this, p, () -> {
                        // The task runs later on the entity thread, so the player may have logged
                        // off in the meantime.
                        if (!p.isOnline()) return;
                        p.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent("VANISH ENABLED"));
                    });
                }
            }
        }, 20L, 20L);

        // The first save happens after 600 ticks (30 s), then one every 1200 ticks (60 s).
        FoliaScheduler.runTimer(this, this::saveViolationsSnapshot, 600L, 1200L);

        // Runs once, 40 ticks (2 s) after startup, telling staff with the alerts permission which
        // version is now running.
        FoliaScheduler.runLater(this, () -> {
            String v = VERSION;
            for (Player p : Bukkit.getOnlinePlayers()) {
                FoliaScheduler.runForEntity(this, p, () -> {
                    if (p.isOp() || p.hasPermission("novaac.alerts")) {
                        p.sendMessage(getGradientPrefix() + " - NovaAC (" + v + ") has been successfully updated!");
                    }
                });
            }
        }, 40L);

        FoliaScheduler.runTimer(this, () -> {
            long now = System.currentTimeMillis();
            for (Player p : Bukkit.getOnlinePlayers()) {
                PlayerData data = getData(p);
                if (data == null) continue;
                FoliaScheduler.runForEntity(this, p, () -> processHistoryReset(p, data, now));
            }
        }, 1200L, 1200L);
        // Old log cleanup runs off the main thread every 24000 ticks (20 minutes).
        FoliaScheduler.runAsyncTimer(this, () -> cleanupOldLogs(), 24000L, 24000L);

        FoliaScheduler.runTimer(this, () -> PotionCheck.runCycle(this), 20L, 20L);
        // Tools handed out before a reload are removed from inventories, since the state they
        // belonged to no longer exists.
        cleanupStaffToolsOnReload();
    }

    private void announceViolationReset() {
        getLogger().info("Violation flags for all players reset due to timer.");
        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (staff == null) continue;
            FoliaScheduler.runForEntity(this, staff, () -> {
                if (!staff.isOnline()) return;
                if (staff.isOp() || staff.hasPermission("novaac.alerts")) {
                    staff.sendMessage(getGradientPrefix() + " - All violations have been reset.");
                }
            });
        }
    }

    private void processHistoryReset(Player p, PlayerData data, long now) {
        if (data.getHistoryResetTime() == 0) {
            // The first pass only arms the timer. 30 × 86400000 = 2592000000 ms, which exceeds the
            // int range, so the long literals are required.
            data.setHistoryResetTime(now + (30L * 86400000L));
        }
        else if (now > data.getHistoryResetTime()) {
            data.resetCheckHistory();
            p.sendMessage(getGradientPrefix() + " - Your check history has been reset (30 days).");
        }
    }

    private void cleanupStaffToolsOnReload() {
        String[] staffToolKeys = {
            "ban_hammer",
            "exit_spectate",
            "spectate_tp",
            "ban_settings",
            "spectate_freeze",
            "spectate_ignore",
            "spectate_clear",
            "spectate_inv",
            "spectate_gm_toggle"
        };
        for (Player player : Bukkit.getOnlinePlayers()) {
            boolean removedAny = false;
            PlayerInventory playerInv = player.getInventory();
            ItemStack[] contents = playerInv.getContents();
            for (int i = 0; i < contents.length; i++) {
                if (isStaffToolItem(contents[i], staffToolKeys)) {
                    playerInv.setItem(i, null);
                    removedAny = true;
                }
            }
            // The off-hand slot is checked on its own in addition to the contents array.
            ItemStack offHand = playerInv.getItemInOffHand();
            if (isStaffToolItem(offHand, staffToolKeys)) {
                playerInv.setItemInOffHand(null);
                removedAny = true;
            }
            if (removedAny) {
                player.updateInventory();
                player.sendMessage(getGradientPrefix() + " - Staff tools removed after plugin reload. Use /novaac spectate again if needed.");
            }
        }
    }

    /**
     * Items are recognised by a string entry under one of this plugin's keys. Items without meta
     * are rejected before getItemMeta is called.
     */
    private boolean isStaffToolItem(ItemStack item, String[] staffToolKeys) {
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        for (String key : staffToolKeys) {
            if (pdc.has(new NamespacedKey(this, key), PersistentDataType.STRING)) return true;
        }
        return false;
    }

    private void saveViolationsSnapshot() {
        // The snapshot text is captured on the scheduling thread so it reflects a single moment in
        // time. Only the file write is moved to the async task.
        String snapshot = CheckReport.capture(dataMap, LOG_DATE_FORMAT);
        FoliaScheduler.runAsync(this, () -> {
            try {
                CheckReport.save(violationsSnapshotFile, snapshot);
            } catch (IOException e) {
                getLogger().warning("Could not save violation snapshot: " + e.getMessage());
            }
        });
    }

    /* LIFECYCLE */

    @Override
    public void onDisable() {
        // These flags are cleared before anything else, so code still running during shutdown sees
        // the plugin as inactive.
        softReloadRecoveryScheduled = false;
        packetEventsAvailable = false;
        if (tpsMonitor != null) tpsMonitor.stop();
        // The handler field is cleared before shutting the handler down, so a second disable call
        // finds nothing to shut down.
        Object handler = activeHandler;
        activeHandler = null;
        if (handler != null) {
            try {
                if (handler instanceof PacketEventsHandler packetHandler) packetHandler.shutdown();
                else if (handler instanceof SessionLifecycle pipeline) pipeline.shutdown();
            } catch (Throwable ignored) {}
        }
        if (loggingManager != null) loggingManager.shutdown();
        if (rollbackManager != null) rollbackManager.shutdown();
        if (violationHistoryStore != null) {
            violationHistoryStore.close();
            violationHistoryStore = null;
        }
        if (asyncCheckProcessor != null) asyncCheckProcessor.shutdown();
        if (replayRecorder != null) replayRecorder.shutdown();
        // Each player is wrapped in its own try, so one failing player does not stop violation
        // logging or cleanup for the rest.
        for (Player p : Bukkit.getOnlinePlayers()) {
            try {
                PlayerData data = dataMap.get(p.getUniqueId());
                if (data != null) {
                    try { data.actor().clear(); } catch (Throwable ignored) {}
                    Map<String, Integer> violations = data.getCheckViolationCounts();
                    if (violations != null && !violations.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        // Entries tagged RELOAD record the counts that would otherwise be lost
                        // when the data map is cleared below.
                        sb.append(LOG_DATE_FORMAT.format(new Date())).append(" | ").append(p.getName()).append(" (RELOAD) | ");
                        violations.forEach((k, v) -> sb.append(k).append("=").append(v).append(" "));
                        appendViolationLog(sb.toString().trim());
                    }
                }
                cleanupPlayerState(p);
            } catch (Throwable ignored) {}
        }
        // The map is cleared only after the loop above, because that loop reads each player's data
        // from it.
        dataMap.clear();
        PacketEventsBridge.unloadListenersOnly();
        unregisterClientChannels();
        if (guiManager != null) guiManager.saveSpyToggles();
        // Listeners are unregistered and then all tasks are cancelled last, so no event or timer
        // can reach state that has already been torn down.
        HandlerList.unregisterAll((Listener) this);
        FoliaScheduler.cancelAll(this);
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (isModListChannel(channel)) {
            try {
                String modList = decodeModList(channel, message);
                if (!modList.isEmpty() && clientDetectionEngine != null) {
                    clientDetectionEngine.analyzeFMLModList(player, modList);
                }
            } catch (Exception e) { }
        }
    }

    private void registerClientChannels() {
        String[] channels = {"fml:hs", "FML|HS", "fml:modlist"};
        for (String channel : channels) {
            try {
                getServer().getMessenger().registerIncomingPluginChannel(this, channel, this);
                getServer().getMessenger().registerOutgoingPluginChannel(this, channel);
            } catch (Throwable ignored) {}
        }
    }

    private void unregisterClientChannels() {
        String[] channels = {"fml:hs", "FML|HS", "fml:modlist"};
        for (String channel : channels) {
            try {
                getServer().getMessenger().unregisterIncomingPluginChannel(this, channel, this);
                getServer().getMessenger().unregisterOutgoingPluginChannel(this, channel);
            } catch (Throwable ignored) {}
        }
    }

    private boolean isModListChannel(String channel) {
        // Channel names are matched ignoring case, for both the modern and legacy names.
        return channel != null && (channel.equalsIgnoreCase("fml:hs") || channel.equalsIgnoreCase("FML|HS") || channel.equalsIgnoreCase("fml:modlist"));
    }

    private String decodeModList(String channel, byte[] message) {
        if (message == null || message.length == 0) return "";
        if (channel.equalsIgnoreCase("fml:hs") || channel.equalsIgnoreCase("FML|HS")) {
            return decodeLegacyFmlHandshake(message);
        }
        return cleanClientString(new String(message, StandardCharsets.UTF_8));
    }

    /**
     * Parses the legacy handshake as single-byte-length-prefixed strings taken in pairs: a mod
     * name, then its version, joined as "name:version" and separated by commas. For example, a
     * payload of [3,'a','b','c',3,'1','.','0'] gives "abc:1.0". Each length fits in one unsigned
     * byte, so no single string can exceed 255 bytes.
     */
    private String decodeLegacyFmlHandshake(byte[] message) {
        StringBuilder mods = new StringBuilder();
        int index = 0;
        // A leading byte of 2 means two header bytes come before the first string, so parsing
        // starts at index 2.
        if (message.length > 0 && message[0] == 2) index = 2;
        boolean readVersion = false;
        String modName = null;
        while (index < message.length) {
            int len = message[index++] & 0xFF;
            // A zero length or a string that would run past the end stops parsing. Pairs already
            // read are kept, and a trailing name without a version is dropped.
            if (len <= 0 || index + len > message.length) break;
            String value = cleanClientString(new String(message, index, len, StandardCharsets.UTF_8));
            index += len;
            // Strings that clean down to nothing are skipped without affecting which slot (name or
            // version) comes next.
            if (value.isEmpty()) continue;
            if (!readVersion) {
                modName = value;
                readVersion = true;
                continue;
            }
            if (mods.length() > 0) mods.append(',');
            mods.append(modName).append(':').append(value);
            modName = null;
            readVersion = false;
        }
        // If no complete pair was found, the whole raw payload is returned as text, so the caller
        // still receives something to analyse.
        if (mods.length() > 0) return mods.toString();
        return cleanClientString(new String(message, StandardCharsets.UTF_8));
    }

    /**
     * Reads a VarInt length prefix of 7 bits per byte, low bits first, with the high bit meaning
     * "more bytes follow". For example, 0x05 followed by "hello" gives length 5 and returns
     * "hello".
     */
    public String decodePluginString(byte[] message) {
        if (message == null || message.length == 0) return "";
        try {
            int offset = 0;
            int length = 0;
            int shift = 0;
            byte read;
            do {
                // The shift limit allows at most five prefix bytes, matching a 32-bit VarInt, and
                // running out of bytes aborts to the fallback.
                if (offset >= message.length || shift > 28) throw new IllegalArgumentException("Invalid string length");
                read = message[offset++];
                length |= (read & 0x7F) << shift;
                shift += 7;
            } while ((read & 0x80) != 0);
            // Only lengths from 1 to 64 that fit inside the message are accepted. Any other prefix
            // makes the method decode the whole array, prefix bytes included.
            if (length > 0 && length <= 64 && offset + length <= message.length) {
                return new String(message, offset, length, StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) {
        }
        return new String(message, StandardCharsets.UTF_8);
    }


    /**
     * Keeps only printable ASCII (32 to 126), removes the " (Velocity)" suffix, then trims. A null
     * input gives "". For example, "§fLunar (Velocity)" becomes "fLunar", because '§' is dropped
     * but the color letter after it stays.
     */
    public String cleanClientString(String input) {
        if (input == null) return "";
        StringBuilder clean = new StringBuilder();
        for (char c : input.toCharArray()) {
            if (c >= 32 && c <= 126) {
                clean.append(c);
            }
        }
        return clean.toString().replace(" (Velocity)", "").trim();
    }

    private void sendClientModProbe(Player player) {
        // Uses the lowercase channel if it is registered for outgoing messages, and otherwise
        // falls back to the uppercase form. Send failures are swallowed so that a join is never
        // interrupted.
        String channel = Bukkit.getServer().getMessenger().isOutgoingChannelRegistered(this, "fml:hs")
                ? "fml:hs"
                : "FML|HS";
        try {
            player.sendPluginMessage(this, channel, new byte[] { (byte) 0xFE, 0x00 });
            player.sendPluginMessage(this, channel, new byte[] { 0x00, 0x02, 0x00, 0x00, 0x00, 0x00 });
            player.sendPluginMessage(this, channel, new byte[] { 0x02, 0x00, 0x00, 0x00, 0x00 });
        } catch (Throwable ignored) {
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player player = e.getPlayer();
        entityIdCache.put(player.getEntityId(), player);
        if (sessionTracker != null) sessionTracker.onPlayerJoin(player);
        if (altCorrelationService != null) altCorrelationService.onPlayerJoin(player);
        if (clientDetectionEngine != null) clientDetectionEngine.onPlayerJoin(player);

        // Delayed join tasks run in this order: effects snapshot (1 tick), mod probe (10),
        // PacketEvents notice (15), brand sync (40), update notice (80). Each task rechecks
        // isOnline because the player may have left by then.
        FoliaScheduler.runForEntityLater(this, player, () -> {
            try {
                if (player.isOnline() && grimBridge != null && grimBridge.isPresent()) {
                    grimBridge.syncClientBrand(player);
                }
            } catch (Throwable ignored) {}
        }, 40L);

        FoliaScheduler.runForEntityLater(this, player, () -> {
            if (player.isOnline()) sendClientModProbe(player);
        }, 10L);

        // Assumes guiManager and updateChecker are already set; unlike the other services, these
        // two are not null-checked.
        if (player.isOp() || player.hasPermission("novaac.alerts")) {
            guiManager.loadStaffPrefs(player);
            FoliaScheduler.runForEntityLater(this, player, () -> updateChecker.notifyIfNeeded(player), 80L);
        }

        if (!isUsingPacketEvents()
                && (player.isOp() || player.hasPermission("novaac.admin"))) {
            FoliaScheduler.runForEntityLater(this, player, () -> {
                if (player.isOnline() && !isUsingPacketEvents()) {
                    notifyPacketEventsMissing(player);
                }
            }, 15L);
        }

        PlayerData data = getData(player);
        if (data != null) {
            // Resets movement state on join: a 20-unit teleport exemption, a fresh simulation and
            // an 8.0 warmup buffer. This keeps the spawn position from being simulated as
            // movement.
            data.setTeleportExemption(20);
            data.resetSimulationState();
            data.setBuffer("SimWarmup", 8.0);

            String earlyBrand = BrandCache.consume(player.getUniqueId());
            // The early brand replaces only a missing, "Unknown" or "Vanilla" client type. It
            // never replaces a more specific type that was already detected.
            if (earlyBrand != null && !earlyBrand.isEmpty()
                    && (data.getClientType() == null
                       || "Unknown".equals(data.getClientType())
                       || "Vanilla".equals(data.getClientType()))) {
                data.setClientType(earlyBrand);
                if (clientDetectionEngine != null) clientDetectionEngine.analyzeHandshake(player, earlyBrand);
            }
        }

        // Players who are not authorized have the ban hammer taken away on every join.
        if (!isAuthorized(player)) {
            removeBanHammer(player);
        }

        if (data != null) {
            // Effects present one tick after join are recorded as trusted, so effects the player
            // already had are not flagged.
            FoliaScheduler.runForEntityLater(this, player, () -> {
                if (player.isOnline()) {
                    for (PotionEffect eff : player.getActivePotionEffects()) {
                        data.addTrustedEffect(eff.getType(), eff.getAmplifier());
                    }
                    data.setOldCombatMechanics(false);
                }
            }, 1L);
        }

        // Rileva se il giocatore è Bedrock al join
        if (data != null) {
            // Runs after the early-brand step, so a Bedrock detection overrides any brand set
            // above. The Bedrock flag is written in both cases so that it is cleared on a
            // non-Bedrock join.
            boolean isBedrock = BedrockDetection.isBedrockPlayer(player, data);
            if (isBedrock) {
                data.setClientType("Bedrock");
            }
            // Aggiorna comunque isBedrockPlayer
            data.setBedrockPlayer(isBedrock);
        }

        // ─── Join/returned message (polls until client brand is confirmed) ─────
        // Polls every 20 ticks (1s) until brand is non-Unknown, up to 120 ticks (6s) max.
        final int[] ticksWaited = {0};
        final int MAX_WAIT_TICKS = 120; // 6 seconds max

        // Single-element arrays let the lambda cancel its own task and count ticks, because
        // captured locals must be effectively final. The task handle is stored before the first
        // run, which happens 20 ticks later.
        final Object[] brandTask = {null};
        brandTask[0] = FoliaScheduler.runForEntityTimer(this, player, () -> {
            if (!player.isOnline()) {
                FoliaScheduler.cancel(brandTask[0]);
                return;
            }
            // Without player data the client counts as "Vanilla", so the message is resolved on
            // the first run.
            String client = data != null ? data.getClientType() : "Vanilla";
            boolean resolved = client != null
                    && !client.isBlank()
                    && !"Unknown".equalsIgnoreCase(client);

            // The counter goes up by 20 on each run. The sixth run brings it to 120, so the
            // message goes out about 6 seconds after join at the latest, even if the client is
            // still "Unknown".
            ticksWaited[0] += 20;
            if (!resolved && ticksWaited[0] < MAX_WAIT_TICKS) {
                return; // nothing yet, check again in 1s
            }

            // Brand known OR timeout: fire the message once then cancel
            FoliaScheduler.cancel(brandTask[0]);
            if (!getConfig().getBoolean("client-brand.join-message.enabled", true)) return;

            boolean isBedrock = data != null && data.isBedrockPlayer();
            boolean hasPlayedBefore = player.hasPlayedBefore();
            String actionRaw;
            if (hasPlayedBefore) {
                actionRaw = getConfig().getString("client-brand.join-message.returned", "returned");
            } else {
                actionRaw = getConfig().getString("client-brand.join-message.firstjoin", "joined");
            }
            String action = ChatColor.translateAlternateColorCodes('&', actionRaw);
            String bedrockTag = isBedrock ? "[Bedrock] " : "";
            String msg = getGradientPrefix() + " - " + bedrockTag + player.getName() + " " + action + " using " + client;

            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.isOp() || p.hasPermission("novaac.alerts")) {
                    p.sendMessage(msg);
                }
            }
        }, 20L, 20L);
    }

    // --- GETTER ---
    public CombatCheck getCombatProcessor() { return combatProcessor; }
    public InventoryClickCheck getInventoryCheck() { return inventoryCheck; }
    public MovementProcessor getMovementProcessor() { return movementProcessor; }

    public AdaptiveSamplingSystem getAdaptiveSamplingSystem() {
        return adaptiveSamplingSystem;
    }

    public StatisticalAnomalyCheck getStatisticalAnomalyCheck() {
        return statisticalAnomalyCheck;
    }

    public boolean isRollbackEnabled() { return rollbackEnabled; }

    /**
     * The newer key takes priority whenever it is present, even if set to false. The legacy combat
     * key is read only when the newer key is absent.
     */
    public boolean isImpossibleActionBlockEnabled() {
        if (this.getConfig().contains("protections.impossible-actions.enabled")) {
            return this.getConfig().getBoolean("protections.impossible-actions.enabled", false);
        }
        return this.getConfig().getBoolean("combat.probability-mitigation.enabled", false);
    }

    public void cancelImpossibleCombat(org.bukkit.event.Cancellable event) {
        if (event == null || !isImpossibleActionBlockEnabled()) return;
        event.setCancelled(true);
    }

    public boolean isBlockInteractionCheck(String cat, String check) {
        String c = check == null ? "" : check.toLowerCase(java.util.Locale.ROOT);
        String category = cat == null ? "" : cat.toLowerCase(java.util.Locale.ROOT);
        // A "block" category matches any check name. Otherwise the check is matched by
        // case-insensitive substring, so a name such as "ScaffoldA" also counts.
        if ("block".equals(category)) return true;
        return c.contains("scaffold")
                || c.contains("fastplace")
                || c.contains("fastbreak")
                || c.contains("airplace")
                || c.contains("liquidair")
                || c.contains("tower")
                || c.contains("nuker")
                || c.contains("blockreach")
                || c.contains("noswing")
                || c.contains("hardness")
                || c.contains("ghosthand")
                || c.contains("breaker");
    }

    public void cancelImpossibleBlockAction(org.bukkit.event.Cancellable event, Player player, PlayerData data) {
        if (!isImpossibleActionBlockEnabled() || event == null) return;
        event.setCancelled(true);
        // Restores the replaced block state without physics. If no replaced state is available,
        // the placed block is set to air, but only if it is solid. This runs on the location's
        // scheduler so that the world is modified from the owning thread.
        if (event instanceof org.bukkit.event.block.BlockPlaceEvent placeEvent) {
            org.bukkit.block.BlockState replaced = placeEvent.getBlockReplacedState();
            org.bukkit.block.Block placed = placeEvent.getBlockPlaced();
            if (placed != null && placed.getWorld() != null) {
                Location loc = placed.getLocation().clone();
                FoliaScheduler.runAtLocation(this, loc, () -> {
                    try {
                        if (replaced != null) {
                            replaced.update(true, false);
                        } else if (loc.getBlock().getType().isSolid()) {
                            loc.getBlock().setType(org.bukkit.Material.AIR, false);
                        }
                    } catch (Throwable ignored) {}
                });
            }
            // Clears the recorded last placement so that a cancelled place does not feed later
            // block checks.
            if (data != null) data.updateBlockPlace(null);
        } else if (event instanceof org.bukkit.event.block.BlockBreakEvent breakEvent) {
            org.bukkit.block.Block block = breakEvent.getBlock();
            if (block == null || block.getWorld() == null) return;
            Location loc = block.getLocation().clone();
            // The state is captured now, before the break is processed. The scheduled task
            // rewrites it only if the block became air or changed type.
            org.bukkit.block.BlockState prior = block.getState();
            FoliaScheduler.runAtLocation(this, loc, () -> {
                try {
                    if (loc.getBlock().getType() == org.bukkit.Material.AIR
                            || !loc.getBlock().getType().equals(prior.getType())) {
                        prior.update(true, false);
                    }
                } catch (Throwable ignored) {}
            });
        }
    }

    /** Imposta il flag rollback e lo persiste in config.yml. */
    public void setRollbackEnabled(boolean enabled) {
        // Stores the flag in memory and writes it to config.yml at once, so it survives a reload.
        this.rollbackEnabled = enabled;
        this.getConfig().set("rollback.enabled", enabled);
        this.saveConfig();
    }

    // Alias
    public boolean isAnticheatEnabled() { return anticheatEnabled; }
    public boolean getAnticheatEnabled() { return anticheatEnabled; }

    public boolean isTpsPauseActive() { return tpsPauseActive; }
    public boolean isLowTps() { return isTpsPauseActive(); }

    private void startTpsPauseMonitor() {
        FoliaScheduler.runTimer(this, () -> {
            updateTpsPauseState(true);
            if (statsManager != null && tpsMonitor != null) {
                statsManager.recordTps(tpsMonitor.getTPS());
            }
        }, 20L, 20L);
    }

    /**
     * Uses hysteresis so the state does not flip back and forth near one threshold. With the
     * defaults, the pause starts when TPS drops below 16.0 and ends only when TPS rises above
     * 17.0. Returns the state after the update.
     */
    private boolean updateTpsPauseState(boolean notifyStaff) {
        if (tpsMonitor == null) return tpsPauseActive;

        boolean enabled = getConfig().getBoolean("tps-pause.enabled", true);
        double pauseBelow = getConfig().getDouble("tps-pause.below", 16.0);
        double resumeAbove = getConfig().getDouble("tps-pause.resume-above", 17.0);
        // If resume-above is not greater than below, the band collapses, so it is forced to below
        // + 1.0. For example, below 16 and resume-above 15 becomes resume-above 17.
        if (resumeAbove <= pauseBelow) {
            resumeAbove = pauseBelow + 1.0;
        }

        boolean previous = tpsPauseActive;
        double tps = tpsMonitor.getTPS();

        if (!enabled) {
            tpsPauseActive = false;
        } else if (!tpsPauseActive && tps < pauseBelow) {
            tpsPauseActive = true;
            if (statsManager != null) statsManager.addTpsPause();
        } else if (tpsPauseActive && tps > resumeAbove) {
            tpsPauseActive = false;
        }

        if (notifyStaff && previous != tpsPauseActive) {
            notifyStaffTpsPause(tpsPauseActive, tps);
        }
        return tpsPauseActive;
    }

    private void notifyStaffTpsPause(boolean paused, double tps) {
        long now = System.currentTimeMillis();
        // Only pause notices are throttled, to one per 10 seconds. A resume notice is always sent
        // and also resets the throttle timestamp.
        if (paused && now - lastTpsPauseNotification < 10_000L) return;
        lastTpsPauseNotification = now;

        String state = paused ? "paused" : "resumed";
        String message = paused
                ? getGradientPrefix() + " - Anticheat " + state + " due to server TPS ("
                    + String.format("%.2f", tps) + ")"
                : getGradientPrefix() + " - Anticheat is active again (TPS "
                    + String.format("%.2f", tps) + ")";

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.isOp() || p.hasPermission("novaac.alerts") || p.hasPermission("novaac.admin")) {
                p.sendMessage(message);
            }
        }
        getLogger().warning("[NovaAC] Anticheat " + state + " due to server TPS (" + String.format("%.2f", tps) + ")");
    }

    /**
     * isAuthorized and isPluginAdmin check the same rule: op or novaac.admin.
     */
    public boolean isAuthorized(Player p) { return _guardedBool(p.isOp() || p.hasPermission("novaac.admin")); }

    /** Returns true if the player has the bypass permission. */
    public boolean hasBypass(Player player) {
        return _guardedBool(player.hasPermission("novaac.bypass"));
    }

    public boolean isPluginAdmin(Player p) { return _guardedBool(p.isOp() || p.hasPermission("novaac.admin")); }

    public String getGradientPrefix() {
        return net.md_5.bungee.api.ChatColor.of("#004eff").toString() + "§lN" +
               net.md_5.bungee.api.ChatColor.of("#0070ff").toString() + "§lo" +
               net.md_5.bungee.api.ChatColor.of("#0092ff").toString() + "§lv" +
               net.md_5.bungee.api.ChatColor.of("#00b4ff").toString() + "§la" +
               net.md_5.bungee.api.ChatColor.of("#00d6ff").toString() + "§lA" +
               net.md_5.bungee.api.ChatColor.of("#00f8ff").toString() + "§lC";
    }

    private double estimateAlertConfidence(PlayerData data, String normalizedCheck, String displayCheck,
                                           String category, String info) {
        return ConfidenceEstimator.estimate(data, normalizedCheck, displayCheck, category, info, tpsMonitor);
    }

    public void sendAlert(Player cheater, String check, String info, org.bukkit.event.Cancellable event) {
        sendAlert(cheater, check, info, event, null);
    }

    /**
     * Returns early when the anticheat is off, while TPS pausing is active, or for players with
     * bypass; event may be null, and categoryOverride replaces the derived category only when
     * non-empty.
     */
    public void sendAlert(Player cheater, String check, String info, Cancellable event, String categoryOverride) {
        if (!_guardedBool(isAnticheatEnabled())) return;
        if (updateTpsPauseState(true)) return;
        if (_guardedBool(hasBypass(cheater))) return;

        if (statsManager != null) statsManager.addFlag(check);
        anticheat.CheckMetrics.recordAlert(check);

        // The check key is cut at the first " (" or otherwise at the first "-", so "Speed (A)" and
        // "speed-b" both reduce to "speed"; only the first matching separator is applied.
        String c = anticheat.CheckRegistry.normalize(check);

        if (c.contains(" (")) {
            c = c.split(" \\(")[0].toLowerCase();
        } else if (c.contains("-")) {
            c = c.split("-")[0].toLowerCase();
        }

        if (c.equals("elytra") || c.equals("extraelytra")) {
            c = "elytrafly";
        }

        if (c.equals("blatant")) {
            c = "blatantmove";
        }

        String cat;
        // A "bedrock" prefix selects the bedrock category and is stripped, so "bedrockfly" is
        // looked up as check "fly" under "bedrock".
        if (c.startsWith("bedrock")) {
            cat = "bedrock";
            c = c.substring("bedrock".length());
        } else {
            cat = anticheat.CheckRegistry.categoryFor(c);
        }
        // The override is applied before resolveCheckCategory, so the config can still remap it.
        if (categoryOverride != null && !categoryOverride.isEmpty()) cat = categoryOverride;

        cat = configManager.resolveCheckCategory(cat, c);
        if (!configManager.isCheckEnabled(cat, c)) return;
        anticheat.CheckRegistry.CheckDefinition checkDefinition = anticheat.CheckRegistry.definitionFor(cat, c);
        boolean heuristicOnly = checkDefinition != null && "heuristic".equals(checkDefinition.evidence());
        if (checkDefinition != null && checkDefinition.experimental() && !anticheat.CheckRegistry.isExperimentalAllowed(this)) {
            getLogger().log(Level.FINE, "Suppressed experimental check alert: " + c);
            return;
        }

        boolean lagbackEnabled = isLagbackEnabled(cat, c);
        int lagbackVl = getLagbackVl(cat, c);

        PlayerData data = getData(cheater);
        // Per-player disabling is tested against the raw check name, not the normalized key.
        if (data == null || data.isCheckDisabledForPlayer(check)) return;

        long now = System.currentTimeMillis();

        data.updateAdaptiveProfile();
        anticheat.CheatCorrelator.correlate(data, c, now);

        double confidence = estimateAlertConfidence(data, c, check, cat, info);
        // Info containing "blatant" or "impossible" raises confidence to at least 2.6 and bypasses
        // a refused ensemble gate, so these flags always reach the false-positive filter.
        String infoLower = info == null ? "" : info.toLowerCase(java.util.Locale.ROOT);
        boolean blatantInfo = infoLower.contains("blatant") || infoLower.contains("impossible");
        if (blatantInfo) confidence = Math.max(confidence, 2.6d);
        anticheat.EnsembleGate.GateResult ensembleGate = PunishmentGate.gate(cheater, data, cat, c, info, confidence);
        // A refused gate and a refused false-positive filter both decay behavioural risk (0.08 and
        // 0.10) instead of recording a violation.
        if (!ensembleGate.allow() && !blatantInfo) {
            data.decayBehavioralRisk(0.08d);
            return;
        }
        confidence = Math.max(confidence, ensembleGate.score());
        // Reapplied because the ensemble score merge above must never lower a blatant flag below
        // 2.6.
        if (blatantInfo) confidence = Math.max(confidence, 2.6d);
        // Candidate signal weight is capped at 2.2; confidence 4.0 gives 4.0 * 0.45 = 1.8, while
        // 5.0 would give 2.25 and is cut to 2.2.
        data.registerSignal("alert-candidate-" + c, Math.min(2.2d, confidence * 0.45d), now);
        data.registerSignal("ensemble-" + ensembleGate.domain().name().toLowerCase(), ensembleGate.score(), now);
        if (!data.allowAlertByFalsePositiveFilter(c, now, confidence, cat)) {
            data.decayBehavioralRisk(0.10d);
            return;
        }

        data.recordViolation();
        data.incrementViolationCount();
        data.recordCheckFlag(c);
        // VL is counted per raw check name, so "Speed (A)" and "Speed (B)" keep separate VLs
        // although they share the key "speed".
        int vl = data.incrementCheckViolation(check);

        // Movement checks lag back at a lower VL, from the first flag when confidence is high.
        int effectiveLagbackVl = lagbackVl;
        if ("movement".equalsIgnoreCase(cat)
                || "simulation".equalsIgnoreCase(c)
                || "fly".equalsIgnoreCase(c)
                || "speed".equalsIgnoreCase(c)
                || "strafe".equalsIgnoreCase(c)) {
            // Never raises the configured VL; with lagbackVl 5, confidence 2.4 or more lags back
            // at VL 1, otherwise at VL 2.
            effectiveLagbackVl = Math.min(lagbackVl, confidence >= 2.4d ? 1 : 2);
        }
        // Impossible block actions are cancelled on every flag, independent of the lagback
        // threshold below.
        if (isImpossibleActionBlockEnabled() && isBlockInteractionCheck(cat, c) && event != null) {
            cancelImpossibleBlockAction(event, cheater, data);
            if (check.equalsIgnoreCase("Scaffold") || c.contains("scaffold") || c.contains("place")) {
                org.bukkit.Location lastBlock = data.getLastBlockLocation();
                if (lastBlock != null) {
                    try {
                        // The block is cleared on the location's region thread; solidity is
                        // rechecked there because the block may have changed before the task runs.
                        anticheat.FoliaScheduler.runAtLocation(this, lastBlock, () -> {
                            if (lastBlock.getBlock().getType().isSolid()) {
                                lastBlock.getBlock().setType(org.bukkit.Material.AIR, false);
                            }
                        });
                    } catch (Exception ignored) {}
                }
            }
        }

        // Lagback needs the check's own setting, the global rollback switch and the VL threshold
        // all at once.
        if (lagbackEnabled && rollbackEnabled && vl >= effectiveLagbackVl) {
            if (event != null && isLagbackEventCancelEnabled(cat, c)) {
                event.setCancelled(true);
            }

            if (isImpossibleActionBlockEnabled() && isBlockInteractionCheck(cat, c) && event != null) {
                cancelImpossibleBlockAction(event, cheater, data);
            }

            if (check.equalsIgnoreCase("Scaffold") || c.contains("scaffold")) {
                org.bukkit.Location lastBlock = data.getLastBlockLocation();
                if (lastBlock != null) {
                    try {
                        anticheat.FoliaScheduler.runAtLocation(this, lastBlock, () -> {
                            if (lastBlock.getBlock().getType().isSolid()) {
                                lastBlock.getBlock().setType(org.bukkit.Material.AIR, false);
                            }
                        });
                    } catch (Exception ignored) {}
                }
            }

            if (event instanceof PlayerMoveEvent) {
                // Move events go straight to the movement rollback, which relies on
                // rollbackManager being set whenever rollbackEnabled is true.
                rollbackManager.applyMovementRollback(cheater, data, event);
            } else if (rollbackManager != null && !"block".equalsIgnoreCase(cat)) {
                Location pin = data.getPersistentRollbackLocation();
                if (pin == null) pin = cheater.getLocation();
                rollbackManager.teleportToSafeLocation(cheater, data, pin, 3);
            }

            // Simulation, speed and fly alert at most every 50 ms from this path; all other checks
            // every 800 ms.
            long alertGap = (!"simulation".equalsIgnoreCase(c) && !"speed".equalsIgnoreCase(c) && !"fly".equalsIgnoreCase(c)) ? 800 : 50;

            if (now - data.getLastAlertTime(check) > alertGap) {
                data.setLastAlertTime(check, now);
                data.setLastAlertTime(now);

                boolean earlyPunishEnabled = isPunishmentEnabled(cat, c);
                // The threshold is computed only when punishment is on; 0 makes sendStaffAlert
                // show "xVL" instead of "VL/threshold".
                int earlyThreshold = earlyPunishEnabled ? computePunishmentThreshold(cat, c, cheater) : 0;
                for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
                    if (p.isOp() || p.hasPermission("novaac.verbose") || p.hasPermission("novaac.alerts")) {
                        sendStaffAlert(p, data, check, vl, earlyThreshold, earlyPunishEnabled,
                                info, confidence, cat, false);
                    }
                }
            }
        }

        // Effectively-final copies for the entity task, which may run later on another thread.
        final String finalC = c;
        final String finalCat = cat;
        final double finalConfidence = confidence;

        try {
            anticheat.FoliaScheduler.runForEntity(this, cheater, () -> {
                // The task can run after the player has left; only survival and adventure players
                // get logging or punishment.
                if (!cheater.isOnline()) return;

                GameMode gm = anticheat.PlayerStates.gameMode(cheater);
                if (gm != GameMode.SURVIVAL && gm != GameMode.ADVENTURE) return;

                boolean punishEnabled = isPunishmentEnabled(finalCat, finalC);
                int baseTrigger = getPunishmentVl(finalCat, finalC);
                double tpsScale = (tpsMonitor != null && "movement".equals(finalCat)) ? tpsMonitor.getScaleFactor() : 1.0;
                // Matches computePunishmentThreshold; with base 10, multiplier 1.5, TPS scale 1.2
                // and variant 1.0 the threshold is ceil(18.0) = 18.
                int threshold = (int) Math.ceil(baseTrigger * getThresholdMultiplier(finalCat, finalC) * tpsScale * getPlayerVariantMultiplier(cheater));

                boolean heuristicCorroborated = data.getRecentViolationCount() >= 3 && data.getCrossCheckCorrelationBonus() > 0.10d;
                // Preset 1 or lower never punishes; heuristic-only checks also need at least 3
                // recent violations and a cross-check bonus above 0.10.
                boolean isPunishable = punishEnabled && activePreset > 1
                                        && PunishmentGate.allowPunishment(data, finalCat, finalC, vl, threshold, heuristicOnly, heuristicCorroborated);

                if (finalC.contains("fastbreak")) {
                    if (!anticheat.PlayerStates.isSurvival(cheater)) return;
                }

                String cLower = check.toLowerCase();
                boolean isHighFreq = cLower.contains("timer") || cLower.contains("noslow") ||
                        cLower.contains("scaffold") || cLower.contains("autoclick");
                // Check history grows every 20 VL (20, 40, ...) except for high-frequency checks,
                // which would reach these marks too fast.
                if (!isHighFreq && vl > 0 && vl % 20 == 0) {
                    data.incrementCheckHistory(check);
                }

                if (finalCat.equals("movement")) data.incrementMovementFailedChecks();

                double vmod = getPlayerVariantMultiplier(cheater);
                int alertFreq = getConfig().getInt("alerts_frequency", 1);
                if (alertFreq < 1) alertFreq = 1;

                boolean shouldSendAlert = false;
                // With frequency 1 every VL alerts; otherwise the first alert comes at round(2 or
                // 3 * variant), at least 1, and then every alertFreq VL after it.
                int triggerVl = (alertFreq == 1) ? 1 : (int) Math.max(1, Math.round((finalConfidence >= 2.9 ? 2 : 3) * vmod));

                if (alertFreq > 1 && finalC.equals("spider")) {
                    triggerVl = (int) Math.max(1, Math.round(2 * vmod));
                }

                if (finalCat.equals("combat")) {
                    // Combat alerts on every flag below VL 20 when there are two recent violations
                    // or confidence is 3.0 or more.
                    if (vl < 20 && (data.getRecentViolationCount() >= 2 || finalConfidence >= 3.0)) {
                        shouldSendAlert = true;
                    } else if (vl == triggerVl || (vl > triggerVl && (vl - triggerVl) % alertFreq == 0)) {
                        shouldSendAlert = true;
                    }
                } else if (finalC.equals("simulation") || finalC.equals("speed") || finalC.equals("fly")
                        || finalC.equals("flyblatantsim") || finalC.equals("vanillafly")) {
                    // This reads the time possibly just set by the lagback path, so a flag at the
                    // same instant gives gap 0 and alerts only at VL 1.
                    long gap = now - data.getLastAlertTime(check);
                    if (gap > 40 || vl == 1) {
                        shouldSendAlert = true;
                    }
                } else {
                    if (vl == triggerVl || (vl > triggerVl && (vl - triggerVl) % alertFreq == 0)) {
                        shouldSendAlert = true;
                    }
                }

                boolean checkLagbackOn = isLagbackEnabled(finalCat, finalC);
                // Constant teleport-back starts once per player; the active flag stops repeated
                // starts.
                if (rollbackEnabled && checkLagbackOn && data.getRecentViolationCount() >= 3) {
                    if (!data.isConstantTpbackActive()) {
                        data.setConstantTpbackActive(true);
                        startConstantTpback(cheater, data);
                    }
                }

                String shownCheck = bedrockTaggedCheck(data, check);
                loggingManager.logAlert(shownCheck, cheater.getName(), "VL=" + vl + " | " + info);
                if (violationHistoryStore != null) {
                    violationHistoryStore.record(cheater.getUniqueId(), cheater.getName(), check, vl, finalConfidence, info);
                }
                if (replayRecorder != null && getConfig().getBoolean("replay.record_alerts", true)) {
                    replayRecorder.flagSegment(cheater, shownCheck + " VL=" + vl + " " + (info != null ? info : ""));
                    replayRecorder.recordFrame(cheater);
                    replayRecorder.recordAction(cheater, "alert", check + "|" + vl + "|" + finalConfidence + "|" + (info != null ? info : ""));
                }
                if (discordManager != null) {
                    discordManager.sendAlert(cheater, shownCheck, info, vl, finalConfidence);
                }

                {
                    String infoStr = (info != null && !info.isEmpty()) ? " | " + info : "";
                    String warnLine = "[Warn] " + cheater.getName() + " | " + shownCheck + " | VL=" + vl + infoStr;
                    String consoleSep = "-".repeat(Math.max(16, warnLine.length()));
                    getLogger().warning(consoleSep);
                    getLogger().warning(warnLine);
                    getLogger().warning(consoleSep);
                }

                // Warn entries are kept only once the player's total VL over all checks is at
                // least 10.
                int totalViolations = data.getCheckViolationCounts().values().stream().mapToInt(Integer::intValue).sum();
                if (totalViolations >= 10) {
                    data.addWarnEntry(new WarnEntry(now, check, vl, info != null ? info : "", cheater.getName()));
                }

                int consoleWarnCount = data.getConsoleWarnCount(check);
                // Console warn count restarts at 1 at VL 5 and then rises at VL 15, 25 and 35,
                // stopping at 3.
                if (vl == 5) {
                    data.setConsoleWarnCount(check, 1);
                } else if (vl > 5 && (vl - 5) % 10 == 0 && consoleWarnCount < 3) {
                    data.setConsoleWarnCount(check, consoleWarnCount + 1);
                }

                if (shouldSendAlert) {
                    data.setLastAlertTime(check, now);
                    data.setLastAlertTime(now);

                    UUID cheaterId = cheater.getUniqueId();

                    // Staff see the threshold whenever punishment is enabled, even if the gate
                    // below would refuse it.
                    for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
                        if (p.isOp() || p.hasPermission("novaac.verbose") || p.hasPermission("novaac.alerts")) {
                            // Each staff message is sent on that staff member's own entity
                            // scheduler, rechecking that they are still online.
                            anticheat.FoliaScheduler.runForEntity(this, p, () -> {
                                if (p.isOnline()) {
                                    PlayerData staffData = getData(p);
                                    boolean playSound = staffData != null && staffData.shouldPlayAlertSound(cheaterId, check, finalCat);
                                    sendStaffAlert(p, data, check, vl, threshold,
                                            punishEnabled, info, finalConfidence, finalCat, playSound);
                                }
                            });
                        }
                    }
                }

                if (isPunishable && vl >= threshold) {
                    executePunishment(cheater, check, finalCat, finalC, data, vl, threshold);
                }
            });
        } catch (Exception ignored) {}

    }

    /**
     * Same formula as the threshold in sendAlert's entity task; both must change together.
     */
    private int computePunishmentThreshold(String cat, String c, Player cheater) {
        int baseTrigger = getPunishmentVl(cat, c);
        double tpsScale = (tpsMonitor != null && "movement".equals(cat)) ? tpsMonitor.getScaleFactor() : 1.0;
        return (int) Math.ceil(baseTrigger * getThresholdMultiplier(cat, c) * tpsScale * getPlayerVariantMultiplier(cheater));
    }

    /**
     * Bedrock players get a "Bedrock " prefix, so "Fly" becomes "Bedrock Fly" and "bedrockFly"
     * becomes "bedrock Fly"; others keep the name.
     */
    private static String bedrockTaggedCheck(PlayerData data, String check) {
        if (data == null || check == null || !data.isBedrockPlayer()) return check;
        if (check.regionMatches(true, 0, "bedrock", 0, 7)) {
            // Insert a space after the "bedrock" prefix when none follows.
            if (check.length() > 7 && Character.isLetterOrDigit(check.charAt(7))) {
                return check.substring(0, 7) + " " + check.substring(7);
            }
            return check;
        }
        return "Bedrock " + check;
    }

    private void sendStaffAlert(Player staff, PlayerData cheaterData, String check, int vl,
                                int threshold, boolean isPunishable, String info,
                                double confidence, String category, boolean playSound) {
        // Nothing is sent when the cheater's player object is gone; a staff member without data
        // gets the standard layout.
        Player cheater = cheaterData.getPlayer();
        if (cheater == null) return;

        PlayerData staffData = getData(staff);
        PlayerData.AlertDisplayMode mode = (staffData != null)
                ? staffData.getAlertDisplayMode()
                : PlayerData.AlertDisplayMode.STANDARD;

        // Wording switches at VL 10.
        String status = vl >= 10 ? "is probably using" : "suspected of using";
        String separator = "================================================";
        String prefix = getGradientPrefix();
        String playerName = cheater.getName();
        String checkUpper = bedrockTaggedCheck(cheaterData, check).toUpperCase();
        String vlStr = String.valueOf(vl);
        String confidenceStr = String.format("%.2f", confidence);
        String trustStr = String.format("%.2f", cheaterData.getTrustScore());
        String pingStr = String.valueOf(cheaterData.getPing());
        String tpsStr = String.format("%.1f", tpsMonitor != null ? tpsMonitor.getCurrentTPS() : 20.0);
        String clientStr = cheaterData.getClientType();
        String recentStr = String.valueOf(cheaterData.getRecentViolationCount());

        boolean showThreshold = isPunishable && threshold > 0;
        String thresholdPart = showThreshold ? "/" + threshold : "";
        String vlDisplay = showThreshold ? (vlStr + "/" + threshold) : ("x" + vlStr);

        switch (mode) {
            case COMPACT: {
                String infoText = "";
                // Compact reach alerts show only the first number in info, so "3.41 blocks"
                // becomes "3.41".
                if (info != null && !info.isEmpty() && check.toLowerCase(java.util.Locale.ROOT).contains("reach")) {
                    String dist = info.trim();
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("([0-9]+(?:\\.[0-9]+)?)").matcher(dist);
                    if (m.find()) dist = m.group(1);
                    infoText = " &8(&f" + dist + " blocks&8)";
                }
                String template = getMessage("alert_compact",
                        "%prefix% &8» &e%player% &7failed &c&l%check% &8(&f%vl_display%&8)%info%")
                        .replace("x%vl%", "%vl_display%");
                // %vl_display% is replaced before %vl%, since otherwise replacing %vl% would break
                // the longer placeholder.
                String msg = template
                        .replace("%vl_display%", vlDisplay)
                        .replace("%prefix%", prefix)
                        .replace("%player%", playerName)
                        .replace("%check%", checkUpper)
                        .replace("%vl%", vlStr)
                        .replace("%info%", infoText)
                        .replace("%status%", status);
                msg = ChatColor.translateAlternateColorCodes('&', msg);
                sendClickableAlertLine(staff, cheater, cheaterData, msg);
                break;
            }

            case DEBUG: {
                String infoText = (info != null && !info.isEmpty())
                        ? " &8[&f" + info + "&8]" : "";
                String headerTemplate = getMessage("alert_debug_header",
                        "%prefix% &8» &e%player% &7%status% &c&l%check% &7HACK &8[&f%vl_display%&8]%info%")
                        .replace("x%vl%", "%vl_display%");
                String header = headerTemplate
                        .replace("%vl_display%", vlDisplay)
                        .replace("%prefix%", prefix)
                        .replace("%player%", playerName)
                        .replace("%check%", checkUpper)
                        .replace("%vl%", vlStr)
                        .replace("%info%", infoText)
                        .replace("%status%", status);
                header = ChatColor.translateAlternateColorCodes('&', header);

                String vlTemplate = getMessage("alert_debug_vl",
                        "&7VL: &f%vl%%threshold_part% &7| Confidence: &f%confidence% &7| Trust: &f%trust%");
                String vlLine = ChatColor.translateAlternateColorCodes('&', vlTemplate
                        .replace("%vl%", vlStr)
                        .replace("%threshold_part%", thresholdPart)
                        .replace("%confidence%", confidenceStr)
                        .replace("%trust%", trustStr));

                String sysTemplate = getMessage("alert_debug_sys",
                        "&7Ping: &f%ping%ms &7| TPS: &f%tps% &7| Client: &f%client% &7| Category: &f%category%");
                String sysLine = ChatColor.translateAlternateColorCodes('&', sysTemplate
                        .replace("%ping%", pingStr)
                        .replace("%tps%", tpsStr)
                        .replace("%client%", clientStr)
                        .replace("%category%", category != null ? category : ""));

                String histTemplate = getMessage("alert_debug_hist",
                        "&7Recent violations: &f%recent_violations%");
                String histLine = ChatColor.translateAlternateColorCodes('&', histTemplate
                        .replace("%recent_violations%", recentStr));

                staff.sendMessage(separator);
                sendClickableAlertLine(staff, cheater, cheaterData, header);
                staff.sendMessage(vlLine);
                staff.sendMessage(sysLine);
                staff.sendMessage(histLine);
                staff.sendMessage(separator);
                break;
            }

            case STANDARD:
            default: {
                String infoText = (info != null && !info.isEmpty())
                        ? " &8[&f" + info + "&8]" : "";
                String template = getMessage("alert_standard",
                        getMessage("alert", "%prefix% &8» &e%player% &7%status% &c&l%check% &7HACK &8[&f%vl_display%&8]%info%"))
                        .replace("x%vl%", "%vl_display%");
                String msg = template
                        .replace("%vl_display%", vlDisplay)
                        .replace("%prefix%", prefix)
                        .replace("%player%", playerName)
                        .replace("%player_color%", "&e")
                        .replace("%check%", checkUpper)
                        .replace("%vl%", vlStr)
                        .replace("%info%", infoText)
                        .replace("%status%", status);
                msg = ChatColor.translateAlternateColorCodes('&', msg);

                staff.sendMessage(separator);
                sendClickableAlertLine(staff, cheater, cheaterData, msg);
                staff.sendMessage(separator);
                break;
            }
        }

        // Sound plays only when the staff member enabled it and the caller asked for it; an
        // unknown sound name plays nothing.
        if (staffData != null && staffData.isSoundAlertsEnabled() && playSound) {
            try {
                String soundName = staffData.getAlertSound();
                org.bukkit.Sound sound = getSafeSound(soundName);
                if (sound != null) {
                    staff.playSound(staff.getLocation(), sound, 1.0f, 1.0f);
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Sends a single alert line to a staff member, making it clickable to spectate the cheater.
     */
    private void sendClickableAlertLine(Player staff, Player cheater, PlayerData cheaterData, String msg) {
        TextComponent finalMsg = new TextComponent("");
        // Legacy colour codes are turned into components so the click and hover actions wrap the
        // whole coloured line.
        for (BaseComponent bc : TextComponent.fromLegacyText(msg)) {
            finalMsg.addExtra(bc);
        }

        // Click action: run spectate command
        finalMsg.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/novaac spectate " + cheater.getName()));

        // Hover text
        String hoverText = "Click to spectate " + cheater.getName() + " (" + cheaterData.getClientType() + ")";
        finalMsg.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[] { new Text(hoverText) }));

        staff.spigot().sendMessage(finalMsg);
    }
    private Sound getSafeSound(String soundName) {
        Sound fallback = Sound.BLOCK_NOTE_BLOCK_PLING;
        if (soundName == null || soundName.isBlank()) return fallback;
        try {
            Locale loc = Locale.ROOT;
            String normalized = soundName.toLowerCase(loc);
            NamespacedKey key = NamespacedKey.minecraft(normalized);
            Sound resolved = (Sound) Registry.SOUNDS.get(key);
            return resolved != null ? resolved : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Punishes a player whose violations reached the threshold. Messages, type and duration are
     * built on the calling thread; the kick, ban or command runs on the player's entity scheduler.
     * Does nothing for null, offline or bypass-permission players.
     */
    private void executePunishment(Player requestedPlayer, String check, String cat, String checkLow, PlayerData data, int vl, int threshold) {
        if (requestedPlayer == null) return;

        // Resolve the live player instance for this UUID; fall back to the given reference.
        Player livePlayer = null;
        try {
            // A stale reference from a check can point at an old session, so the online instance
            // for the same UUID is preferred when one exists.
            livePlayer = Bukkit.getPlayer(requestedPlayer.getUniqueId());
        } catch (Throwable ignored) {
            // Fall back to the provided reference.
        }
        Player player = (livePlayer != null) ? livePlayer : requestedPlayer;
        if (!player.isOnline()) return;

        if (player.hasPermission("novaac.bypass")) return;

        UUID punishId = player.getUniqueId();
        // Guards against overlapping punishments for one player: a second call while one is still
        // pending returns here without touching the count. Every path after this point must remove
        // the id again, or the player can never be punished again until restart.
        if (!punishInFlight.add(punishId)) {
            return;
        }

        // Compute the punishment decision data up front; the punishment itself is scheduled on the
        // player's entity via FoliaScheduler.
        data.incrementPunishmentCount();
        // The count is raised before the type and duration are resolved, so the first punishment
        // resolves as attempt 1 and selects the first gradual step.
        int count = data.getPunishmentCount();

        final String type = getPunishmentType(cat, checkLow, count);
        String reason = getMessage("ban_reason", getGradientPrefix() + " - Suspicious activity: %check%")
                .replace("%check%", check)
                .replace("%prefix%", getGradientPrefix());
        int punishHours = getPunishmentDurationHours(cat, checkLow, count);
        String rawKick = getPunishmentMessage(cat, checkLow);
        String kickMessage = ChatColor.translateAlternateColorCodes('&', applyPunishmentPlaceholders(rawKick, player.getName(), check, reason, punishHours)
                .replace("%prefix%", getGradientPrefix())
                .replace("%vl%", String.valueOf(vl))
                .replace("%threshold%", String.valueOf(Math.max(1, threshold)))
                .replace("%attempt%", String.valueOf(count))
                .replace("%action%", describePunishmentAction(type, punishHours)));

        // Failures in logging or the ban manager are caught here so they cannot stop the scheduled
        // kick below.
        try {
            if (type.equals("BAN")) {
                banManager.executeOnlineBan(player, check, reason, getPunishmentDurationHours(cat, checkLow, count));
            } else if (type.equals("KICK")) {
                loggingManager.logBan(player.getName(), check, "KICK", "KICK");
            } else if (type.equals("COMMAND")) {
                loggingManager.logBan(player.getName(), check, "COMMAND", "CMD");
            }
        } catch (Throwable loggingFailure) {
            getLogger().warning("Punishment logging failed for " + player.getName() + ": " + loggingFailure);
        }


        try {
            // If scheduling throws, the catch at the end releases the in-flight mark; otherwise
            // the task itself must release it on every exit.
            FoliaScheduler.runForEntity(this, player, () -> {
                // The player may have left between scheduling and running; the in-flight mark is
                // still cleared so a later session can be punished.
                if (!player.isOnline()) {
                    punishInFlight.remove(punishId);
                    return;
                }
                // Lightning effects at the player's location (visual only)
                try {
                    Location loc = player.getLocation();
                    for (int i = 0; i < 3; i++) {
                        loc.getWorld().strikeLightningEffect(loc);
                    }
                    loc.getWorld().playSound(loc, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.5f, 0.8f);
                    loc.getWorld().playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.2f, 0.6f);
                    // Repeating lightning strikes at the player's own location
                    int[] _ticks = {0};
                    final Object[] _task = {null};
                    // Repeats the effect every 5 ticks after a 1-tick delay and cancels itself on
                    // the ninth run, after 8 strikes. The one-element arrays let the lambda count
                    // runs and reach its own task handle.
                    _task[0] = FoliaScheduler.runAtLocationTimer(this, loc, () -> {
                        if (_ticks[0] >= 8) {
                            FoliaScheduler.cancel(_task[0]);
                            return;
                        }
                        try {
                            loc.getWorld().strikeLightningEffect(loc);
                            loc.getWorld().playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.0f, 1.0f);
                        } catch (Throwable ignored) {
                        }
                        _ticks[0]++;
                    }, 1L, 5L);
                } catch (Throwable ignored) {
                }

                recordPunishmentStat(type);
                try {
                    if (type.equals("KICK")) {
                        player.kickPlayer(kickMessage);
                    } else if (type.equals("BAN")) {
                        int hours = getPunishmentDurationHours(cat, checkLow, count);
                        try {
                            executeBanCommand(player, hours, reason, false);
                        } catch (Throwable banFailure) {
                            getLogger().warning("Ban command failed for " + player.getName() + ": " + banFailure);
                        }
                        // The player is kicked even if the ban command fails, so a BAN always at
                        // least removes the player.
                        player.kickPlayer(kickMessage);
                    } else if (type.equals("COMMAND")) {
                        String cmd = applyPunishmentPlaceholders(getPunishmentCommand(cat, checkLow), player.getName(), check, reason, getPunishmentDurationHours(cat, checkLow, count));
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                    }
                } catch (Throwable punishmentFailure) {
                    getLogger().warning("Punishment failed for " + player.getName() + ": " + punishmentFailure);
                    // NONE never kicks here, and a failed COMMAND is not turned into a kick.
                    if (!type.equals("NONE") && !type.equals("COMMAND")) {
                        try {
                            player.kickPlayer(kickMessage);
                        } catch (Throwable kickFailure) {
                            // Best effort only.
                        }
                    }
                }
                // NONE leaves the player's data untouched, so buffers and violation levels keep
                // building.
                if (type.equals("NONE")) {
                    punishInFlight.remove(punishId);
                    return;
                }

                try {
                    // Data is reset only after a real punishment, so the count that picked this
                    // attempt is read before the reset.
                    data.fullReset();
                } catch (Throwable resetFailure) {
                    // Best effort only.
                }
                getLogger().info("Punished " + player.getName() + " for " + check + " (Attempt #" + count + ")");
                punishInFlight.remove(punishId);
            });
        } catch (Throwable scheduleFailure) {
            punishInFlight.remove(punishId);
        }
    }

    /**
     * Text for the %action% placeholder. Zero or negative hours means permanent; whole days are
     * shown in days, so 48 gives "Banned for 2d" and 30 gives "Banned for 30h".
     */
    private static String describePunishmentAction(String type, int hours) {
        if ("BAN".equals(type)) {
            if (hours <= 0) return "Banned permanently";
            if (hours % 24 == 0) return "Banned for " + (hours / 24) + "d";
            return "Banned for " + hours + "h";
        }
        if ("KICK".equals(type)) return "Kicked";
        return "Removed";
    }

    /**
     * TEMPBAN is counted as a ban here although getPunishmentType never returns it.
     */
    private void recordPunishmentStat(String type) {
        if (statsManager == null || type == null || type.equals("NONE")) {
            return;
        }
        statsManager.addPunishment();
        if (type.equals("KICK")) {
            statsManager.addKick();
        } else if (type.equals("BAN") || type.equals("TEMPBAN")) {
            statsManager.addBan();
        }
    }

    /**
     * Kicks the named player if online, then applies the ban off the main thread, since looking up
     * an offline player by name can block. The duration is given in days and passed on as hours,
     * so 3 days becomes 72.
     */
    private void executeOfflineBan(String targetName, String check, int days) {
        FoliaScheduler.run(this, () -> {
            recordPunishmentStat("BAN");
            String rawReason = getMessage("ban_reason", "%prefix% - Suspicious activity: %check%");
            String reason = ChatColor.translateAlternateColorCodes('&', rawReason
                    .replace("%check%", check));
            Player target = Bukkit.getPlayer(targetName);
            if (target != null && target.isOnline()) {
                String rawKick = getMessage("offline_ban_kick", "You are banned from this server!\n\nReason: %reason%");
                String kickMessage = ChatColor.translateAlternateColorCodes('&', rawKick
                        .replace("%reason%", reason)
                        .replace("%check%", check));
                target.kickPlayer(kickMessage);
            }
            FoliaScheduler.runAsync(this, () -> {
                OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(targetName);
                UUID targetUuid = offlineTarget.getUniqueId();
                executeBanCommand(targetName, targetUuid, days * 24, reason, true);
            });
            getLogger().info("Offline-Banned " + targetName + " for " + days + " days.");
        });
    }

    // Cached punishment-config lookups. Each entry carries the config generation it was built
    // under, so a config change invalidates it; the short TTL bounds staleness otherwise.
    private static final class PunishmentEntry {
        final boolean enabled;
        final int vl;
        final long expiresAt;
        final long generation;

        PunishmentEntry(boolean enabled, int vl, long expiresAt, long generation) {
            this.enabled = enabled;
            this.vl = vl;
            this.expiresAt = expiresAt;
            this.generation = generation;
        }
    }

    // Cache maps category to a per-check punishment entry.
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, PunishmentEntry>> punishmentCache =
            new ConcurrentHashMap<>();
    private static final String LEGACY_PUNISHMENT_MESSAGE = "Unfair advantage detected: %check%";
    private static final String DEFAULT_PUNISHMENT_SCREEN = "&8&m                                          &r\n%prefix% &8\u00bb &fAnti-Cheat\n \n&c&lYou have been removed from the server\n \n&7Detected: &c&l%check%\n&7Violations: &f%vl%&7/&f%threshold%\n&7Action: &e%action%\n \n&7Think this is a mistake? Contact the staff.\n&8&m                                          &r";
    private static final long THRESHOLD_CACHE_TTL_MS = 1000L;

    /**
     * Returns the punishment settings for a check, cached for one second. A null category or check
     * is read directly each time and never cached.
     */
    private PunishmentEntry resolvePunishment(String cat, String checkLow) {
        long now = System.currentTimeMillis();
        long generation = configGeneration();
        if (cat == null || checkLow == null) {
            return new PunishmentEntry(readPunishmentEnabled(cat, checkLow), readPunishmentVl(cat, checkLow), 0L, generation);
        }
        ConcurrentHashMap<String, PunishmentEntry> byCheck = punishmentCache.get(cat);
        if (byCheck != null) {
            PunishmentEntry cached = byCheck.get(checkLow);
            // A stale-generation entry takes the same slow path as an expired one.
            if (cached != null && now < cached.expiresAt && cached.generation == generation) {
                return cached;
            }
        }
        PunishmentEntry entry = new PunishmentEntry(readPunishmentEnabled(cat, checkLow), readPunishmentVl(cat, checkLow), now + THRESHOLD_CACHE_TTL_MS, generation);
        if (byCheck == null) {
            byCheck = punishmentCache.computeIfAbsent(cat, k -> new ConcurrentHashMap<>());
        }
        // The per-category map is cleared whole once it holds more than 512 checks, which bounds
        // memory when many distinct names arrive.
        if (byCheck.size() > 512) {
            byCheck.clear();
        }
        byCheck.put(checkLow, entry);
        return entry;
    }

    private boolean isPunishmentEnabled(String cat, String checkLow) {
        return resolvePunishment(cat, checkLow).enabled;
    }

    private int getPunishmentVl(String cat, String checkLow) {
        return resolvePunishment(cat, checkLow).vl;
    }

    /**
     * With the global switch off, nothing is punished regardless of per-check settings. With
     * overrides on, a check without its own enabled key defaults to enabled.
     */
    private boolean readPunishmentEnabled(String cat, String checkLow) {
        boolean globalEnabled = punishmentBool("enabled", false);
        if (!globalEnabled) return false;
        if (!punishmentBool("per-check-overrides", false)) return true;
        FileConfiguration cfg = configManager.getConfig("checks");
        String base = cat + "." + checkLow + ".punishment";
        if (cfg != null && cfg.contains(base + ".enabled")) {
            return cfg.getBoolean(base + ".enabled");
        }
        return true;
    }

    /**
     * The threshold is always at least 1, so a zero or negative value cannot punish on the first
     * violation.
     */
    private int readPunishmentVl(String cat, String checkLow) {
        if (!punishmentBool("per-check-overrides", false)) {
            return Math.max(1, punishmentInt("vl_trigger", 20));
        }
        FileConfiguration cfg = configManager.getConfig("checks");
        String base = cat + "." + checkLow + ".punishment";
        if (cfg != null && cfg.contains(base + ".vl")) {
            return Math.max(1, cfg.getInt(base + ".vl"));
        }
        return Math.max(1, punishmentInt("vl_trigger", 20));
    }

    private boolean isLagbackEnabled(String cat, String checkLow) {
        return configManager.isLagbackEnabled(cat, checkLow);
    }

    private int getLagbackVl(String cat, String checkLow) {
        return configManager.getLagbackVl(cat, checkLow);
    }

    private boolean isLagbackEventCancelEnabled(String cat, String checkLow) {
        return configManager.isLagbackEventCancelEnabled(cat, checkLow);
    }


    private String getPunishmentType(String cat, String checkLow) {
        return getPunishmentType(cat, checkLow, 1);
    }

    /**
     * A matching gradual step wins over the per-check and global type. An unknown type falls back
     * to KICK; for example "tempban" becomes KICK.
     */
    private String getPunishmentType(String cat, String checkLow, int punishmentCount) {
        String gradual = resolveGradualType(punishmentCount);
        if (gradual != null) return gradual;
        FileConfiguration cfg = configManager.getConfig("checks");
        String base = cat + "." + checkLow + ".punishment";
        String type = punishmentString("type", "KICK");
        if (punishmentBool("per-check-overrides", false) && cfg != null && cfg.contains(base + ".type")) {
            type = cfg.getString(base + ".type", type);
        }
        type = type == null ? "KICK" : type.toUpperCase(Locale.ROOT);
        if (!type.equals("KICK") && !type.equals("BAN") && !type.equals("COMMAND") && !type.equals("NONE"))
            return "KICK";
        return type;
    }

    /**
     * When no duration is set, the fallback grows with the attempt number: attempt 3 with a
     * malformed duration gives 6 hours.
     */
    private int getPunishmentDurationHours(String cat, String checkLow, int punishmentCount) {
        Integer gradualHours = resolveGradualDurationHours(punishmentCount);
        if (gradualHours != null) return gradualHours;
        FileConfiguration cfg = configManager.getConfig("checks");
        String base = cat + "." + checkLow + ".punishment";
        if (punishmentBool("per-check-overrides", false) && cfg != null && cfg.contains(base + ".duration")) {
            return parseDurationHours(cfg.getString(base + ".duration", "0h"), punishmentCount * 2);
        }
        return parseDurationHours(punishmentString("duration", "0h"), punishmentCount * 2);
    }

    private boolean isGradualPunishmentEnabled() {
        return punishmentBool("gradual.enabled", false);
    }

    @SuppressWarnings("unchecked")
    private String resolveGradualType(int punishmentCount) {
        if (!isGradualPunishmentEnabled() || punishmentCount < 1) return null;
        List<?> steps = punishmentList("gradual.steps");
        if (steps == null || steps.isEmpty()) return null;
        // Counts past the last step reuse the last step: with 3 steps, attempts 3, 4 and 5 all use
        // index 2.
        int idx = Math.min(punishmentCount, steps.size()) - 1;
        Object step = steps.get(idx);
        if (!(step instanceof Map)) return null;
        Map<String, Object> map = (Map<String, Object>) step;
        Object typeObj = map.get("type");
        if (typeObj == null) return null;
        String type = String.valueOf(typeObj).toUpperCase(Locale.ROOT);
        if (type.equals("KICK") || type.equals("BAN") || type.equals("COMMAND") || type.equals("NONE")) {
            return type;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Integer resolveGradualDurationHours(int punishmentCount) {
        if (!isGradualPunishmentEnabled() || punishmentCount < 1) return null;
        List<?> steps = punishmentList("gradual.steps");
        if (steps == null || steps.isEmpty()) return null;
        int idx = Math.min(punishmentCount, steps.size()) - 1;
        Object step = steps.get(idx);
        if (!(step instanceof Map)) return null;
        Map<String, Object> map = (Map<String, Object>) step;
        Object durObj = map.get("duration");
        if (durObj == null) return null;
        return parseDurationHours(String.valueOf(durObj), punishmentCount * 2);
    }

    /**
     * Returns 0 for permanent. "2d" is 48, "12h" is 12, and "90m" rounds up to 2. Minutes never
     * give less than 1 hour, so "0m" is 1 rather than permanent. A bare number counts as hours.
     * Negative values clamp to 0, which means permanent. Blank or unparsable input returns the
     * fallback.
     */
    private int parseDurationHours(String value, int fallback) {
        if (value == null || value.trim().isEmpty()) return fallback;
        String v = value.trim().toLowerCase(Locale.ROOT);
        if (v.equals("permanent") || v.equals("perm")) return 0;
        try {
            if (v.endsWith("d")) {
                return Math.max(0, Integer.parseInt(v.substring(0, v.length() - 1).trim()) * 24);
            }
            if (v.endsWith("h")) {
                return Math.max(0, Integer.parseInt(v.substring(0, v.length() - 1).trim()));
            }
            if (v.endsWith("m")) {
                return Math.max(1, (int) Math.ceil(Integer.parseInt(v.substring(0, v.length() - 1).trim()) / 60.0));
            }
            return Math.max(0, Integer.parseInt(v));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private String getPunishmentCommand(String cat, String checkLow) {
        FileConfiguration cfg = configManager.getConfig("checks");
        String base = cat + "." + checkLow + ".punishment";
        if (punishmentBool("per-check-overrides", false) && cfg != null && cfg.isSet(base + ".command")) {
            String custom = cfg.getString(base + ".command");
            if (custom != null && !custom.trim().isEmpty()) {
                return custom;
            }
        }
        String configured = punishmentString("command", "kick %player% [NovaAC] %check%");
        return (configured != null && !configured.trim().isEmpty()) ? configured : "kick %player% [NovaAC] %check%";
    }

    private String getPunishmentMessage(String cat, String checkLow) {
        FileConfiguration cfg = configManager.getConfig("checks");
        String base = cat + "." + checkLow + ".punishment";
        if (punishmentBool("per-check-overrides", false) && cfg != null && cfg.isSet(base + ".message")) {
            String custom = cfg.getString(base + ".message");
            if (custom != null && !custom.trim().isEmpty()) {
                return custom;
            }
        }
        String configured = punishmentString("message", LEGACY_PUNISHMENT_MESSAGE);
        // The legacy default sentence counts as unset, so configs that still hold it get the full
        // punishment screen instead.
        if (configured != null && !configured.trim().isEmpty() && !configured.trim().equals(LEGACY_PUNISHMENT_MESSAGE)) {
            return configured;
        }
        return getMessage("punishment_screen", DEFAULT_PUNISHMENT_SCREEN);
    }

    /**
     * A literal backslash-n in config text becomes a real line break. Zero or negative hours is
     * shown as permanent.
     */
    private String applyPunishmentPlaceholders(String input, String playerName, String check, String reason, int hours) {
        return input
                .replace("\\n", "\n")
                .replace("%player%", playerName)
                .replace("%check%", check)
                .replace("%reason%", reason)
                .replace("%hours%", String.valueOf(hours))
                .replace("%duration%", hours <= 0 ? "permanent" : hours + "h");
    }

    /**
     * Releases persistent setback state after its TP-back window and clears the movement buffers.
     */
    private void releaseSetbackLock(PlayerData data) {
        if (data == null) return;
        data.setConstantTpbackActive(false);
        data.clearPersistentRollback();
        data.setRollbackLocation(null);
        try {
            data.setBlockPredictedOffsets(false);
        } catch (Throwable ignored) {
        }
        try {
            data.setBuffer("Speed", 0.0);
            data.setBuffer("SpeedConfirm", 0.0);
            data.setBuffer("Fly", 0.0);
            data.setBuffer("FlyBlatantSim", 0.0);
            data.setBuffer("Simulation", 0.0);
            data.setBuffer("Step", 0.0);
            data.setBuffer("AirJump", 0.0);
            data.setBuffer("LongJump", 0.0);
            data.setBuffer("HighJump", 0.0);
            data.setBuffer("Strafe", 0.0);
        } catch (Throwable ignored) {
        }
        try {
            if (data.getPlayer() != null) {
                RiskEngine.instance().onTeleport(data.getPlayer().getUniqueId().toString());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Constant teleport-back: every tick, each new violation sends the player back to a safe
     * rollback location until violations stop or the player leaves survival/adventure.
     */
    private void startConstantTpback(Player player, PlayerData data) {
        final Object[] task = new Object[1];
        // Violations recorded before the loop starts count as already handled. Only a higher
        // sequence triggers another setback.
        final long[] handledViolationSequence = new long[] {data.getViolationSequence()};
        task[0] = FoliaScheduler.runForEntityTimer(this, player, () -> {
            if (!player.isOnline()) {
                releaseSetbackLock(data);
                FoliaScheduler.cancel(task[0]);
                return;
            }
            GameMode gm = PlayerStates.gameMode(player);
            if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR) {
                releaseSetbackLock(data);
                FoliaScheduler.cancel(task[0]);
                return;
            }
            long now = System.currentTimeMillis();

            long violationSequence = data.getViolationSequence();
            long lastViolation = data.getLastViolationTime();
            if (violationSequence <= handledViolationSequence[0]) {
                // The loop ends only once no new violation has come in and the last one is over
                // 450 ms old, or none was ever recorded.
                if (lastViolation == 0L || now - lastViolation > 450L) {
                    releaseSetbackLock(data);
                    FoliaScheduler.cancel(task[0]);
                }
                return;
            }
            // Wait while a teleport is settling or a setback is pending, unless 30 ms have passed.
            if ((data.isTeleportSettling() || data.hasSetbackPending())
                    && now - data.getLastTpBackTime() < 30L) {
                return;
            }

            Location current = player.getLocation();
            Location dest = resolveSafeRollback(player, data, current);
            if (dest != null && WorldComparison.sameWorld(current, dest)) {
                double distance = current.distance(dest);
                // Within 0.2 blocks a teleport would barely move the player, so the violation is
                // marked handled instead.
                if (distance < 0.2) {
                    // Current position is already an acceptable target for this violation.
                    handledViolationSequence[0] = violationSequence;
                    return;
                }
                // The prediction state is set up before the teleport so the move it causes is not
                // flagged as a fresh violation.
                data.setTeleportExemption(0);
                data.applyInternalSetbackSettle();
                data.setBlockPredictedOffsets(true);
                if (rollbackManager != null) {
                    rollbackManager.teleportToSafeLocation(player, data, dest);
                } else {
                    // This path does by hand what the rollback manager would otherwise do: it
                    // marks the teleport as internal and aligns the predicted position before
                    // moving the player.
                    data.markInternalSetbackTeleport();
                    data.syncPredictedSetback(dest.getX(), dest.getY(), dest.getZ(), dest.getYaw(), dest.getPitch());
                    FoliaScheduler.teleport(player, dest, PlayerTeleportEvent.TeleportCause.PLUGIN);
                }
                // Clears momentum so the player does not carry speed from the flagged move out of
                // the setback.
                player.setVelocity(new Vector(0, 0, 0));
                handledViolationSequence[0] = violationSequence;
                data.setLastTpBackTime(now);
                data.updateLastConstantTpback();
            } else {
                // With no usable destination, or one in another world, the violation is marked
                // handled without moving the player.
                handledViolationSequence[0] = violationSequence;
            }
        }, 0L, 1L);
    }

    public void doForcedTeleport(Player player, PlayerData data, Location from) {
        // Only teleport when rollback is enabled.
        if (rollbackEnabled && rollbackManager != null) {
            rollbackManager.teleportToSafeLocation(player, data, from);
        }
    }

    public Location resolveSafeRollback(Player player, PlayerData data, Location from) {
        // This has no null check on rollbackManager, unlike doForcedTeleport.
        return rollbackManager.resolveSafeRollback(player, data, from);
    }

    // --- SETTINGS HELPERS START ---

    /**
     * Checks if a specific check is enabled.
     * @param category The category (e.g., "Movement", "Combat")
     * @param check The specific check name (e.g., "Speed", "KillAura")
     * @return true if the check is enabled, false otherwise
     */
    public boolean isCheckEnabled(String category, String check) {
        return configManager.isCheckEnabled(category, check);
    }

    public boolean isCheckEnabled(String category, String check, String cacheKey) {
        return configManager.isCheckEnabled(category, check, cacheKey);
    }

    /**
     * Returns true when the server is running in Bedrock-only mode.
     */
    public boolean isBedrockOnlyMode() {
        return configManager != null && configManager.isBedrockOnlyMode();
    }

    /**
     * Returns true when Bedrock combat mode is enabled.
     */
    public boolean isBedrockCombatMode() {
        return configManager != null && configManager.isBedrockCombatMode();
    }

    /**
     * Returns the runtime mode string, or FULL when config is unavailable.
     */
    public String getRuntimeMode() {
        return configManager != null ? configManager.getRuntimeMode() : "FULL";
    }

    public GrimBridge getGrimBridge() {
        return grimBridge;
    }

    // --- SETTINGS HELPERS END ---

    
    public boolean isAutomaticRuntime() {
        return configManager != null && configManager.isAutomaticMode();
    }

    public FileConfiguration getPunishmentsConfig() {
        if (configManager == null) return getConfig();
        FileConfiguration pc = configManager.getConfig("punishments");
        return pc != null ? pc : getConfig();
    }

    /**
     * The punishments file takes precedence only when it actually contains the path; otherwise the
     * main config is read under the "punishment." prefix, with the same default.
     */
    public boolean punishmentBool(String path, boolean def) {
        FileConfiguration pc = getPunishmentsConfig();
        if (pc != null && pc.contains(path)) return pc.getBoolean(path, def);
        return getConfig().getBoolean("punishment." + path, def);
    }

    /**
     * With no punishments file, the value goes to the main config under "punishment." and that
     * file is saved, matching the fallback path the readers use.
     */
    public void setPunishmentValue(String path, Object value) {
        FileConfiguration pc = configManager != null ? configManager.getConfig("punishments") : null;
        // Cleared before the write so no read between here and the save can return a cached entry
        // built from the old value.
        punishmentCache.clear();
        if (pc == null) {
            getConfig().set("punishment." + path, value);
            saveConfig();
            return;
        }
        pc.set(path, value);
        configManager.saveConfig("punishments");
        // Cleared again after the save, so an entry cached by a read during the save is dropped
        // too.
        punishmentCache.clear();
    }

    public int punishmentInt(String path, int def) {
        FileConfiguration pc = getPunishmentsConfig();
        if (pc != null && pc.contains(path)) return pc.getInt(path, def);
        return getConfig().getInt("punishment." + path, def);
    }

    public String punishmentString(String path, String def) {
        FileConfiguration pc = getPunishmentsConfig();
        if (pc != null && pc.contains(path)) return pc.getString(path, def);
        return getConfig().getString("punishment." + path, def);
    }

    @SuppressWarnings("unused")
    private java.util.List<?> punishmentList(String path) {
        FileConfiguration pc = getPunishmentsConfig();
        if (pc != null && pc.contains(path)) return pc.getList(path);
        return getConfig().getList("punishment." + path);
    }
    
    public void setCheckEnabled(String category, String check, boolean enabled) {
        configManager.setCheckEnabled(category, check, enabled);
    }

    private static final class ThresholdEntry {
        final String level;
        final double multiplier;
        final long expiresAt;
        final long generation;

        ThresholdEntry(String level, double multiplier, long expiresAt, long generation) {
            this.level = level;
            this.multiplier = multiplier;
            this.expiresAt = expiresAt;
            this.generation = generation;
        }
    }

    private long configGeneration() {
        return configManager != null ? configManager.getConfigGeneration() : 0L;
    }

    private final java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.ConcurrentHashMap<String, ThresholdEntry>> thresholdCache =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Null category or check yields a fresh NORMAL entry with multiplier 1.0 that is never cached.
     */
    private ThresholdEntry resolveThreshold(String category, String check) {
        if (category == null || check == null) return new ThresholdEntry("NORMAL", 1.0, 0L, 0L);
        long now = System.currentTimeMillis();
        long generation = configGeneration();
        java.util.concurrent.ConcurrentHashMap<String, ThresholdEntry> byCheck = thresholdCache.get(category);
        if (byCheck != null) {
            ThresholdEntry cached = byCheck.get(check);
            // An entry is reused only while it is under a second old and was built for the current
            // config generation, so a reload invalidates it even before it expires.
            if (cached != null && now < cached.expiresAt && cached.generation == generation) {
                return cached;
            }
        }

        String level = readCheckThreshold(category, check);
        double multiplier;
        // Unknown or misspelled levels fall to the default and act as NORMAL with multiplier 1.0,
        // although the level string itself is returned unchanged.
        switch (level) {
            case "AGGRESSIVE":
                multiplier = 0.60;
                break;
            case "RELIABLE":
                multiplier = 1.60;
                break;
            default:
                multiplier = 1.00;
                break;
        }
        // Entries live for 1000 ms. For example, one built at now = 5000 is served until now
        // reaches 6000.
        ThresholdEntry entry = new ThresholdEntry(level, multiplier, now + THRESHOLD_CACHE_TTL_MS, generation);

        // computeIfAbsent keeps two threads that miss at once from each installing a separate
        // per-category map and losing one of the puts.
        if (byCheck == null) {
            byCheck = thresholdCache.computeIfAbsent(category, k -> new java.util.concurrent.ConcurrentHashMap<>());
        }
        // Caps each category's map. When it passes 512 entries, the whole map is dropped rather
        // than evicting single entries.
        if (byCheck.size() > 512) {
            byCheck.clear();
        }
        byCheck.put(check, entry);
        return entry;
    }

    /**
     * Needs configManager to be non-null. The checks file wins when it holds the path; otherwise
     * the main config is read under "checks.". The value is upper-cased, so "aggressive" matches
     * "AGGRESSIVE".
     */
    private String readCheckThreshold(String category, String check) {
        String path = category + "." + check + ".threshold";
        FileConfiguration checksConfig = configManager.getConfig("checks");
        if (checksConfig != null && checksConfig.contains(path)) {
            return checksConfig.getString(path, "NORMAL").toUpperCase();
        }
        return getConfig().getString("checks." + path, "NORMAL").toUpperCase();
    }

    public String getCheckThreshold(String category, String check) {
        return resolveThreshold(category, check).level;
    }

    /**
     * Does nothing when no "checks" file is loaded. Otherwise it saves and clears both caches so
     * later lookups read the new value.
     */
    private void setChecksYamlValue(String cat, String check, String relativePath, Object value) {
        FileConfiguration checksConfig = configManager.getConfig("checks");
        if (checksConfig == null) return;
        checksConfig.set(cat + "." + check + "." + relativePath, value);
        configManager.saveConfig("checks");
        punishmentCache.clear();
        thresholdCache.clear();
    }

    public void setCheckThreshold(String cat, String check, String threshold) {
        setChecksYamlValue(cat, check, "threshold", threshold.toUpperCase());
        // Invalidate the threshold cache so the next lookup picks up the change immediately.
        thresholdCache.clear();
    }

    public boolean isCheckLagbackEnabled(String cat, String check) {
        return configManager.isLagbackEnabled(cat, check);
    }

    public void setCheckLagbackEnabled(String cat, String check, boolean value) {
        configManager.setLagbackEnabled(cat, check, value);
    }

    public boolean isCheckLagbackStoredEnabled(String cat, String check) {
        return configManager.isLagbackStoredEnabled(cat, check);
    }

    public double getThresholdMultiplier(String category, String check) {
        return resolveThreshold(category, check).multiplier;
    }
    
    public void openMainGUI(Player player) {
        guiManager.openMainGUI(player);
    }

     private void sendUpdateDownloadLink(Player player) {
         UpdateChecker checker = this.updateChecker;
         // While the check is unfinished or there is no checker, another check is started and the
         // player is asked to retry. The link is sent only once an update is confirmed.
         if (checker == null || !checker.isCheckFinished()) {
             player.sendMessage(getGradientPrefix() + " \u00A78\u00BB \u00A77Update check is still running, please wait a moment...");
             if (checker != null) {
                 checker.runCheck();
             }
             return;
         } else if (!checker.isUpdateAvailable()) {
             player.sendMessage(getGradientPrefix() + " \u00A78\u00BB \u00A7aNovaAC is up to date. \u00A77(Version " + VERSION + ")");
             return;
         }

         player.sendMessage("");
         player.sendMessage(getGradientPrefix() + " \u00A78\u00BB \u00A7cYour NovaAC version is outdated!");
         player.sendMessage(getGradientPrefix() + " \u00A78\u00BB \u00A77Current version: \u00A7c" + VERSION + " \u00A77| Latest version: \u00A7a" + checker.getLatestVersion());
         TextComponent link = new TextComponent(getGradientPrefix() + " \u00A78\u00BB \u00A7eClick here to open the download page and update NovaAC");
         link.setColor(ChatColor.YELLOW);
         link.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, checker.getDownloadUrl()));
         link.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[] { new Text("\u00A7fOpen the NovaAC download page") }));
         player.spigot().sendMessage(link);
         player.sendMessage("");
     }

     private void sendSupportersDonationLink(Player player) {
         player.sendMessage("");
         player.sendMessage(getGradientPrefix() + " \u00A78\u00BB \u00A7eWant to support NovaAC?");
         TextComponent link = new TextComponent(getGradientPrefix() + " \u00A78\u00BB \u00A7eClick here to open the support page");
         link.setColor(ChatColor.YELLOW);
         link.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://support.example/donate"));
         link.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[] { new Text("\u00A7fOpen the NovaAC support page") }));
         player.spigot().sendMessage(link);
         player.sendMessage("");
     }

     /**
      * Only items carrying a non-empty "staff_command" tag are acted on. The menu is closed either
      * way before the command is suggested or run.
      */
     private void handleStaffCommandClick(Player player, ItemStack clicked) {
         if (clicked == null || !clicked.hasItemMeta()) return;

         PersistentDataContainer pdc = clicked.getItemMeta().getPersistentDataContainer();
         NamespacedKey key = new NamespacedKey(this, "staff_command");
         if (!pdc.has(key, PersistentDataType.STRING)) return;

         String command = pdc.get(key, PersistentDataType.STRING);
         if (command == null || command.isEmpty()) return;

         player.closeInventory();
         // A "<" marks a placeholder argument, so the command is placed in the chat box for the
         // player to complete instead of being run.
         if (command.contains("<")) {
             TextComponent msg = new TextComponent(getGradientPrefix() + " \u00A78\u00BB \u00A77Use: \u00A7f" + command);
             msg.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command));
             msg.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[] { new Text("\u00A7eClick to put the command in your chat") }));
             player.spigot().sendMessage(msg);
         } else {
             // substring(1) removes the leading slash that performCommand does not expect, so
             // stored commands must start with one.
             player.performCommand(command.substring(1));
         }
     }
     
     // ==================== BANS GUI ====================
    private void openBansGUI(Player player) {
        if (this.guiBuilder == null) return;
        this.guiBuilder.openBansGUI(player);
    }
    
    public FileConfiguration getBansConfig() { return bansConfig; }
    public String getBansTitle() { return "\u00A7b\u00A7lNovaAC \u00A7fPunished Players"; }
    
    /**
     * Truncates to the largest whole unit. For example, a diff of 7,260,000 ms is 7260 s, 121 m
     * and 2 h, so it prints "2h ago". A timestamp in the future gives a negative seconds value.
     */
    private String formatRelativeTime(long timestamp) {
        long diff = System.currentTimeMillis() - timestamp;
        long secs = diff / 1000;
        long mins = secs / 60;
        long hours = mins / 60;
        if (hours > 0) return hours + "h ago";
        if (mins > 0) return mins + "m ago";
        return secs + "s ago";
    }
    
    /**
     * Prefers the file-based log. Only when that log yields no entries does it fall back to the
     * in-memory warn logs in dataMap.
     */
    public void openWarnLogsGUI(Player opener) {
        if (!isAuthorized(opener)) return;
        Inventory mainWarnInv = Bukkit.createInventory(null, 54, "\u00A7b\u00A7lNovaAC \u00A7fWarn Logs");
        for (int m = 0; m < 54; m++) {
            mainWarnInv.setItem(m, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        }
        java.util.List<FileWarnEntry> fileWarnEntries = this.getLatestFileWarnEntries();
        if (!fileWarnEntries.isEmpty()) {
            // A LinkedHashMap keeps the players in the order they first appear in the entry list.
            // Names are lower-cased with Locale.ROOT so the same name in different case falls into
            // one group.
            java.util.Map<String, java.util.List<FileWarnEntry>> groupedEntries = new java.util.LinkedHashMap<>();
            for (FileWarnEntry entry : fileWarnEntries) {
                groupedEntries.computeIfAbsent(entry.playerName.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(entry);
            }
            int idx = 0;
            for (java.util.List<FileWarnEntry> entries : groupedEntries.values()) {
                // Slots 0 to 44 hold player heads. The bottom row is kept for the Back button in
                // slot 49 and Command Logs in slot 51.
                if (idx >= 45) break;
                // The first entry of each group is treated as the latest, so this relies on the
                // order getLatestFileWarnEntries returns.
                FileWarnEntry latest = entries.get(0);
                java.util.List<String> lore = new ArrayList<>();
                lore.add("Latest: " + latest.check + " (VL:" + latest.vl + ")");
                lore.add("When: " + (latest.time > 0L ? formatRelativeTime(latest.time) : latest.timestamp));
                lore.add("Total entries: " + entries.size());
                lore.add("Source: violations.txt");
                lore.add("");
                lore.add("Left-Click: View entries");
                ItemStack head = new ItemStack(Material.PLAYER_HEAD);
                org.bukkit.inventory.meta.ItemMeta meta = head.getItemMeta();
                if (meta instanceof org.bukkit.inventory.meta.SkullMeta) {
                    org.bukkit.inventory.meta.SkullMeta skullMeta = (org.bukkit.inventory.meta.SkullMeta) meta;
                    skullMeta.setDisplayName(latest.playerName);
                    skullMeta.setLore(lore);
                    skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(latest.playerName));
                    // Tags the head with the player name so a click handler can open that player's
                    // detail view without parsing the display name.
                    skullMeta.getPersistentDataContainer().set(new NamespacedKey(this, "warn_log_player"), PersistentDataType.STRING, latest.playerName);
                    head.setItemMeta(skullMeta);
                } else {
                    // On the fallback path the tag is applied separately, because the head was
                    // built without SkullMeta.
                    head = createItem(Material.PLAYER_HEAD, 0, latest.playerName, lore.toArray(new String[0]));
                    applyWarnLogTarget(head, latest.playerName);
                }
                mainWarnInv.setItem(idx++, head);
            }
            mainWarnInv.setItem(49, createItem(Material.BARRIER, 0, "Back", ""));
            mainWarnInv.setItem(51, createItem(Material.WRITABLE_BOOK, 0, "Command Logs", "Track player/console commands", "", "Click to open"));
            opener.openInventory(mainWarnInv);
            return;
        }
        List<PlayerData> allData = new ArrayList<>(dataMap.values());
        // Players with no warnings are removed first, so the get(0) calls below always have an
        // entry.
        allData.removeIf(d -> d.getWarnLog().isEmpty());
        allData.sort((d1, d2) -> {
            long t1 = d1.getWarnLog().isEmpty() ? 0 : d1.getWarnLog().get(0).timestamp;
            long t2 = d2.getWarnLog().isEmpty() ? 0 : d2.getWarnLog().get(0).timestamp;
            // Arguments are swapped so that the newest first entry sorts first.
            return Long.compare(t2, t1);
        });
        int slot = 0;
        for (PlayerData pd : allData) {
            if (slot >= 45) break;
            WarnEntry latest = pd.getWarnLog().get(0);
            String pName = (pd.getPlayer() != null && pd.getPlayer().isOnline()) ? pd.getPlayer().getName() : latest.playerName;
            List<String> lore = new ArrayList<>();
            lore.add("Latest: " + latest.check + " (VL:" + latest.vl + ")");
            lore.add("When: " + formatRelativeTime(latest.timestamp));
            lore.add("Total entries: " + pd.getWarnLog().size());
            lore.add("");
            lore.add("Left-Click: View entries");
            lore.add("Shift+Left: Save all logs");
            lore.add("Right-Click: Delete all logs");
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            org.bukkit.inventory.meta.ItemMeta meta = head.getItemMeta();
            if (meta instanceof org.bukkit.inventory.meta.SkullMeta) {
                org.bukkit.inventory.meta.SkullMeta skullMeta = (org.bukkit.inventory.meta.SkullMeta) meta;
                skullMeta.setDisplayName("" + pName);
                skullMeta.setLore(lore);
                if (pd.getPlayer() != null && pd.getPlayer().isOnline()) {
                    skullMeta.setOwningPlayer(pd.getPlayer());
                } else {
                    skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(pName));
                }
                head.setItemMeta(skullMeta);
            } else {
                head = createItem(Material.PLAYER_HEAD, 0, "" + pName, lore.toArray(new String[0]));
            }
            mainWarnInv.setItem(slot++, head);
        }
        mainWarnInv.setItem(49, createItem(Material.BARRIER, 0, "Back", ""));
        mainWarnInv.setItem(51, createItem(Material.WRITABLE_BOOK, 0, "Command Logs", "Track player/console commands", "", "Click to open"));
        opener.openInventory(mainWarnInv);
    }

    private void applyWarnLogTarget(ItemStack item, String playerName) {
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        meta.getPersistentDataContainer().set(new NamespacedKey(this, "warn_log_player"), PersistentDataType.STRING, playerName);
        item.setItemMeta(meta);
    }

    /**
     * Name matching ignores case, consistent with the lower-cased grouping in the overview.
     */
    private void openFileWarnLogDetailGUI(Player opener, String playerName) {
        if (!isAuthorized(opener)) return;
        java.util.List<FileWarnEntry> entriesForPlayer = new ArrayList<>();
        for (FileWarnEntry entry : this.getLatestFileWarnEntries()) {
            if (entry.playerName.equalsIgnoreCase(playerName)) {
                entriesForPlayer.add(entry);
            }
        }
        Inventory inv = Bukkit.createInventory(null, 54, "NovaAC - File Warn Detail");
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        }
        int slotIdx = 0;
        for (FileWarnEntry entry : entriesForPlayer) {
            if (slotIdx >= 45) break;
            java.util.List<String> lore = new ArrayList<>();
            lore.add("Player: " + entry.playerName);
            lore.add("Check: " + entry.check);
            lore.add("VL: " + entry.vl);
            lore.add("Confidence: " + entry.confidence);
            lore.add("When: " + entry.timestamp);
            if (entry.info != null && !entry.info.isEmpty()) {
                lore.add("Info: " + entry.info);
            }
            lore.add("");
            // Only the first 80 characters of the raw line are shown, to keep the lore line a
            // manageable length.
            String rawDisplay = entry.raw.length() > 80 ? entry.raw.substring(0, 80) : entry.raw;
            lore.add(rawDisplay);
            inv.setItem(slotIdx++, createItem(Material.PAPER, 0, "Warn Entry", lore.toArray(new String[0])));
        }
        inv.setItem(49, createItem(Material.BARRIER, 0, "Back", ""));
        opener.openInventory(inv);
    }

    /**
     * Slots 0 to 35 mirror the target's storage and hotbar. The bottom row holds info in slot 45,
     * the ender chest in 46, armor in 47 and Back in 49.
     */
    public void openPlayerInspectGUI(Player opener, Player target) {
        if (!isAuthorized(opener)) return;

        Inventory inv = Bukkit.createInventory(null, 54, "\u00A7b\u00A7lNovaAC \u00A7fPlayer Inspect - " + target.getName());
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        }

        ItemStack[] contents = target.getInventory().getContents();
        for (int i = 0; i < Math.min(36, contents.length); i++) {
            if (contents[i] != null && contents[i].getType() != Material.AIR) {
                // Items are cloned so the display inventory does not share ItemStack objects with
                // the target's live inventory.
                inv.setItem(i, contents[i].clone());
            }
        }

        // The PLAY_ONE_MINUTE statistic counts ticks, and one tick is 50 ms. For example, 72,000
        // ticks is 3,600,000 ms, which shows as "1h 0m".
        long playedMs = target.getStatistic(org.bukkit.Statistic.PLAY_ONE_MINUTE) * 50L;
        long playedH = playedMs / 3600000;
        long playedM = (playedMs % 3600000) / 60000;

        java.util.List<String> infoLore = new ArrayList<>();
        infoLore.add("Player: " + target.getName());
        infoLore.add("Health: " + String.format("%.1f", target.getHealth()) + "/" + String.format("%.1f", target.getMaxHealth()));
        infoLore.add("Food: " + target.getFoodLevel());
        infoLore.add("Playtime: " + playedH + "h " + playedM + "m");
        infoLore.add("GameMode: " + (PlayerStates.gameMode(target) != null ? PlayerStates.gameMode(target).name() : "UNKNOWN"));
        infoLore.add("World: " + target.getWorld().getName());
        infoLore.add("");
        Collection<org.bukkit.potion.PotionEffect> effects = target.getActivePotionEffects();
        if (effects.isEmpty()) {
            infoLore.add("Effects: None");
        } else {
            infoLore.add("Active Effects:");
            for (org.bukkit.potion.PotionEffect pe : effects) {
                // The amplifier is zero-based, so adding 1 gives the displayed level. Dividing the
                // duration by 20 turns ticks into seconds.
                int lvl = pe.getAmplifier() + 1;
                int dur = pe.getDuration() / 20;
                infoLore.add("  - " + pe.getType().getName() + " " + lvl + " (" + dur + "s)");
            }
        }
        ItemStack infoItem = new ItemStack(Material.PLAYER_HEAD);
        org.bukkit.inventory.meta.ItemMeta iMeta = infoItem.getItemMeta();
        if (iMeta instanceof org.bukkit.inventory.meta.SkullMeta) {
            org.bukkit.inventory.meta.SkullMeta sMeta = (org.bukkit.inventory.meta.SkullMeta) iMeta;
            sMeta.setDisplayName(target.getName() + " - Info");
            sMeta.setLore(infoLore);
            sMeta.setOwningPlayer(target);
            infoItem.setItemMeta(sMeta);
        } else {
            infoItem = createItem(Material.PLAYER_HEAD, 0, target.getName() + " - Info", infoLore.toArray(new String[0]));
        }
        inv.setItem(45, infoItem);

        ItemStack[] armor = target.getInventory().getArmorContents();
        java.util.List<String> ecLore = new ArrayList<>();
        ecLore.add("Enderchest contents:");
        ecLore.add("Click to view EC");
        ItemStack ecItem = createItem(Material.ENDER_CHEST, 0, "Ender Chest - " + target.getName(), ecLore.toArray(new String[0]));
        inv.setItem(46, ecItem);

        java.util.List<String> armorLore = new ArrayList<>();
        // The armor array is ordered boots, leggings, chestplate, helmet, so it is read here from
        // index 3 down to 0.
        armorLore.add("Helmet:      " + (armor[3] != null ? armor[3].getType().name() : "None"));
        armorLore.add("Chestplate:  " + (armor[2] != null ? armor[2].getType().name() : "None"));
        armorLore.add("Leggings:    " + (armor[1] != null ? armor[1].getType().name() : "None"));
        armorLore.add("Boots:       " + (armor[0] != null ? armor[0].getType().name() : "None"));
        ItemStack armorItem = createItem(Material.IRON_CHESTPLATE, 0, "Armor of " + target.getName(), armorLore.toArray(new String[0]));
        inv.setItem(47, armorItem);

        inv.setItem(49, createItem(Material.BARRIER, 0, "Back", ""));

        // Records whom the opener is inspecting, and that the player view is open rather than the
        // ender chest. This is set just before the inventory opens so that click handling can
        // resolve the target.
        inspectingPlayer.put(opener.getUniqueId(), target.getUniqueId());
        inspectingIsEC.put(opener.getUniqueId(), false);
        opener.openInventory(inv);
    }

    public void openPlayerInspectGUI(final Player opener, final OfflinePlayer offlineTarget) {
                if (!isAuthorized(opener)) return;
        
                Inventory inv = Bukkit.createInventory(null, 54, "§b§lNovaAC §fPlayer Inspect - " + offlineTarget.getName() + " (Offline)");
                
                for (int i = 0; i < 54; i++) {
                    inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
                }
                
                ItemStack[] contents = loadOfflinePlayerInventory(offlineTarget);
                // At most 36 slots are copied, so the slots from 36 upward stay free for the info,
                // armor, ender chest and back items. Items are cloned so the GUI never shares
                // stacks with the source array.
                for (int i = 0; i < Math.min(36, contents.length); i++) {
                    if (contents[i] != null && contents[i].getType() != Material.AIR) {
                        inv.setItem(i, contents[i].clone());
                    }
                }
                
                List<String> infoLore = new ArrayList<>();
                infoLore.add("Player: " + offlineTarget.getName());
                infoLore.add("Status: Offline");
                infoLore.add("");
                infoLore.add("Limited data available");
                infoLore.add("for offline players");
                
                ItemStack infoItem = new ItemStack(Material.PLAYER_HEAD);
                org.bukkit.inventory.meta.ItemMeta meta = infoItem.getItemMeta();
                // The head only shows the target's skin when its meta is a SkullMeta. Otherwise a
                // plain named head with the same lore is used.
                if (meta instanceof org.bukkit.inventory.meta.SkullMeta sm) {
                    sm.setDisplayName(offlineTarget.getName() + " - Info");
                    sm.setLore(infoLore);
                    sm.setOwningPlayer(offlineTarget);
                    infoItem.setItemMeta(sm);
                } else {
                    infoItem = createItem(Material.PLAYER_HEAD, 0, offlineTarget.getName() + " - Info", infoLore.toArray(new String[0]));
                }
                inv.setItem(45, infoItem);
                
                ItemStack[] armor = loadOfflinePlayerArmor(offlineTarget);
                List<String> armorLore = new ArrayList<>();
                // Armor index 3 is the helmet and 0 the boots. The array must have at least four
                // entries or this throws.
                armorLore.add("Helmet:      " + (armor[3] != null ? armor[3].getType().name() : "None"));
                armorLore.add("Chestplate:  " + (armor[2] != null ? armor[2].getType().name() : "None"));
                armorLore.add("Leggings:    " + (armor[1] != null ? armor[1].getType().name() : "None"));
                armorLore.add("Boots:       " + (armor[0] != null ? armor[0].getType().name() : "None"));
                
                ItemStack armorItem = createItem(Material.IRON_CHESTPLATE, 0, "Armor of " + offlineTarget.getName(), armorLore.toArray(new String[0]));
                inv.setItem(47, armorItem);
                
                List<String> ecLore = new ArrayList<>();
                ecLore.add("Enderchest contents:");
                ecLore.add("Click to view EC");
                ItemStack ecItem = createItem(Material.ENDER_CHEST, 0, "Ender Chest - " + offlineTarget.getName(), ecLore.toArray(new String[0]));
                inv.setItem(46, ecItem);
                
                inv.setItem(49, createItem(Material.BARRIER, 0, "Back", ""));
                
                // The opener is recorded as inspecting this target, in the main inventory and not
                // the ender chest, before the view opens. Click handling can then look up the
                // target by the opener's UUID.
                inspectingPlayer.put(opener.getUniqueId(), offlineTarget.getUniqueId());
                inspectingIsEC.put(opener.getUniqueId(), false);
                opener.openInventory(inv);
            }
    
            private ItemStack[] loadOfflinePlayerInventory(final OfflinePlayer offlinePlayer) {
                OfflineProfile profile = offlineProfiles.get(offlinePlayer.getName().toLowerCase());
                return profile != null && profile.inventory != null ? profile.inventory : new ItemStack[36];
            }
            
            private ItemStack[] loadOfflinePlayerArmor(final OfflinePlayer offlinePlayer) {
                OfflineProfile profile = offlineProfiles.get(offlinePlayer.getName().toLowerCase());
                return profile != null && profile.armor != null ? profile.armor : new ItemStack[4];
            }
            
	// This overload and the OfflinePlayer one store the same two entries, so both maps always hold
	// the same keys.
	public void setInspectingTarget(final Player staff, final Player target, final boolean isEC) {
		inspectingPlayer.put(staff.getUniqueId(), target.getUniqueId());
		inspectingIsEC.put(staff.getUniqueId(), isEC);
	}

        public void setInspectingTarget(final Player staff, final OfflinePlayer target, final boolean isEC) {
            inspectingPlayer.put(staff.getUniqueId(), target.getUniqueId());
            inspectingIsEC.put(staff.getUniqueId(), isEC);
        }

	private void openPunishmentGUI(final Player player) {
		Inventory inv = Bukkit.createInventory(null, 45, "§b§lNovaAC §fPunishment");
		for (int i = 0; i < 45; i++) {
			inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
		}
		
		
		String type = punishmentString("type", "KICK");
		// The TEMPBAN button is shown as selected when the stored type is "BAN", not "TEMPBAN".
		// The two names must stay matched with whatever writes the type.
		inv.setItem(11, createItem(Material.IRON_BOOTS, 0, "Mode: KICK", "Current: " + (type.equals("KICK") ? "SELECTED" : "UNSELECTED"), "Click to set"));
		inv.setItem(13, createItem(Material.IRON_AXE, 0, "Mode: TEMPBAN", "Current: " + (type.equals("BAN") ? "SELECTED" : "UNSELECTED"), "Click to set"));
		inv.setItem(15, createItem(Material.COMMAND_BLOCK, 0, "Mode: COMMAND", "Current: " + (type.equals("COMMAND") ? "SELECTED" : "UNSELECTED"), "Click to set"));
		
		
		    boolean punishEnabled = punishmentBool("enabled", false);
		    inv.setItem(20, createItem(punishEnabled ? Material.EMERALD : Material.REDSTONE, 0, "Auto-Punishment: " + (punishEnabled ? "ENABLED" : "DISABLED"), 
		        "Toggle automatic punishment", punishEnabled ? "Players get punished at VL threshold" : "Only alerts, no punishment", "Click to toggle"));
		
		
		int trigger = punishmentInt("vl_trigger", 5);
		inv.setItem(24, createItem(Material.NAME_TAG, 0, "Trigger VL: " + trigger, "Threshold for auto-penalty", "Left-Click: +1", "Right-Click: -1"));
		
		
		// The value is in seconds and defaults to 180. The lore states 30 s steps per click.
		inv.setItem(22, createItem(Material.CLOCK, 0, "Violation Reset Time", "Current: " + violationResetTime + "s", "Time until player VLs reset after inactivity", "Left-Click: +30s", "Right-Click: -30s"));
		
		inv.setItem(40, createItem(Material.ARROW, 0, "Back", ""));
		player.openInventory(inv);
	}

        private void openAntiLagGUI(final Player player) {
            if (!isAuthorized(player)) return;
            
            Inventory inv = Bukkit.createInventory(null, 45, "§b§lNovaAC §fAnti-Lag Manager");
            for (int i = 0; i < 45; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

            inv.setItem(4, createItem(Material.CLOCK, 0, "System Status", 
                "Current TPS: " + String.format("%.2f", antiLagProcessor.getCurrentTPS()),
                "Dynamic Load: " + (antiLagProcessor.isDynamicLimiter() ? "ADAPTIVE" : "FIXED"),
                "",
                "Monitoring server performance..."));

            inv.setItem(20, createItem(antiLagProcessor.isRedstoneLimiter() ? Material.REDSTONE_TORCH : Material.LEVER, 0, "Redstone Limiter", 
                "Threshold: " + antiLagProcessor.getMaxRedstoneUpdates() + " updates/s",
                "Status: " + (antiLagProcessor.isRedstoneLimiter() ? "ACTIVE" : "DISABLED"),
                "",
                "Click to toggle"));

            inv.setItem(22, createItem(antiLagProcessor.isEntityLimiter() ? Material.ZOMBIE_HEAD : Material.IRON_SWORD, 0, "Entity Limiter", 
                "Mobs/Chunk: " + antiLagProcessor.getMaxEntitiesPerChunk(),
                "Items/Chunk: " + antiLagProcessor.getMaxItemsPerChunk(),
                "Status: " + (antiLagProcessor.isEntityLimiter() ? "ACTIVE" : "DISABLED"),
                "",
                "Click to toggle"));

            inv.setItem(24, createItem(antiLagProcessor.isExplosionLimiter() ? Material.TNT : Material.GUNPOWDER, 0, "Explosion Limiter", 
                "Max/Chunk/s: " + antiLagProcessor.getMaxExplosionsPerChunk(),
                "Status: " + (antiLagProcessor.isExplosionLimiter() ? "ACTIVE" : "DISABLED"),
                "",
                "Click to toggle"));

            inv.setItem(11, createItem(antiLagProcessor.isDynamicLimiter() ? Material.REPEATING_COMMAND_BLOCK : Material.COMMAND_BLOCK, 0, "Dynamic Limiter", 
                "Automatically adjusts thresholds",
                "based on real-time server TPS.",
                "Status: " + (antiLagProcessor.isDynamicLimiter() ? "ACTIVE" : "DISABLED"),
                "",
                "Click to toggle"));

            inv.setItem(13, createItem(Material.BEACON, 0, "ClearLag Execute", 
                "Remove all items, falling blocks",
                "and TNT from the world.",
                "",
                "Click to run cleanup"));

            inv.setItem(15, createItem(antiLagProcessor.isAutoChunkClear() ? Material.HOPPER : Material.BARRIER, 0, "Auto-Clear Anomaly", 
                "Automatically clear a chunk if",
                "activity is clearly out of control.",
                "Status: " + (antiLagProcessor.isAutoChunkClear() ? "ENABLED" : "DISABLED"),
                "",
                "Click to toggle"));

            inv.setItem(31, createItem(antiLagProcessor.isHopperThrottling() ? Material.HOPPER_MINECART : Material.MINECART, 0, "Hopper Throttling", 
                "Limit items moved by hoppers",
                "per chunk to prevent lag.",
                "Status: " + (antiLagProcessor.isHopperThrottling() ? "ENABLED" : "DISABLED"),
                "",
                "Click to toggle"));

            inv.setItem(40, createItem(Material.ARROW, 0, "Back", ""));
            player.openInventory(inv);
    }
    
    	private ItemStack createCheckItem(String cat, String id, String name, Material mat) {
        	boolean enabled = isCheckEnabled(cat, id);
        	String threshold = getCheckThreshold(cat, id);
        	// Any threshold other than AGGRESSIVE (red) or RELIABLE (green) is shown yellow.
        	String color = threshold.equals("AGGRESSIVE") ? "§c" : threshold.equals("RELIABLE") ? "§a" : "§e";
        	
        	
        	boolean autoPunish = isPunishmentEnabled(cat, id);
        	String pType = getPunishmentType(cat, id);
        	int pVl = getPunishmentVl(cat, id);
        	
        	ItemStack item = createItem(mat, 0, (enabled ? "§a" : "§c") + name, 
            		"§7Status: " + (enabled ? "§aEnabled" : "§cDisabled"), 
            		"§7Threshold: " + color + threshold,
            		"§7Auto-Punish: " + (autoPunish ? "§aON" : "§cOFF") + " §7(" + pType + ", VL: " + pVl + ")",
            		"",
            		"§eLeft-Click §8\u00BB §7Toggle Enabled",
            		"§eRight-Click §8\u00BB §7Cycle Threshold",
            		"§eShift-Left §8\u00BB §7Toggle Auto-Punish",
            		"§eShift-Right §8\u00BB §7Cycle Punish Type",
            		"§eMiddle-Click/Drop §8\u00BB §7-/+ VL Trigger");

            // The category and id are stored in the item's persistent data, so a click can find
            // the check without parsing the colored display name.
            if (item.hasItemMeta()) {
                org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
                meta.getPersistentDataContainer().set(new org.bukkit.NamespacedKey(this, "check_category"), org.bukkit.persistence.PersistentDataType.STRING, cat);
                meta.getPersistentDataContainer().set(new org.bukkit.NamespacedKey(this, "check_id"), org.bukkit.persistence.PersistentDataType.STRING, id);
                item.setItemMeta(meta);
            }

        	return item;
    	}

	
	@SuppressWarnings("unused")
	@EventHandler
    public void onInventoryOpen(final InventoryOpenEvent event) {
        if (event.getPlayer() instanceof Player player) {
            PlayerData data = getData(player);
            if (data != null) {
                data.setLastInventoryOpenTime(System.currentTimeMillis());

                org.bukkit.event.inventory.InventoryType openType = event.getInventory().getType();
                // Only chest-like containers count as stealable, and never for players in creative
                // or spectator mode.
                boolean stealableContainer = (openType == org.bukkit.event.inventory.InventoryType.CHEST
                        || openType == org.bukkit.event.inventory.InventoryType.ENDER_CHEST
                        || openType == org.bukkit.event.inventory.InventoryType.BARREL
                        || openType == org.bukkit.event.inventory.InventoryType.SHULKER_BOX)
                        && !PlayerStates.isCreativeOrSpectator(player);
                // The tracker is reset on every open. It is told whether the container is
                // stealable and its size, so click counts can be judged against it.
                data.getContainerClickTracker().onOpen(stealableContainer, event.getInventory().getSize());
                
                // Delayed so that the player's own crafting/creative view is not counted as an open container
                FoliaScheduler.runForEntityLater(this, player, () -> {
                    // The task runs 3 ticks later, so the player may have left or changed views by
                    // then. The view is read fresh rather than taken from the event.
                    if (getData(player) == null || player.getOpenInventory() == null) return;
                    org.bukkit.inventory.InventoryView view = player.getOpenInventory();
                    if (view.getTopInventory().getType() != org.bukkit.event.inventory.InventoryType.CRAFTING &&
                        view.getTopInventory().getType() != org.bukkit.event.inventory.InventoryType.CREATIVE) {
                        data.setInventoryOpen(true);
                    }
                }, 3L);
            }
        }
    }

    @EventHandler
    public void onInventoryClose(final InventoryCloseEvent event) {
        if (event.getPlayer() instanceof Player player) {
            PlayerData data = getData(player);
            if (data != null) {
                // Closing always clears the open flag and the tracker, whatever was opened. A
                // delayed open task that runs after this close can still set the flag again.
                data.setInventoryOpen(false);
                data.getContainerClickTracker().onClose();
            }
        }
    }
    
    
    @EventHandler
    public void onExplode(final EntityExplodeEvent event) {
        org.bukkit.Location loc = event.getLocation();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Distance is only valid within one world, and comparing across worlds would throw.
            if (!p.getWorld().equals(loc.getWorld())) continue;
            // Players within 8 blocks get an estimated push of 1.5 straight away from the blast
            // center. Their movement buffers are cleared so the launch is not flagged as flying or
            // jumping.
            if (p.getLocation().distance(loc) < 8) {
                PlayerData data = getData(p);
                if (data != null) {
                    data.setLastExplosionTime(System.currentTimeMillis());
                    // normalize() on a zero vector gives NaN values, which happens when the player
                    // stands exactly at the blast point.
                    org.bukkit.util.Vector v = p.getLocation().toVector().subtract(loc.toVector()).normalize().multiply(1.5);
                    data.addVelocity(v);
                    // This sets an exemption of 90, in whatever unit PlayerData counts it. The
                    // received tick is stamped so later checks can measure time since the push.
                    data.setVelocityExemption(90);
                    data.setVelocityReceivedTick(data.getTickCount());
                    data.markExplosionVelocity();
                    data.setBuffer("Fly", 0.0);
                    data.setBuffer("HighJump", 0.0);
                    data.setBuffer("ExplosionFly", 0.0);
                    data.setBuffer("AirJump", 0.0);
                }
            }
        }
    }

    @EventHandler
    public void onPistonExtend(final BlockPistonExtendEvent event) { handlePiston(event.getBlock().getLocation(), event.getDirection()); }
    
    @EventHandler
    public void onPistonRetract(final BlockPistonRetractEvent event) { handlePiston(event.getBlock().getLocation(), event.getDirection()); }
    
    // MONITOR with ignoreCancelled means this only sees resurrections that actually happen, after
    // other plugins have decided.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityResurrect(final EntityResurrectEvent event) {
        // Handle resurrection (totem pop)
        if (!(event.getEntity() instanceof Player)) return;
        if (!isCheckEnabled("combat", "autototem")) return;
        Player player = (Player) event.getEntity();
        PlayerData data = getData(player);
        if (data == null) return;
        autoTotemCheck.handleCheck(player, data, event);
    }
    
    private void handlePiston(final org.bukkit.Location loc, final BlockFace face) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!p.getWorld().equals(loc.getWorld())) continue;
            // Only players within 3 blocks of the piston block get a 0.5 push in the piston's
            // direction. Extend and retract both use the event's direction as given.
            if (p.getLocation().distance(loc) < 3) { 
                PlayerData data = getData(p);
                if (data != null) {
                    data.addVelocity(new org.bukkit.util.Vector(face.getModX(), face.getModY(), face.getModZ()).multiply(0.5));
                }
            }
        }
    }

    
    public void openIgnoreChecksGUI(final Player staff, final Player target) {
        PlayerData targetData =  getData(target);
        if (targetData == null) return;

        Map<String, Integer> violations = targetData.getCheckViolationCounts();
        List<String> checks = new ArrayList<>(violations.keySet());
        // Counters ending in "_lastAlert" are kept in the same map as the check counts but are not
        // checks, so they get no toggle item.
        checks.removeIf(s -> s.endsWith("_lastAlert"));

        
        // Rounds the check count up to whole rows of 9, then clamps to 27..54. Example: 10 checks
        // gives (10/9+1)*9 = 18, raised to 27; 50 checks gives 54. An exact multiple adds a spare
        // row, since 9 checks gives 18.
        int size = (checks.size() / 9 + 1) * 9;
        if (size < 27) size = 27;
        if (size > 54) size = 54;

        Inventory inv = Bukkit.createInventory(null, size, "§d§lIGNORE ALERTS - " + target.getName());
        
        
        for (int i = 0; i < size; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        int slot = 0;
        for (String check : checks) {
            // Only the first size slots are filled. With more than 54 checks the rest are dropped,
            // and the filler panes are overwritten from slot 0 on.
            if (slot >= size) break;
            boolean isDisabled = targetData.isCheckDisabledForPlayer(check);
            Material mat = isDisabled ? Material.RED_DYE : Material.LIME_DYE;
            String status = isDisabled ? "DISABLED" : "ENABLED";
            
            inv.setItem(slot++, createItem(mat, 0, "" + check, 
                "Status: " + status, 
                "", 
                "Click to toggle alerts for this check."));
        }

        staff.openInventory(inv);
    }
    
    
    

    public void openOfflineInspectGUI(final Player staff, final String targetName, final OfflineProfile profile) {
        Inventory inv = Bukkit.createInventory(null, 54, "NovaAC - Offline Inspect - " + targetName);
        
        for (int i = 0; i < 54; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        
        // Each profile array may be null, and the matching section is then left as glass panes.
        if (profile.inventory != null) {
            for (int i = 0; i < Math.min(profile.inventory.length, 36); i++) {
                if (profile.inventory[i] != null && profile.inventory[i].getType() != Material.AIR) {
                    // Hotbar (0-8) goes to the bottom row, main inventory (9-35) to the top rows
                    int slot = (i < 9) ? i + 36 : i - 9; 
                    inv.setItem(slot, profile.inventory[i].clone());
                }
            }
        }
        if (profile.armor != null) {
            for (int i = 0; i < profile.armor.length; i++) {
                if (profile.armor[i] != null && profile.armor[i].getType() != Material.AIR) {
                    // Armor is placed from slot 48 on. Four pieces fill 48-51, so an array longer
                    // than four would run into the ban buttons at 52 and 53.
                    inv.setItem(48 + i, profile.armor[i].clone());
                }
            }
        }
        
        
        inv.setItem(46, createItem(Material.ENDER_CHEST, 0, "ENDER CHEST", "Click to view offline EC"));
        
        
        // Playtime is in ticks at 20 per second. Example: 90000 ticks is 4500 s, shown as 1h 15m.
        // Seconds are dropped.
        long totalTicks = profile.playtimeTicks;
        long hours = (totalTicks / 20) / 3600;
        long minutes = ((totalTicks / 20) % 3600) / 60;
        
        StringBuilder effectsStr = new StringBuilder();
        if (profile.effects != null && !profile.effects.isEmpty()) {
            for (PotionEffect ef : profile.effects) {
                effectsStr.append("").append(ef.getType().getName()).append(" ").append(ef.getAmplifier() + 1).append(", ");
            }
        } else {
            effectsStr.append("None");
        }

        // Health is rounded to one decimal place, so 19.57 shows as 19.6.
        inv.setItem(47, createItem(Material.PLAYER_HEAD, 0, "STATS", 
            "Health: " + (Math.round(profile.health * 10.0) / 10.0),
            "Food: " + profile.food,
            "Playtime: " + hours + "h " + minutes + "m",
            "Gamemode: " + (profile.gamemode != null ? profile.gamemode.name() : "N/A"),
            "World: " + (profile.world != null ? profile.world.getName() : "N/A"),
            "",
            "Effects: " + effectsStr.toString()));

        
        // These two buttons are labels only. Their actions depend on click handling keyed to slots
        // 52 and 53.
        inv.setItem(52, createItem(Material.RED_WOOL, 0, "TEMP BAN 7 DAYS"));
        inv.setItem(53, createItem(Material.RED_WOOL, 0, "TEMP BAN 14 DAYS"));
        
        staff.openInventory(inv);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        PlayerData data = getData(player);
        if (data == null) {
            return;
        }
        data.setLastInventoryClickTime(System.currentTimeMillis());

        String title = event.getView().getTitle();
        String plainTitle = org.bukkit.ChatColor.stripColor(title);
        String upperTitle = plainTitle.toUpperCase();

        // Any title containing one of these three phrases counts as a plugin menu, so every menu
        // name below must contain one of them or its clicks fall through to the check handlers at
        // the end.
        boolean isNovaAcGui = upperTitle.contains("NOVAAC")
                || upperTitle.contains("BAN HAMMER SETTINGS")
                || upperTitle.contains("IGNORE ALERTS");
        if (isNovaAcGui) {
            // Cancelling first makes every plugin menu read-only by default; the only branches
            // that re-allow the click set cancelled back to false on purpose.
            event.setCancelled(true);
            // Force inventory resync on client
            player.updateInventory();

            // Permission is tested after the cancel, so an unauthorised viewer can never move
            // items even for the one tick before the inventory closes.
            if (!isAuthorized(player)) {
                player.closeInventory();
                return;
            }

            // Special handling for Player Inspect GUI: allow editing
            if (upperTitle.contains("PLAYER INSPECT") && event.getClickedInventory() != null && !event.getClickedInventory().equals(event.getView().getTopInventory())) {
                // Handle shift-click add from bottom to target
                if (event.isShiftClick()) {
                    ItemStack shiftItem = event.getCurrentItem();
                    UUID shiftTargetUUID = inspectingPlayer.get(player.getUniqueId());
                    // A missing flag reads as false, so an inspect session with no recorded mode
                    // targets the main inventory rather than the ender chest.
                    boolean shiftIsEC = Boolean.TRUE.equals(inspectingIsEC.get(player.getUniqueId()));
                    Player shiftTarget = shiftTargetUUID != null ? Bukkit.getPlayer(shiftTargetUUID) : null;
                    if (shiftItem != null && shiftItem.getType() != Material.AIR && shiftTarget != null) {
                        // Cancelled again because the item is moved by hand: a clone goes to the
                        // target and the source slot is cleared only when nothing was left over.
                        event.setCancelled(true);
                        Map<Integer, ItemStack> leftover = shiftIsEC
                                ? shiftTarget.getEnderChest().addItem(shiftItem.clone())
                                : shiftTarget.getInventory().addItem(shiftItem.clone());
                        // Partial fits leave the source untouched; whatever addItem did place is
                        // not taken back.
                        if (leftover.isEmpty()) {
                            event.setCurrentItem(null);
                            player.sendMessage(getGradientPrefix() + " - Added item to " + shiftTarget.getName() + ".");
                            shiftTarget.updateInventory();
                            if (shiftIsEC) {
                                guiManager.openPlayerECGUI(player, shiftTarget);
                            } else {
                                openPlayerInspectGUI(player, shiftTarget);
                            }
                        } else {
                            player.sendMessage(getGradientPrefix() + " - " + shiftTarget.getName() + "'s inventory is full.");
                        }
                    } else {
                        event.setCancelled(true);
                    }
                } else {
                    // Plain clicks in the viewer's own inventory are allowed so the viewer can
                    // pick items up onto the cursor and then place them into the top view.
                    event.setCancelled(false);
                }
                return;
            }

            ItemStack clicked = event.getCurrentItem();
            // Every branch below reads the clicked item's type or meta, so empty slots and air
            // stop here.
            if (clicked == null || clicked.getType() == Material.AIR) {
                return;
            }

            // Main menu layout: 29/30 and 31/32 are two-slot buttons, so either slot opens the
            // same page.
            if (upperTitle.contains("MAIN PANEL") || upperTitle.contains("MAIN MENU") || upperTitle.contains("CONTROL PANEL")) {
                if (event.getSlot() == 4) {
                    sendUpdateDownloadLink(player);
                } else if (event.getSlot() == 20) {
                    guiManager.openAntiCheatHubGUI(player);
                } else if (event.getSlot() == 22) {
                    guiManager.openStaffSubGUI(player);
                } else if (event.getSlot() == 24) {
                    guiManager.openServerSubGUI(player);
                } else if (event.getSlot() == 29 || event.getSlot() == 30) {
                    guiManager.openLinksGUI(player);
                } else if (event.getSlot() == 31 || event.getSlot() == 32) {
                    guiManager.openAlertManagementGUI(player);
                } else if (event.getSlot() == 33) {
                    // Staff Commands
                    guiManager.openStaffCommandsGUI(player);
                }
            } else if (upperTitle.contains("ANTICHEAT MANAGER")) {
                if (event.getSlot() == 11) {
                    guiManager.openAntiCheatSubGUI(player);
                } else if (event.getSlot() == 15) {
                    guiManager.openAntiCheatSettingsGUI(player);
                } else if (event.getSlot() == 22) {
                    guiManager.openMainGUI(player);
                }
            } else if (upperTitle.contains("STAFF COMMANDS")) {
                // Toolbar: Back
                if (event.getSlot() == 40 || clicked.getType() == Material.ARROW) {
                    guiManager.openMainGUI(player);
                    return;
                }
                // Command execution by clicks
                handleStaffCommandClick(player, clicked);
                return;
            } else if (upperTitle.contains("ANTICHEAT CHECKS")) {
                if (event.getSlot() == 10) {
                    guiManager.openCombatGUI(player);
                } else if (event.getSlot() == 12) {
                    guiManager.openMovementGUI(player);
                } else if (event.getSlot() == 14) {
                    guiManager.openBlockChecksGUI(player);
                } else if (event.getSlot() == 16) {
                    guiManager.openBedrockChecksGUI(player);
                } else if (event.getSlot() == 19) {
                    guiManager.openExploitChecksGUI(player);
                } else if (event.getSlot() == 25) {
                    guiManager.openMiscChecksGUI(player);
                } else if (event.getSlot() == 22) {
                    guiManager.openAntiCheatHubGUI(player);
                }
            } else if (upperTitle.contains("ANTICHEAT SETTINGS")) {
                if (event.getSlot() == 10) {
                    guiManager.openPresetGUI(player);
                } else if (event.getSlot() == 12) {
                    guiManager.openAlertManagementGUI(player);
                } else if (event.getSlot() == 14) {
                    // Cycle FULL -> BEDROCK_ONLY -> BEDROCK_COMBAT -> AUTOMATIC -> FULL.
                    String current = getRuntimeMode();
                    String next;
                    if ("FULL".equals(current)) {
                        next = "BEDROCK_ONLY";
                    } else if ("BEDROCK_ONLY".equals(current)) {
                        next = "BEDROCK_COMBAT";
                    } else if ("BEDROCK_COMBAT".equals(current)) {
                        next = "AUTOMATIC";
                    } else {
                        next = "FULL";
                    }
                    // Without a config manager the change is written straight to config.yml under
                    // the same keys; both paths also set the manual-override flag so the chosen
                    // mode sticks.
                    if (configManager != null) {
                        configManager.setRuntimeMode(next);
                        configManager.setRuntimeManualOverride(true);
                    } else {
                        getConfig().set("runtime.mode", next);
                        getConfig().set("runtime.manual-override", true);
                        saveConfig();
                    }
                    String label;
                    if ("BEDROCK_ONLY".equals(next)) {
                        label = "\u00a7bBEDROCK ONLY \u00a77(lightweight)";
                    } else if ("BEDROCK_COMBAT".equals(next)) {
                        label = "\u00a7bBEDROCK + COMBAT \u00a77(hybrid)";
                    } else if ("AUTOMATIC".equals(next)) {
                        label = "\u00a7eAUTOMATIC \u00a77(Grim companion: no movement engine)";
                    } else {
                        label = "\u00a7aFULL \u00a77(Java + Bedrock)";
                    }
                    player.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a77Runtime mode: " + label);
                    if ("BEDROCK_ONLY".equals(next)) {
                        player.sendMessage(getGradientPrefix()
                                + " \u00a78\u00bb \u00a77Java checks are disabled. Only Bedrock checks run.");
                    } else if ("BEDROCK_COMBAT".equals(next)) {
                        player.sendMessage(getGradientPrefix()
                                + " \u00a78\u00bb \u00a77Bedrock checks plus Java combat checks run.");
                    } else if ("AUTOMATIC".equals(next)) {
                        player.sendMessage(getGradientPrefix()
                                + " \u00a78\u00bb \u00a77Movement engine/checks off. Combat, packet and bedrock stay on.");
                        // Grim details are shown only in AUTOMATIC mode and only when the bridge
                        // reports the plugin as present.
                        if (grimBridge != null && grimBridge.isPresent()) {
                            player.sendMessage(getGradientPrefix()
                                    + " \u00a78\u00bb \u00a77Grim detected: " + grimBridge.getDetectedPluginName()
                                    + " v" + grimBridge.getDetectedVersion());
                        }
                    }
                    guiManager.openAntiCheatSettingsGUI(player);
                } else if (event.getSlot() == 22) {
                    guiManager.openAntiCheatHubGUI(player);
                }
            } else if (upperTitle.contains("STAFF & MODERATION") || upperTitle.contains("STAFF MANAGER")) {
                // Each staff action accepts two slots so both layouts of this menu, under either
                // title, keep working.
                if (event.getSlot() == 19 || event.getSlot() == 11) {
                    guiManager.openPlayerListGUI(player);
                } else if (event.getSlot() == 21 || event.getSlot() == 13) {
                    openWarnLogsGUI(player);
                } else if (event.getSlot() == 23 || event.getSlot() == 15) {
                    openBansGUI(player);
                } else if (event.getSlot() == 28 || event.getSlot() == 23) {
                    guiManager.openCommandLogsGUI(player, 1);
                } else if (event.getSlot() == 22 || event.getSlot() == 31) {
                    guiManager.openReplaysGUI(player, 1);
                } else if (event.getSlot() == 40) {
                    guiManager.openMainGUI(player);
                }
            } else if (upperTitle.contains("LINKS")) {
                if (event.getSlot() == 11) {
                    String discordLink = "https://discord.example/invite";
                    player.sendMessage(getGradientPrefix() + " - Discord link: " + discordLink);
                    player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(discordLink));
                } else if (event.getSlot() == 13) {
                    String kofiLink = "https://support.example/donate";
                    player.sendMessage(getGradientPrefix() + " - Ko-fi link: " + kofiLink);
                } else if (event.getSlot() == 15) {
                    sendSupportersDonationLink(player);
                } else if (event.getSlot() == 22) {
                    guiManager.openMainGUI(player);
                }
            } else if (upperTitle.contains("AUTOCLICKER BLOCKER") || upperTitle.endsWith("AUTOCLICKER") || upperTitle.contains("- AUTOCLICKER")) {
                // AutoClicker blocker controls handled in a single block
                if (event.getSlot() == 11) {
                    // Enabling or disabling also forces damage reduction and player warning off,
                    // so a toggle always leaves those two off in the saved config.
                    boolean enabled = getConfig().getBoolean("autoclicker-blocker.enabled", true);
                    getConfig().set("autoclicker-blocker.enabled", !enabled);
                    getConfig().set("autoclicker-blocker.damage-reduction", false);
                    getConfig().set("autoclicker-blocker.warn-player", false);
                    saveConfig();
                    if (autoClickerBlocker != null) autoClickerBlocker.reload();
                    guiManager.openAutoClickerBlockerGUI(player);
                    player.sendMessage(getGradientPrefix() + " - AutoClicker " + (!enabled ? "§aON" : "§cOFF"));
                } else if (event.getSlot() == 13) {
                    int maxCPS = getConfig().getInt("autoclicker-blocker.max-cps", 20);
                    // Left raises by one with no upper cap; right lowers but never below 1, e.g. 1
                    // stays 1.
                    if (event.isLeftClick()) maxCPS = maxCPS + 1; else if (event.isRightClick()) maxCPS = Math.max(1, maxCPS - 1);
                    getConfig().set("autoclicker-blocker.max-cps", maxCPS);
                    saveConfig();
                    if (autoClickerBlocker != null) autoClickerBlocker.reload();
                    guiManager.openAutoClickerBlockerGUI(player);
                } else if (event.getSlot() == 15) {
                    int sustainTime = getConfig().getInt("autoclicker-blocker.sustain-time-seconds", 3);
                    // Same step rule as max CPS: no upper cap, floor of 1 second.
                    if (event.isLeftClick()) sustainTime = sustainTime + 1; else if (event.isRightClick()) sustainTime = Math.max(1, sustainTime - 1);
                    getConfig().set("autoclicker-blocker.sustain-time-seconds", sustainTime);
                    saveConfig();
                    if (autoClickerBlocker != null) autoClickerBlocker.reload();
                    guiManager.openAutoClickerBlockerGUI(player);
                } else if (event.getSlot() == 22) {
                    guiManager.openAlertManagementGUI(player);
                }
            } else if (upperTitle.contains("SERVER & OPTIMIZATION") || upperTitle.contains("SERVER MANAGER")) {
                if (event.getSlot() == 19 || event.getSlot() == 11) {
                    guiManager.openAntiLagGUI(player);
                } else if (event.getSlot() == 21 || event.getSlot() == 13) {
                    guiManager.openSystemStatsGUI(player);
                } else if (event.getSlot() == 22 || event.getSlot() == 15) {
                    guiManager.openPresetGUI(player);
                } else if (event.getSlot() == 23 || event.getSlot() == 20) {
                    // The message reads the field after the setter, so it shows the new state.
                    setRollbackEnabled(!rollbackEnabled);
                    guiManager.openServerSubGUI(player);
                    player.sendMessage(getGradientPrefix() + " - Setback " + (rollbackEnabled ? "ENABLED" : "DISABLED"));
                } else if (event.getSlot() == 24) {
                    guiManager.openPunishmentGUI(player);
                } else if (event.getSlot() == 25) {
                    // AutoClicker quick toggle -> open blocker settings
                    guiManager.openAutoClickerBlockerGUI(player);
                } else if (event.getSlot() == 40) {
                    // Wiping all players' data needs a shift-click so a plain click on this slot
                    // only goes Back.
                    if (event.isShiftClick()) {
                        for (Player p : Bukkit.getOnlinePlayers()) {
                            // Assumes every online player has data; a null here would stop the
                            // loop partway.
                            getData(p).fullReset();
                        }
                        player.sendMessage(getGradientPrefix() + " - All global flags wiped.");
                    } else {
                        guiManager.openMainGUI(player);
                    }
                }
            } else if (upperTitle.contains("ALERT MANAGEMENT")) {
                if (event.getSlot() == 20) {
                    guiManager.openAlertDisplayModeGUI(player);
                } else if (event.getSlot() == 24) {
                    guiManager.openAlertSoundsGUI(player);
                } else if (event.getSlot() == 21) {
                    // Violation Reset min 30s
                    if (event.isLeftClick()) violationResetTime += 30;
                    else if (event.isRightClick()) violationResetTime = Math.max(30, violationResetTime - 30);
                    setPunishmentValue("reset_time", violationResetTime);
                    guiManager.openAlertManagementGUI(player);
                } else if (event.getSlot() == 22) {
                    // Alerts Frequency
                    int freq = getConfig().getInt("alerts_frequency", 5);
                    if (event.isLeftClick()) freq++;
                    else if (event.isRightClick()) freq = Math.max(1, freq - 1);
                    getConfig().set("alerts_frequency", freq);
                    saveConfig();
                    guiManager.openAlertManagementGUI(player);
                    player.sendMessage(getGradientPrefix() + " - Alert Frequency set to: " + freq);
                } else if (event.getSlot() == 23) {
                    // Toggle Plugin Hider detection
                    boolean next = !isCheckEnabled("misc", "pluginhider");
                    setCheckEnabled("misc", "pluginhider", next);
                    player.sendMessage(getGradientPrefix() + " - Plugin Hider: " + (next ? "§aON" : "§cOFF"));
                    guiManager.openAlertManagementGUI(player);
                } else if (event.getSlot() == 31) {
                    if (event.isShiftClick()) {
                        for (Player p : Bukkit.getOnlinePlayers()) {
                            getData(p).fullReset();
                        }
                        player.sendMessage(getGradientPrefix() + " - All global flags wiped.");
                    }
                } else if (event.getSlot() == 40) {
                    guiManager.openMainGUI(player);
                }
            }

            else if (upperTitle.contains("ALERT DISPLAY MODE")) {
                // Display mode and sound settings belong to the clicking staff member, not to any
                // target, and each change is saved through the staff preference store.
                PlayerData playerData = getData(player);
                if (event.getSlot() == 11) {
                    playerData.setAlertDisplayMode(PlayerData.AlertDisplayMode.COMPACT);
                    guiManager.saveStaffPrefs(player);
                } else if (event.getSlot() == 13) {
                    playerData.setAlertDisplayMode(PlayerData.AlertDisplayMode.STANDARD);
                    guiManager.saveStaffPrefs(player);
                } else if (event.getSlot() == 15) {
                    playerData.setAlertDisplayMode(PlayerData.AlertDisplayMode.DEBUG);
                    guiManager.saveStaffPrefs(player);
                } else if (event.getSlot() == 22) {
                    guiManager.openAlertManagementGUI(player);
                    return;
                }
                // Reopened after any slot except Back so the selected mode is highlighted.
                guiManager.openAlertDisplayModeGUI(player);
            }
            
            else if (upperTitle.contains("ALERT SOUNDS")) {
                // Back is checked before reading player data so it works even without preferences.
                if (event.getSlot() == 31) {
                    guiManager.openAlertManagementGUI(player);
                    return;
                }
                PlayerData playerData = getData(player);
                if (event.getSlot() == 10) {
                    playerData.setSoundAlertsEnabled(!playerData.isSoundAlertsEnabled());
                    guiManager.saveStaffPrefs(player);
                    guiManager.openAlertSoundsGUI(player);
                } else if (event.getSlot() == 12) {
                    playerData.setAlertSound("BLOCK_NOTE_BLOCK_PLING");
                    guiManager.saveStaffPrefs(player);
                    guiManager.openAlertSoundsGUI(player);
                } else if (event.getSlot() == 13) {
                    playerData.setAlertSound("BLOCK_BELL_USE");
                    guiManager.saveStaffPrefs(player);
                    guiManager.openAlertSoundsGUI(player);
                } else if (event.getSlot() == 14) {
                    playerData.setAlertSound("BLOCK_ANVIL_LAND");
                    guiManager.saveStaffPrefs(player);
                    guiManager.openAlertSoundsGUI(player);
                } else if (event.getSlot() == 15) {
                    playerData.setAlertSound("ENTITY_EXPERIENCE_ORB_PICKUP");
                    guiManager.saveStaffPrefs(player);
                    guiManager.openAlertSoundsGUI(player);
                } else if (event.getSlot() == 16) {
                    playerData.setAlertSound("ENTITY_WITHER_SPAWN");
                    guiManager.saveStaffPrefs(player);
                    guiManager.openAlertSoundsGUI(player);
                } else if (event.getSlot() == 20) {
                    playerData.cycleAlertSoundMode();
                    guiManager.saveStaffPrefs(player);
                    guiManager.openAlertSoundsGUI(player);
                } else if (event.getSlot() == 21) {
                    // Threshold changes are relative (minus or plus one); any clamping happens
                    // inside the player data.
                    playerData.adjustAlertSoundThreshold(-1);
                    guiManager.saveStaffPrefs(player);
                    guiManager.openAlertSoundsGUI(player);
                } else if (event.getSlot() == 23) {
                    playerData.adjustAlertSoundThreshold(1);
                    guiManager.saveStaffPrefs(player);
                    guiManager.openAlertSoundsGUI(player);
                }
            }


            else if (upperTitle.contains("PLAYER INSPECT")) {
                // Inspect viewer is editable: shift-click top -> bottom to remove
                UUID targetUUID = inspectingPlayer.get(player.getUniqueId());
                boolean isEC = Boolean.TRUE.equals(inspectingIsEC.get(player.getUniqueId()));
                Player target = targetUUID != null ? Bukkit.getPlayer(targetUUID) : null;
                // Barrier or the last slot of a 54-slot view ends the session and clears both
                // session entries before returning to the player list.
                if (clicked.getType() == Material.BARRIER || event.getSlot() == 53) {
                    inspectingPlayer.remove(player.getUniqueId());
                    inspectingIsEC.remove(player.getUniqueId());
                    guiManager.openPlayerListGUI(player);
                } else if (clicked.getType() == Material.ENDER_CHEST && event.getSlot() == 46 && target != null && !isEC) {
                    guiManager.openPlayerECGUI(player, target);
                } else if (upperTitle.contains("EC:")) {
                    inspectingPlayer.remove(player.getUniqueId());
                    inspectingIsEC.remove(player.getUniqueId());
                    guiManager.openPlayerListGUI(player);
                } else if (target == null) {
                    player.closeInventory();
                } else {
                     // Edit target inventory directly from GUI
                     int rawSlot = event.getRawSlot(); // 0..53 for double chest
                     ItemStack cursor = event.getCursor();
                     ItemStack currentItem = event.getCurrentItem();

                     // Only allow edits within the player's inventory section
                     boolean isTopInventory = event.getClickedInventory() != null && event.getClickedInventory().equals(event.getView().getTopInventory());
                     // Only the first 36 top slots mirror editable target slots; armour, buttons
                     // and fillers beyond them are ignored.
                     boolean isMainInv = isTopInventory && rawSlot < 36;
                     // A grey pane named with a single space is a filler drawn into empty slots;
                     // it is treated as an empty slot so it can never be picked up.
                     boolean isPlaceholderSlot = currentItem != null && currentItem.getType() == Material.GRAY_STAINED_GLASS_PANE
                         && currentItem.hasItemMeta() && " ".equals(currentItem.getItemMeta().getDisplayName());

                     // Guard: allow editing only when clicking actual items/empty in player's inventory
                     ItemStack effectiveCurrent = isPlaceholderSlot ? null : currentItem;
                     if (isMainInv) {
                         // Handled by hand so the change lands in the target's real inventory, not
                         // just in the viewer copy.
                         event.setCancelled(true);

                         // Handle shift-click: move item to player's inventory
                         if (event.isShiftClick()) {
                             if (effectiveCurrent != null && effectiveCurrent.getType() != Material.AIR) {
                                 // The item goes to the viewer first and is removed from the
                                 // target only when it fit completely, so a full viewer inventory
                                 // never loses it.
                                 Map<Integer, ItemStack> leftover = player.getInventory().addItem(effectiveCurrent.clone());
                                 if (leftover.isEmpty()) {
                                     if (!isEC) {
                                         target.getInventory().setItem(rawSlot, null);
                                     } else {
                                         target.getEnderChest().setItem(rawSlot, null);
                                     }
                                     player.sendMessage(getGradientPrefix() + " - Removed item from " + target.getName() + ".");
                                     target.updateInventory();
                                 } else {
                                     player.sendMessage(getGradientPrefix() + " - Your inventory is full.");
                                 }
                             }
                         } else {
                             // Normal click edit behavior
                             if (effectiveCurrent != null && effectiveCurrent.getType() != Material.AIR) {
                                 if (cursor != null && cursor.getType() != Material.AIR) {
                                     // Swap: replace target slot with cursor item, put old item to cursor
                                     ItemStack swappedIn = cursor.clone();
                                     event.setCursor(effectiveCurrent.clone());
                                     if (!isEC) {
                                         target.getInventory().setItem(rawSlot, swappedIn);
                                     } else {
                                         target.getEnderChest().setItem(rawSlot, swappedIn);
                                     }
                                     player.sendMessage(getGradientPrefix() + " - Swapped item with " + target.getName() + ".");
                                     target.updateInventory();
                                 } else {
                                     // Pick up item from slot (remove and move to cursor)
                                     event.setCursor(effectiveCurrent.clone());
                                     if (!isEC) {
                                         target.getInventory().setItem(rawSlot, null);
                                     } else {
                                         target.getEnderChest().setItem(rawSlot, null);
                                     }
                                     player.sendMessage(getGradientPrefix() + " - Removed item from " + target.getName() + ".");
                                     target.updateInventory();
                                 }
                             } else if (cursor != null && cursor.getType() != Material.AIR) {
                                 // Place cursor item into empty slot
                                 if (!isEC) {
                                     target.getInventory().setItem(rawSlot, cursor.clone());
                                 } else {
                                     target.getEnderChest().setItem(rawSlot, cursor.clone());
                                 }
                                 event.setCursor(null);
                                 player.sendMessage(getGradientPrefix() + " - Added item to " + target.getName() + ".");
                                 target.updateInventory();
                             }
                         }

                         // Refresh this inspect GUI to reflect changes
                         if (isEC) {
                             guiManager.openPlayerECGUI(player, target);
                         } else {
                             openPlayerInspectGUI(player, target);
                         }
                     }
                 }

              } else if (upperTitle.contains("OFFLINE INSPECT")) {
                  // The target name is whatever follows the title prefix.
                  String targetName = plainTitle.replace("NovaAC - Offline Inspect - ", "");
                  if (clicked.getType() == Material.ENDER_CHEST && event.getSlot() == 46) {
                      // Open offline EC GUI (snapshot)
                      OfflineProfile offProfile = offlineProfiles.get(targetName.toLowerCase());
                      if (offProfile != null) openOfflineECGUI(player, targetName, offProfile);
                  } else if (event.getSlot() == 52 && clicked.getType() == Material.RED_WOOL) {
                      // Ban offline for 7 days
                      executeOfflineBan(targetName, "Cheats", 7);
                      player.sendMessage(getGradientPrefix() + " - " + targetName + " has been offline banned for 7 days.");
                      player.closeInventory();
                  } else if (event.getSlot() == 53 && clicked.getType() == Material.RED_WOOL) {
                      // Ban offline for 14 days
                      executeOfflineBan(targetName, "Cheats", 14);
                      player.sendMessage(getGradientPrefix() + " - " + targetName + " has been offline banned for 14 days.");
                      player.closeInventory();
                  }
              } else if (upperTitle.contains("OFFLINE EC")) {
                  // Read-only offline EC viewer: close it
                  player.closeInventory();
              } else if (upperTitle.contains("TROLL MENU")) {
                // Only allow Back/close
                if (clicked.getType() == Material.BARRIER || event.getSlot() == 22) {
                    openMainGUI(player);
                }
            } else if (upperTitle.contains("SAVED REPLAYS")) {
                if (event.getSlot() == 53) {
                    guiManager.openStaffSubGUI(player);
                } else {
                    int page = 1;
                    // The page number is taken from the text after "Pg " in the title; if it is
                    // missing or not a number the page stays 1.
                    try {
                        String[] parts = plainTitle.split("Pg ");
                        if (parts.length > 1) page = Integer.parseInt(parts[1].trim());
                    } catch (NumberFormatException ignored) {
                        getLogger().fine("Invalid replay page in title: " + title);
                    }
                    if (event.getSlot() == 48 && clicked.getType() == Material.ARROW) {
                        // The page is passed on without a floor, so bounds are left to the menu
                        // that opens it.
                        guiManager.openReplaysGUI(player, page - 1);
                    } else if (event.getSlot() == 50 && clicked.getType() == Material.ARROW) {
                        guiManager.openReplaysGUI(player, page + 1);
                    } else if (event.getSlot() < 45 && clicked.getType() == Material.PAPER) {
                        // The item's plain display name is used as the file name inside the
                        // replays folder.
                        String fileName = org.bukkit.ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
                        File replayFolder = new File(getDataFolder(), "replays");
                        File replayFile = new File(replayFolder, fileName);
                        if (replayFile.exists()) {
                            // Drop keys delete, right-click flips the saved_ prefix, shift-click
                            // opens the audit command, anything else plays the replay.
                            if (event.getClick() == ClickType.DROP || event.getClick() == ClickType.CONTROL_DROP) {
                                if (replayFile.delete()) {
                                    player.sendMessage(getGradientPrefix() + " - Replay deleted.");
                                } else {
                                    player.sendMessage(getGradientPrefix() + " - Failed to delete replay.");
                                }
                                guiManager.openReplaysGUI(player, page);
                            } else if (event.isRightClick()) {
                                // Files with the saved_ prefix are kept; removing it returns a
                                // file to automatic cleanup, e.g. saved_a.replay becomes a.replay.
                                File targetFile = fileName.startsWith("saved_")
                                    ? new File(replayFolder, fileName.substring("saved_".length()))
                                    : new File(replayFolder, "saved_" + fileName);
                                // An existing file with the target name blocks the rename so
                                // neither file is overwritten.
                                if (targetFile.exists()) {
                                    player.sendMessage(getGradientPrefix() + " - A replay with that name already exists.");
                                } else if (replayFile.renameTo(targetFile)) {
                                    player.sendMessage(getGradientPrefix() + " - " + (targetFile.getName().startsWith("saved_") ? "Replay saved." : "Replay returned to auto-cleanup."));
                                } else {
                                    player.sendMessage(getGradientPrefix() + " - Failed to update replay.");
                                }
                                guiManager.openReplaysGUI(player, page);
                            } else if (event.isShiftClick() && fileName.toLowerCase().endsWith(".replay")) {
                                player.closeInventory();
                                player.performCommand("nova replayaudit " + fileName);
                            } else {
                                player.closeInventory();
                                replayViewer.startReplay(player, replayFile);
                            }
                        }
                    }
                }

            } else if (upperTitle.contains("FILE WARN DETAIL")) {
                // File-based warn log detail viewer (read-only)
                if (event.getSlot() == 53 || clicked.getType() == Material.BARRIER) {
                    openWarnLogsGUI(player);
                }
            } else if (upperTitle.contains("WARN LOGS") && upperTitle.contains("DETAIL")) {
                if (event.getSlot() == 53) {
                    openWarnLogsGUI(player);
                } else if (event.getSlot() < 45 && clicked.getType() == Material.PAPER) {
                    // The player whose log is shown was recorded when the detail view opened.
                    PlayerData targetPd = viewingWarnDetail.get(player.getUniqueId());
                    if (targetPd != null) {
                        List<WarnEntry> entries = targetPd.getWarnLog();
                        int slotIdx = event.getSlot();
                        // Slot index equals list index, so the view must list entries in warn-log
                        // order starting at slot 0.
                        if (slotIdx < entries.size()) {
                            WarnEntry entry = entries.get(slotIdx);
                            if (event.isLeftClick()) {
                                // Save this entry permanently
                                getData(player).saveWarnEntry(entry);
                                player.sendMessage(getGradientPrefix() + " - Entry saved permanently.");
                            } else if (event.isRightClick()) {
                                // Delete this entry
                                entries.remove(slotIdx);
                                guiManager.openWarnLogDetailGUI(player, targetPd);
                            }
                        }
                    }
                }
            } else if (upperTitle.contains("WARN LOGS") && !upperTitle.contains("DETAIL")) {
                if (event.getSlot() == 49) {
                    openMainGUI(player);
                } else if (event.getSlot() == 51 && (clicked.getType() == Material.BOOK || clicked.getType() == Material.WRITABLE_BOOK)) {
                    guiManager.openCommandLogsGUI(player, 1);
                } else if (event.getSlot() < 45 && clicked.getType() == Material.PLAYER_HEAD) {
                    // Check for file-based data first
                    if (clicked.hasItemMeta()) {
                        // Heads built from file logs carry a stored player name; those open the
                        // file viewer and skip the in-memory list.
                        String fileLogPlayer = clicked.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(this, "warn_log_player"), PersistentDataType.STRING);
                        if (fileLogPlayer != null) {
                            openFileWarnLogDetailGUI(player, fileLogPlayer);
                            return;
                        }
                    }

                    // Rebuilds the same order the list view is assumed to use: only players with
                    // warnings, newest first entry first, so slot index maps to this list.
                    List<PlayerData> allData = new ArrayList<>(dataMap.values());
                    allData.removeIf(pd -> pd.getWarnLog().isEmpty());
                    allData.sort((a, b) -> {
                        long aTime = a.getWarnLog().isEmpty() ? 0 : a.getWarnLog().get(0).timestamp;
                        long bTime = b.getWarnLog().isEmpty() ? 0 : b.getWarnLog().get(0).timestamp;
                        // Arguments are swapped to sort descending by timestamp.
                        return Long.compare(bTime, aTime);
                    });
                    int slotIdx = event.getSlot();
                    if (slotIdx < allData.size()) {
                        PlayerData targetPd = allData.get(slotIdx);
                        if (event.isRightClick()) {
                            targetPd.clearWarnLog();
                            player.sendMessage(getGradientPrefix() + " - All logs deleted for player.");
                            openWarnLogsGUI(player);
                        } else {
                            viewingWarnDetail.put(player.getUniqueId(), targetPd);
                            guiManager.openWarnLogDetailGUI(player, targetPd);
                        }
                    }
                }
            } else if (upperTitle.contains("IGNORE ALERTS")) {
                // The name is everything two characters after the first dash, e.g. "Ignore Alerts
                // - Steve" yields "Steve".
                String targetName = plainTitle.substring(plainTitle.indexOf("-") + 2).trim();
                Player target = Bukkit.getPlayer(targetName);
                if (target != null) {
                    PlayerData targetData = getData(target);
                    if (targetData != null) {
                        // The item's plain display name is the check name that gets toggled.
                        String checkName = ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
                        targetData.toggleCheckForPlayer(checkName);
                        openIgnoreChecksGUI(player, target);
                    }
                }
            } else if (upperTitle.contains("PLAYER LIST")) {
                if (clicked.getType() == Material.BARRIER || event.getSlot() == 40) {
                    guiManager.openStaffSubGUI(player);
                } else if (event.getSlot() < 45 && clicked.getType() == Material.PLAYER_HEAD) {
                    int slotIdx = event.getSlot();
                    // Slot index is matched against the current online-player order, which assumes
                    // the list view was built from the same order.
                    List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
                    if (slotIdx < online.size()) {
                        Player target = online.get(slotIdx);
                        // Guards against the target leaving between opening the list and the
                        // click.
                        if (!target.isOnline()) return;
                        if (event.isRightClick()) {
                            player.closeInventory();
                            player.performCommand("novaac spectate " + target.getName());
                        } else {
                            openPlayerInspectGUI(player, target);
                        }
                    }
                }
            } else if (upperTitle.contains("CLICK DAMAGE LIMITER")) {
                String base = "combat.attack-rate-limiter.";
                // Any arrow counts as Back, so no setting below may use an arrow icon.
                if (event.getSlot() == 22 || clicked.getType() == Material.ARROW) {
                    guiManager.openAdvancedCombatSettingsGUI(player);
                    return;
                }
                if (event.getSlot() == 10) {
                    boolean enabled = getConfig().getBoolean(base + "enabled", false);
                    getConfig().set(base + "enabled", !enabled);
                } else if (event.getSlot() == 11) {
                    int value = getConfig().getInt(base + "max-attack-tps", 15);
                    // Shift multiplies the step by five; the value is clamped to 4..40 after
                    // stepping, e.g. 38 plus shift gives 40.
                    int amount = event.isShiftClick() ? 5 : 1;
                    value = event.isRightClick() ? value - amount : value + amount;
                    getConfig().set(base + "max-attack-tps", Math.max(4, Math.min(40, value)));
                } else if (event.getSlot() == 12) {
                    long value = getConfig().getLong(base + "sustain-ms", 1250L);
                    // Steps of 250 ms, or 1000 ms with shift, clamped to 250..10000.
                    long amount = event.isShiftClick() ? 1000L : 250L;
                    value = event.isRightClick() ? value - amount : value + amount;
                    getConfig().set(base + "sustain-ms", Math.max(250L, Math.min(10000L, value)));
                } else if (event.getSlot() == 13) {
                    boolean smart = getConfig().getBoolean(base + "smart-mode", true);
                    getConfig().set(base + "smart-mode", !smart);
                } else if (event.getSlot() == 14) {
                    double value = getConfig().getDouble(base + "damage-step-percent", 20.0);
                    // Steps of 5 percent clamped to 5..100.
                    value = event.isRightClick() ? value - 5.0 : value + 5.0;
                    getConfig().set(base + "damage-step-percent", Math.max(5.0, Math.min(100.0, value)));
                } else if (event.getSlot() == 15) {
                    long value = getConfig().getLong(base + "recovery-ms", 3000L);
                    // Steps of 500 ms clamped to 500..15000.
                    value = event.isRightClick() ? value - 500L : value + 500L;
                    getConfig().set(base + "recovery-ms", Math.max(500L, Math.min(15000L, value)));
                } else {
                    // Unknown slots return before saving, so nothing is written or redrawn.
                    return;
                }
                saveConfig();
                guiManager.openAttackRateLimiterGUI(player);
            } else if (upperTitle.contains("COMBAT ADVANCED")) {
                if (event.getSlot() == 20) {
                    guiManager.openAttackRateLimiterGUI(player);
                } else if (event.getSlot() == 25 || clicked.getType() == Material.ARROW || event.getSlot() == 48) {
                    guiManager.openCombatGUI(player);
                }
            } else if (upperTitle.contains("ENGINE ADVANCED")) {
                if (clicked.getType() == Material.ARROW || event.getSlot() == 22) {
                    guiManager.openSystemStatsGUI(player);
                }
            } else if (upperTitle.contains("MOVEMENT ADVANCED")) {
                if (clicked.getType() == Material.ARROW || event.getSlot() == 22) {
                    guiManager.openMovementGUI(player);
                    return;
                } else if (event.getSlot() == 11) {
                    String value = cyclePredictionSensitivity();
                    player.sendMessage(getGradientPrefix() + " - Prediction Sensitivity set to " + value);
                } else if (event.getSlot() == 13) {
                    boolean value = toggleLagCompensation();
                    player.sendMessage(getGradientPrefix() + " - Lag Compensation " + (value ? "ENABLED" : "DISABLED"));
                } else if (event.getSlot() == 15) {
                    double value = cycleBufferDecaySpeed(event.isRightClick());
                    player.sendMessage(getGradientPrefix() + " - Buffer Decay Speed set to "
                        + (value == Math.floor(value) ? String.format(Locale.ROOT, "%.1f", value) : value) + "x");
                } else {
                    return;
                }
                guiManager.openAdvancedMovementSettingsGUI(player);
            } else if (upperTitle.contains("AUDIT") || upperTitle.contains("ADVANCED") || 
                      upperTitle.contains("BANNED PLAYERS") || upperTitle.contains("PUNISHED PLAYERS")) {
                // Handle Back button or Barrier for sub-GUIs
                if (clicked.getType() == Material.BARRIER || clicked.getType() == Material.ARROW || 
                    (clicked.hasItemMeta() && clicked.getItemMeta().hasDisplayName() && ChatColor.stripColor(clicked.getItemMeta().getDisplayName()).equalsIgnoreCase("Back"))) {
                    // Back destination is chosen by words in the title, tested in this order.
                    if (upperTitle.contains("COMBAT")) {
                        guiManager.openCombatGUI(player);
                    } else if (upperTitle.contains("MOVEMENT")) {
                        guiManager.openMovementGUI(player);
                    } else if (upperTitle.contains("AUDIT") || upperTitle.contains("PUNISHED") || upperTitle.contains("BANNED")) {
                        guiManager.openStaffSubGUI(player);
                    } else if (upperTitle.contains("SERVER") || upperTitle.contains("ANTI-LAG") || 
                               upperTitle.contains("PUNISHMENT") || upperTitle.contains("STATS")) {
                        guiManager.openServerSubGUI(player);
                    } else {
                        openMainGUI(player);
                    }
                    return;
                }
                
                // Unban button
                if (clicked.hasItemMeta()) {
                    // Unban buttons carry the banned UUID as a tag; the ban record is removed by
                    // UUID and the name ban is pardoned by display name.
                    String targetUuidStr = clicked.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(this, "unban_target"), PersistentDataType.STRING);
                    if (targetUuidStr != null) {
                        String name = ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
                        bansConfig.set("bans." + targetUuidStr, null);
                        saveBansConfig();
                        Bukkit.getBanList(BanList.Type.NAME).pardon(name);
                        player.sendMessage(getGradientPrefix() + " - Player " + name + " has been unbanned.");
                        openBansGUI(player);
                    }
                }
            } else if (upperTitle.contains("ANTI-LAG MANAGER")) {
                if (event.getSlot() == 40) guiManager.openServerSubGUI(player);
                else if (event.getSlot() == 20) { antiLagProcessor.setRedstoneLimiter(!antiLagProcessor.isRedstoneLimiter()); guiManager.openAntiLagGUI(player); player.sendMessage(getGradientPrefix() + " - Redstone Limiter " + (antiLagProcessor.isRedstoneLimiter() ? "ENABLED" : "DISABLED")); }
                else if (event.getSlot() == 22) { antiLagProcessor.setEntityLimiter(!antiLagProcessor.isEntityLimiter()); guiManager.openAntiLagGUI(player); player.sendMessage(getGradientPrefix() + " - Entity Limiter " + (antiLagProcessor.isEntityLimiter() ? "ENABLED" : "DISABLED")); }
                else if (event.getSlot() == 24) { antiLagProcessor.setExplosionLimiter(!antiLagProcessor.isExplosionLimiter()); guiManager.openAntiLagGUI(player); player.sendMessage(getGradientPrefix() + " - Explosion Limiter " + (antiLagProcessor.isExplosionLimiter() ? "ENABLED" : "DISABLED")); }
                else if (event.getSlot() == 13) { antiLagProcessor.clearLag(); guiManager.openAntiLagGUI(player); }
                else if (event.getSlot() == 15) { antiLagProcessor.setAutoChunkClear(!antiLagProcessor.isAutoChunkClear()); guiManager.openAntiLagGUI(player); player.sendMessage(getGradientPrefix() + " - Auto-Clear Anomaly " + (antiLagProcessor.isAutoChunkClear() ? "ENABLED" : "DISABLED")); }
                else if (event.getSlot() == 11) { antiLagProcessor.setDynamicLimiter(!antiLagProcessor.isDynamicLimiter()); guiManager.openAntiLagGUI(player); player.sendMessage(getGradientPrefix() + " - Dynamic Limiter " + (antiLagProcessor.isDynamicLimiter() ? "ENABLED" : "DISABLED")); }
                else if (event.getSlot() == 31) { antiLagProcessor.setHopperThrottling(!antiLagProcessor.isHopperThrottling()); guiManager.openAntiLagGUI(player); player.sendMessage(getGradientPrefix() + " - Hopper Throttling " + (antiLagProcessor.isHopperThrottling() ? "ENABLED" : "DISABLED")); }
            }
            else if (upperTitle.contains("PRESET SELECTION")) {
                // Slot 11 saves config after the setter so the rollback flag persists.
                if (event.getSlot() == 22) guiManager.openServerSubGUI(player);
                else if (event.getSlot() == 11) {
                    setRollbackEnabled(!isRollbackEnabled());
                    saveConfig();
                    guiManager.openPresetGUI(player);
                    player.sendMessage(getGradientPrefix() + " - Setback " + (isRollbackEnabled() ? "§aENABLED" : "§cDISABLED"));
                    return;
                } else if (event.getSlot() == 13) {
                    boolean cur = isImpossibleActionBlockEnabled();
                    // One switch drives two config keys, both set to the inverse of the current
                    // combined state.
                    getConfig().set("combat.probability-mitigation.enabled", !cur);
                    getConfig().set("protections.impossible-actions.enabled", !cur);
                    saveConfig();
                    // The check cache is cleared so the new flags apply at once; any failure there
                    // is ignored.
                    try { if (configManager != null) configManager.invalidateCheckCache(); } catch (Throwable ignored) {}
                    guiManager.openPresetGUI(player);
                    player.sendMessage(getGradientPrefix() + " - Block Impossible Actions " + (!cur ? "§aENABLED" : "§cDISABLED"));
                    return;
                } else if (event.getSlot() == 15) {
                    boolean cur = punishmentBool("enabled", false);
                    setPunishmentValue("enabled", !cur);
                    guiManager.openPresetGUI(player);
                    player.sendMessage(getGradientPrefix() + " - Punishment " + (!cur ? "§aENABLED" : "§cDISABLED"));
                    return;
                }
            }
            else if (upperTitle.contains("SYSTEM STATS") || upperTitle.contains("STATS")) {
                if (clicked.getType() == Material.ARROW) guiManager.openServerSubGUI(player);
                else if (event.getSlot() == 24) guiManager.openEngineAdvancedGUI(player);
            }
            else if (upperTitle.contains("PUNISHMENT")) {
                Material type = clicked.getType();
                if (type == Material.ARROW) guiManager.openServerSubGUI(player);
                else if (type == Material.IRON_BOOTS) { setPunishmentValue("type", "KICK"); guiManager.openPunishmentGUI(player); }
                else if (type == Material.IRON_AXE) { setPunishmentValue("type", "BAN"); guiManager.openPunishmentGUI(player); }
                else if (type == Material.COMMAND_BLOCK) { setPunishmentValue("type", "COMMAND"); guiManager.openPunishmentGUI(player); }
                else if (event.getSlot() == 20) { boolean current = punishmentBool("enabled", false); setPunishmentValue("enabled", !current); guiManager.openPunishmentGUI(player); player.sendMessage(getGradientPrefix() + " - Auto-Punishment " + (!current ? "ENABLED" : "DISABLED")); }
                else if (type == Material.NAME_TAG) { int current = punishmentInt("vl_trigger", 5); if (event.isLeftClick()) current++; else if (event.isRightClick()) current = Math.max(1, current - 1); setPunishmentValue("vl_trigger", current); guiManager.openPunishmentGUI(player); }
                else if (event.getSlot() == 22) { if (event.isLeftClick()) violationResetTime += 30; else if (event.isRightClick()) violationResetTime = Math.max(30, violationResetTime - 30); setPunishmentValue("reset_time", violationResetTime); guiManager.openPunishmentGUI(player); }
            }

            else if (upperTitle.contains("COMMAND LOGS")) {
                if (clicked.getType() == Material.BARRIER || event.getSlot() == 49) guiManager.openStaffSubGUI(player);
                else {
                    // Page number parsing falls back to 1 on a missing or bad number, as in the
                    // replays view.
                    int page = 1; try { String[] parts = plainTitle.split("Pg "); if (parts.length > 1) page = Integer.parseInt(parts[1].trim()); } catch (NumberFormatException ignored) {
                    getLogger().fine("Invalid command log page in title: " + title);
                }
                    // Prev and Next also require the item name to say so, so the shared paper icon
                    // only pages when the button is shown.
                    if (clicked.getType() == Material.PAPER && event.getSlot() == 48 && event.getInventory().getItem(48) != null && event.getInventory().getItem(48).getItemMeta().getDisplayName().contains("Previous")) guiManager.openCommandLogsGUI(player, page - 1);
                    else if (clicked.getType() == Material.PAPER && event.getSlot() == 50 && event.getInventory().getItem(50) != null && event.getInventory().getItem(50).getItemMeta().getDisplayName().contains("Next")) guiManager.openCommandLogsGUI(player, page + 1);
                }
            }
            else if (upperTitle.contains("CHECKS")) {
                // Page navigation buttons are handled first and return, so their icons are never
                // read as checks.
                if (upperTitle.contains("COMBAT") && !upperTitle.contains("ADVANCED")) { 
                    if (upperTitle.contains("2/2")) {
                        if (event.getSlot() == 47) { guiManager.openCombatGUI(player); return; }
                        else if (event.getSlot() == 53) { guiManager.openCombatGUI(player); return; }
                    } else {
                        if (event.getSlot() == 48) { guiManager.openAdvancedCombatSettingsGUI(player); return; }
                        else if (event.getSlot() == 50 && clicked.getType() == Material.PAPER) { guiManager.openCombatGUI2(player); return; }
                        else if (event.getSlot() == 53) { guiManager.openAntiCheatSubGUI(player); return; }
                    }
                }
                if (upperTitle.contains("MOVEMENT") && !upperTitle.contains("ADVANCED")) { 
                    if (upperTitle.contains("2/3") || upperTitle.contains("2/2")) {
                        if (event.getSlot() == 47 || event.getSlot() == 53) { guiManager.openMovementGUI(player); return; }
                        else if (event.getSlot() == 50) { guiManager.openMovementGUI3(player); return; }
                    } else if (upperTitle.contains("3/3")) {
                        if (event.getSlot() == 47 || event.getSlot() == 53) { guiManager.openMovementGUI2(player); return; }
                    } else {
                        if (event.getSlot() == 47) { guiManager.openAdvancedMovementSettingsGUI(player); return; }
                        else if (event.getSlot() == 50) { guiManager.openMovementGUI2(player); return; }
                        else if (event.getSlot() == 53) { guiManager.openAntiCheatSubGUI(player); return; }
                    }
                }
                if (upperTitle.contains("BLOCK")) { if (event.getSlot() == 53) { guiManager.openAntiCheatSubGUI(player); return; } }
                if (upperTitle.contains("BEDROCK")) { if (event.getSlot() == 40) { guiManager.openAntiCheatSubGUI(player); return; } }
                if (upperTitle.contains("EXPLOIT")) { if (event.getSlot() == 22) { guiManager.openAntiCheatSubGUI(player); return; } }
                if (upperTitle.contains("MISC")) { if (event.getSlot() == 22) { guiManager.openAntiCheatSubGUI(player); return; } }

                boolean isBlock = upperTitle.contains("BLOCK");
                boolean isBedrock = upperTitle.contains("BEDROCK");
                boolean isExploit = upperTitle.contains("EXPLOIT");
                boolean isMisc = upperTitle.contains("MISC");
                // Category from the title; BLOCK is tested before BEDROCK because both contain the
                // same letters only in that order of priority.
                String cat = isBlock ? "block" : isBedrock ? "bedrock" : (isExploit ? "exploit" : (isMisc ? "misc" : (upperTitle.contains("COMBAT") ? "combat" : "movement")));
                String id = ""; Material type = clicked.getType();

                // Prefer explicit tags on the clicked item when provided by GUI builder
                String taggedCat = null, taggedId = null, guiAction = null;
                if (clicked.hasItemMeta()) {
                    PersistentDataContainer pdc = clicked.getItemMeta().getPersistentDataContainer();
                    taggedCat = pdc.get(new NamespacedKey(this, "check_category"), PersistentDataType.STRING);
                    taggedId = pdc.get(new NamespacedKey(this, "check_id"), PersistentDataType.STRING);
                    guiAction = pdc.get(new NamespacedKey(this, "gui_action"), PersistentDataType.STRING);
                }

                // This action only informs the viewer and reopens the movement page.
                if ("movement_engine_mode".equals(guiAction)) {
                    player.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a77Movement engine is prediction-only (legacy removed).");
                    guiManager.openMovementGUI(player);
                    return;
                }

                boolean isPage2 = upperTitle.contains("2/2");
                int slot = event.getSlot();

                if (taggedCat != null && taggedId != null) {
                    cat = taggedCat;
                    id = taggedId;
                } else {
                // Otherwise map the item type (and slot) to a check id
                if (type == Material.DIAMOND_SWORD) id = "killaura";
                else if (type == Material.STICK) id = isBlock ? "blockreach" : "reach";
                else if (type == Material.IRON_SWORD) id = isBedrock ? "reach" : "criticals"; 
                else if (type == Material.BOW) id = "fastbow";
                else if (type == Material.GOLD_NUGGET) id = "autoclick";
                else if (type == Material.BLAZE_ROD) id = "multiaura";
                else if (type == Material.COMPASS) { if (isPage2) { if (slot == 15) id = "invalidpitch"; else if (slot == 16) id = "invalidyaw"; else if (slot == 23) id = "pathing"; } else id = "aimassist"; }
                else if (type == Material.SLIME_BALL) { if (slot == 19) id = "velocity"; else if (slot == 22) id = "highjump"; }
                else if (type == Material.ITEM_FRAME) id = "hitbox"; 
                else if (type == Material.IRON_CHESTPLATE) id = "autoarmor";
                else if (type == Material.TOTEM_OF_UNDYING) id = "autototem";
                else if (type == Material.POTION) id = "potionspoof";
                else if (type == Material.END_CRYSTAL) id = "crystalaura";
                else if (type == Material.CHEST) id = "inventorycombat";
                else if (type == Material.GRASS_BLOCK) id = "fastplace"; 
                else if (type == Material.FEATHER) { if (slot == 10) id = "fly"; else if (slot == 20) id = "airjump"; }
                else if (type == Material.SUGAR || (isBedrock && type == Material.DIAMOND_BOOTS)) id = "speed";
                else if (type == Material.COBWEB) id = "spider";
                else if (type == Material.WATER_BUCKET) id = "jesus";
                else if (type == Material.STONE_SLAB) id = "step";
                else if (type == Material.ENDER_EYE) id = "clicktp";
                else if (type == Material.LADDER) id = "fastclimb";
                else if (type == Material.CLOCK) id = cat.equals("combat") ? "autoclicker" : "timer";
                else if (type == Material.RABBIT_FOOT) { if (isPage2 && slot == 20) id = "autojump"; else id = "longjump"; }
                else if (type == Material.SOUL_SAND) id = "noslow"; 
                else if (type == Material.LEATHER_BOOTS) { if (isPage2) { if (slot == 32) id = "invalidsprint"; else id = "sneak"; } else id = "sneak"; }
                else if (type == Material.END_PORTAL_FRAME) id = "antivoid";
                else if (type == Material.SHULKER_SHELL) id = "antilevitation"; 
                else if (type == Material.ELYTRA) id = isBedrock ? "fly" : "elytrafly";
                else if (type == Material.BOOK) id = "guimove";
                else if (type == Material.SCAFFOLDING) id = "scaffold";
                else if (type == Material.OAK_BOAT) id = "boatfly";
                else if (type == Material.SADDLE) id = "entityspeed";
                else if (type == Material.IRON_BOOTS) id = "parkour"; 
                else if (type == Material.ICE) id = "slippy";
                else if (type == Material.ANVIL) id = "anchor";
                else if (type == Material.GLOWSTONE_DUST) id = "safewalk";
                else if (type == Material.BARRIER) { if (isPage2) { if (slot == 14) id = "antidisabler"; else if (slot == 24) id = "noclip"; } else id = "blatantmove"; }
                else if (type == Material.IRON_HELMET) id = isBedrock ? "fall" : "nofall";
                else if (type == Material.DIAMOND_PICKAXE) id = "fastbreak";
                else if (type == Material.DIAMOND_ORE) id = "xray";
                else if (type == Material.OBSIDIAN) id = "phase";
                else if (type == Material.LEATHER_CHESTPLATE) id = "strafe";
                else if (type == Material.SANDSTONE) id = "towerbuild";
                else if (type == Material.BEDROCK) id = "impossibleplace";
                else if (type == Material.TNT) id = "nuker";
                else if (type == Material.LIME_CONCRETE) id = "airplace";
                else if (isPage2) {
                    if (type == Material.DIRT) id = "groundspoof";
                    else if (type == Material.ENDER_PEARL) id = "blink";
                    else if (type == Material.PAPER) id = "badpackets";
                    else if (type == Material.LEATHER_LEGGINGS) id = "autoshift";
                    else if (type == Material.RED_BED) id = "bedleave";
                    else if (type == Material.MAP) id = "baritonepattern";
                }
                }

                // On the bedrock page a feather in any slot other than the mapped ones is the jump
                // check.
                if (isBedrock && id.isEmpty() && type == Material.FEATHER) id = "jump";

                if (!id.isEmpty()) {
                    // Untagged ids get their category from a fixed list: combat ids, then block
                    // ids, else bedrock or movement by page.
                    String effectiveCat = (taggedCat != null) ? taggedCat : (id.equals("fastbreak") || id.equals("crystalaura") || id.equals("autoarmor") || id.equals("autototem") || id.equals("inventorycombat") || id.equals("killaura") || id.equals("reach") || id.equals("criticals") || id.equals("fastbow") || id.equals("autoclick") || id.equals("multiaura") || id.equals("aimassist") || id.equals("velocity") || id.equals("hitbox") || id.equals("autoclicker") || id.equals("potionspoof")) ? "combat" : (id.equals("blockreach") || id.equals("towerbuild") || id.equals("impossibleplace") || id.equals("fastplace") || id.equals("nuker")) ? "block" : (isBedrock ? "bedrock" : "movement");

                    // Shift+Left => toggle Setback (lagback) for this specific check; only applies while global setback is ON.
                    if (event.getClick() == ClickType.SHIFT_LEFT) {
                        boolean storedNow = !isCheckLagbackStoredEnabled(effectiveCat, id);
                        setCheckLagbackEnabled(effectiveCat, id, storedNow);
                        if (storedNow) {
                            player.sendMessage(getGradientPrefix() + " - Setback for " + id + " (" + effectiveCat + "): ENABLED (applies only while global Setback is ON)");
                        } else {
                            player.sendMessage(getGradientPrefix() + " - Setback for " + id + " (" + effectiveCat + "): DISABLED (this check will ignore the global setback)");
                        }
                    }
                    else if (event.getClick() == ClickType.SHIFT_RIGHT) { 
                        String pType = getPunishmentType(effectiveCat, id);
                        // Cycles KICK, BAN, COMMAND; any other stored type restarts at KICK.
                        String nextPType = pType.equals("KICK") ? "BAN" : pType.equals("BAN") ? "COMMAND" : "KICK";
                        setChecksYamlValue(effectiveCat, id, "punishment.type", nextPType); 
                    }
                    else if (event.getClick() == ClickType.MIDDLE) { int pVl = getPunishmentVl(effectiveCat, id); setChecksYamlValue(effectiveCat, id, "punishment.vl", Math.max(1, pVl - 1)); }
                    else if (event.getClick() == ClickType.DROP || event.getClick() == ClickType.CONTROL_DROP) { int pVl = getPunishmentVl(effectiveCat, id); setChecksYamlValue(effectiveCat, id, "punishment.vl", pVl + 1); }
                    else if (event.getClick() == ClickType.SWAP_OFFHAND) { boolean pEnabled = isPunishmentEnabled(effectiveCat, id); setChecksYamlValue(effectiveCat, id, "punishment.enabled", !pEnabled); }
                    else if (event.isLeftClick()) setCheckEnabled(effectiveCat, id, !isCheckEnabled(effectiveCat, id));
                    else if (event.isRightClick()) { String current_threshold = getCheckThreshold(effectiveCat, id); String next = current_threshold.equals("NORMAL") ? "AGGRESSIVE" : (current_threshold.equals("AGGRESSIVE") ? "RELIABLE" : "NORMAL"); setCheckThreshold(effectiveCat, id, next); }
                    
                    // Redraws the page the click came from, using the same title tests as above.
                    if (isBlock) guiManager.openBlockChecksGUI(player);
                    else if (upperTitle.contains("COMBAT")) {
                        if (upperTitle.contains("2/2")) guiManager.openCombatGUI2(player);
                        else guiManager.openCombatGUI(player);
                    }
                    else if (isBedrock) guiManager.openBedrockChecksGUI(player);
                    else if (upperTitle.contains("EXPLOIT")) guiManager.openExploitChecksGUI(player);
                    else if (upperTitle.contains("MISC")) guiManager.openMiscChecksGUI(player);
                    else if (upperTitle.contains("MOVEMENT") && upperTitle.contains("3/3")) guiManager.openMovementGUI3(player);
                    else if (upperTitle.contains("MOVEMENT") && (isPage2 || upperTitle.contains("2/3"))) guiManager.openMovementGUI2(player);
                    else guiManager.openMovementGUI(player);
                }
            }
            else if (upperTitle.contains("BAN HAMMER SETTINGS")) {
                // Always keep cancelled
                event.setCancelled(true);
                PlayerData staffData = getData(player);
                Player target = staffData != null ? staffData.getSpectatingTarget() : null;
                if (event.getSlot() == 10) {
                    player.closeInventory();
                    // The staff member is queued so the next chat line is taken as the reason.
                    waitingForBanReason.add(player.getUniqueId());
                    player.sendMessage(getGradientPrefix() + " - Enter the ban reason in chat (or type 'cancel'):");
                } else if (event.getSlot() == 11) {
                    // Cycle mode
                    String currentType = banHammerType.getOrDefault(player.getUniqueId(), "TEMPBAN");
                    // Cycles KICK, TEMPBAN, BAN; with nothing chosen it starts from TEMPBAN.
                    String nextType = currentType.equals("KICK") ? "TEMPBAN" : (currentType.equals("TEMPBAN") ? "BAN" : "KICK");
                    banHammerType.put(player.getUniqueId(), nextType);
                    player.sendMessage(getGradientPrefix() + " - Ban Hammer mode set to: " + nextType);
                    openBanHammerSettingsGUI(player, target);
                } else if (event.getSlot() == 12) {
                    // Duration change
                    int current = banHammerDuration.getOrDefault(player.getUniqueId(), 168);

                    // Duration is in hours: plain clicks step a day, shift steps an hour, floor of
                    // 1; the default 168 is one week.
                    if (event.getClick() == ClickType.LEFT) current += 24;
                    else if (event.getClick() == ClickType.RIGHT) current = Math.max(1, current - 24);
                    else if (event.getClick() == ClickType.SHIFT_LEFT) current++;
                    else if (event.getClick() == ClickType.SHIFT_RIGHT) current = Math.max(1, current -1);

                    banHammerDuration.put(player.getUniqueId(), current);
                    openBanHammerSettingsGUI(player, target);
                } else if (event.getSlot() == 13) {
                    banHammerReason.put(player.getUniqueId(), "KillAura");
                    player.sendMessage(getGradientPrefix() + " - Reason set: KillAura");
                    openBanHammerSettingsGUI(player, target);
                } else if (event.getSlot() == 14) {
                    banHammerReason.put(player.getUniqueId(), "Reach");
                    player.sendMessage(getGradientPrefix() + " - Reason set: Reach");
                    openBanHammerSettingsGUI(player, target);
                } else if (event.getSlot() == 15) {
                    banHammerReason.put(player.getUniqueId(), "AutoClicker");
                    player.sendMessage(getGradientPrefix() + " - Reason set: AutoClicker");
                    openBanHammerSettingsGUI(player, target);
                } else if (event.getSlot() == 16) {
                    banHammerReason.put(player.getUniqueId(), "Cheats");
                    player.sendMessage(getGradientPrefix() + " - Reason set: Cheats");
                    openBanHammerSettingsGUI(player, target);
                } else if (event.getSlot() == 22 || clicked.getType() == Material.ARROW) {
                    player.closeInventory();
                }
            }
            return;
        }

        // Only clicks outside plugin menus reach the checks; each runs only when enabled.
        if (isCheckEnabled("block", "cheststealer")) chestStealerCheck.handleCheck(player, data, event);
        if (isCheckEnabled("combat", "autototem")) autoTotemCheck.handleCheck(player, data, event);
        data.setInventoryOpen(true);
    }

    // ═══════════════════════════════════════════════════════════════
    // PLAYER INSPECT — drag & drop into inventory
    // ═══════════════════════════════════════════════════════════════
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        String plainTitle = org.bukkit.ChatColor.stripColor(event.getView().getTitle());
        String upperTitle = plainTitle.toUpperCase();
        if (!upperTitle.contains("PLAYER INSPECT")) return;
        if (!isAuthorized(player)) { event.setCancelled(true); return; }
        UUID targetUUID = inspectingPlayer.get(player.getUniqueId());
        boolean isEC = Boolean.TRUE.equals(inspectingIsEC.get(player.getUniqueId()));
        Player target = targetUUID != null ? Bukkit.getPlayer(targetUUID) : null;
        if (target == null) { event.setCancelled(true); return; }
        int topSize = event.getView().getTopInventory().getSize();
        int contentSlots = isEC ? 27 : 36;
        for (int rawSlot : event.getRawSlots()) {
            // Any slot in the top view past the content area (armor, offhand or control items)
            // rejects the whole drag before anything is moved, so a partial drop never lands
            // there.
            if (rawSlot < topSize && rawSlot >= contentSlots) {
                event.setCancelled(true);
                player.sendMessage(getGradientPrefix() + " - You can't drop items there.");
                return;
            }
        }
        // The drag is always cancelled and replayed by hand onto the target's real inventory,
        // because the GUI is only a copy; letting it through would change the copy and not the
        // player.
        event.setCancelled(true);
        ItemStack dragged = event.getOldCursor();
        if (dragged == null || dragged.getType() == Material.AIR) return;
        boolean singleDrop = event.getType() == DragType.SINGLE;
        // Split the dragged stack evenly across the chosen slots; e.g. 64 items over 3 slots gives
        // 21 per slot and leaves 1 on the cursor. The floor of 1 keeps a spread of fewer items
        // than slots from placing nothing.
        int perSlot = singleDrop ? 1 : Math.max(1, dragged.getAmount() / event.getRawSlots().size());
        int remaining = dragged.getAmount();
        org.bukkit.inventory.Inventory targetInv = isEC ? target.getEnderChest() : target.getInventory();
        for (int rawSlot : event.getRawSlots()) {
            // Raw slots below contentSlots are mapped one-to-one onto the target's storage slots
            // (0-35 player inventory, 0-26 ender chest), so the GUI layout must keep those indices
            // aligned with the real inventory.
            if (rawSlot >= contentSlots || remaining <= 0) continue;
            ItemStack existing = targetInv.getItem(rawSlot);
            boolean freeSlot = (existing == null || existing.getType() == Material.AIR);
            // A partly filled stack only takes more when it is similar to the dragged item and
            // still below its max stack size.
            boolean sameType = !freeSlot && existing.isSimilar(dragged) && existing.getAmount() < existing.getMaxStackSize();
            if (freeSlot || sameType) {
                int added;
                if (freeSlot) {
                    added = Math.min(perSlot, remaining);
                    ItemStack toPlace = dragged.clone();
                    toPlace.setAmount(added);
                    targetInv.setItem(rawSlot, toPlace);
                } else {
                    int space = existing.getMaxStackSize() - existing.getAmount();
                    added = Math.min(Math.min(perSlot, remaining), space);
                    // A full matching stack leaves no space, so the slot is skipped and nothing is
                    // counted as used.
                    if (added <= 0) continue;
                    existing.setAmount(existing.getAmount() + added);
                }
                remaining -= added;
            }
        }
        // used is what actually left the cursor; if every chosen slot was full or unusable, the
        // cursor is left as it was and nothing is refreshed.
        int used = dragged.getAmount() - remaining;
        if (used <= 0) {
            player.sendMessage(getGradientPrefix() + " - No free slot to place the item.");
            return;
        }
        // A null cursor clears it when the whole stack was placed; otherwise the leftover amount
        // stays on the cursor.
        ItemStack newCursor = null;
        if (remaining > 0) {
            newCursor = dragged.clone();
            newCursor.setAmount(remaining);
        }
        player.setItemOnCursor(newCursor);
        target.updateInventory();
        player.sendMessage(getGradientPrefix() + " - Added " + used + "x " +
                            dragged.getType().name() + " to " + target.getName() + ".");
        // Reopen the matching view so the staff member sees the target's updated contents.
        if (isEC) guiManager.openPlayerECGUI(player, target);
        else openPlayerInspectGUI(player, target);
    }

    // ═══════════════════════════════════════════════════════════════
    // PRESET & SYSTEM METHODS
    // ═══════════════════════════════════════════════════════════════
    private void applyPreset(int preset) {
        // Preset numbers outside 0-3 change no flags, but the number is still written to the
        // config with the current flags below.
        switch (preset) {
            case 0:
                anticheatEnabled = false;
                rollbackEnabled = false;
                setPunishmentValue("enabled", false);
                break;
            case 1:
                anticheatEnabled = isUsingPacketEvents();
                rollbackEnabled = false;
                setPunishmentValue("enabled", false);
                break;
            case 2:
                anticheatEnabled = isUsingPacketEvents();
                rollbackEnabled = isUsingPacketEvents();
                setPunishmentValue("enabled", true);
                break;
            case 3:
                anticheatEnabled = isUsingPacketEvents();
                rollbackEnabled = false;
                setPunishmentValue("enabled", true);
                break;
        }
        // Without PacketEvents the anticheat is forced off whatever the preset asked for, and this
        // check runs after the switch so it overrides every case.
        if (!isUsingPacketEvents()) {
            anticheatEnabled = false;
            packetEventsAvailable = false;
        }
        getConfig().set("preset.active", preset);
        getConfig().set("anticheat.enabled", anticheatEnabled);
        getConfig().set("rollback.enabled", rollbackEnabled);
        saveConfig();
        // Drop cached check settings so the new flags take effect on the next check.
        configManager.invalidateCheckCache();
    }

    private String getPresetName(int preset) {
        switch (preset) {
            case 0:  return "DISABLED";
            case 1:  return "ALERTS ONLY";
            case 2:  return "ALERTS + PUNISHMENT + TP BACK";
            case 3:  return "ALERTS + PUNISHMENT";
            default: return "Unknown";
        }
    }

    /**
     * The data value is cast to a short and passed as legacy item damage; lore lines get '&' color
     * codes translated while the display name does not.
     */
    public ItemStack createItem(Material material, int data, String name, String... lore) {
        ItemStack item = new ItemStack(material, 1, (short) data);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        List<String> list = new ArrayList<>();
        if (lore != null) {
            for (String s : lore) {
                list.add(ChatColor.translateAlternateColorCodes('&', s));
            }
        }
        meta.setLore(list);
        item.setItemMeta(meta);
        return item;
    }

    public void applyVanish(Player p) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Operators are skipped, so they can still see vanished players.
            if (!online.isOp()) {
                online.hidePlayer(this, p);
            }
        }
    }

    public void removeVanish(Player p) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Showing goes to every online player, which also undoes any hiding done for a reason
            // other than vanish.
            online.showPlayer(this, p);
        }
    }

    public void giveGenericBanHammer(Player staff) {
        Material maceType;
        try {
            // MACE is looked up by name so the code still runs on servers whose Material enum
            // lacks it; the iron axe is the fallback.
            maceType = Material.valueOf("MACE");
        } catch (Exception e) {
            maceType = Material.IRON_AXE;
        }
        ItemStack hammer = new ItemStack(maceType);
        ItemMeta meta = hammer.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("BAN HAMMER (Generic)");
            List<String> lore = new ArrayList<>();
            lore.add("Hit a player to ban them for 7 days.");
            lore.add("Cooldown: 1 minute per ban.");
            meta.setLore(lore);
            meta.getPersistentDataContainer().set(new NamespacedKey(this, "ban_hammer"), PersistentDataType.STRING, "generic_hammer");
            hammer.setItemMeta(meta);
        }
        // An item already in slot 0 is moved elsewhere in the inventory so the hammer can take its
        // place; if the inventory is full, addItem drops nothing here and the item is lost.
        ItemStack slot0 = staff.getInventory().getItem(0);
        if (slot0 != null && slot0.getType() != Material.AIR) {
            staff.getInventory().setItem(0, null);
            staff.getInventory().addItem(new ItemStack[]{slot0});
        }
        staff.getInventory().setItem(0, hammer);
        staff.getInventory().setHeldItemSlot(0);
    }

    private void removeBanHammer(Player staff) {
        for (ItemStack item : staff.getInventory().getContents()) {
            // Any item carrying the ban_hammer key is removed, whether it holds the generic marker
            // or a target UUID.
            if (item != null && item.hasItemMeta() && item.getItemMeta().getPersistentDataContainer().has(new NamespacedKey(this, "ban_hammer"), PersistentDataType.STRING)) {
                staff.getInventory().remove(item);
            }
        }
    }

    public void saveSpectateInventory(Player staff) {
        // The arrays are cloned so later changes to the live inventory don't alter the saved copy.
        spectateStoredInventory.put(staff.getUniqueId(), (ItemStack[]) staff.getInventory().getContents().clone());
        spectateStoredArmor.put(staff.getUniqueId(), (ItemStack[]) staff.getInventory().getArmorContents().clone());
        spectateStoredOffhand.put(staff.getUniqueId(), staff.getInventory().getItemInOffHand().clone());
        spectateStoredHeldSlot.put(staff.getUniqueId(), staff.getInventory().getHeldItemSlot());
    }

    public void restoreSpectateInventory(Player staff) {
        ItemStack[] inv = spectateStoredInventory.remove(staff.getUniqueId());
        ItemStack[] armor = spectateStoredArmor.remove(staff.getUniqueId());
        ItemStack offhand = spectateStoredOffhand.remove(staff.getUniqueId());
        Integer storedHeldSlot = spectateStoredHeldSlot.remove(staff.getUniqueId());
        int heldSlot = storedHeldSlot != null ? storedHeldSlot.intValue() : 0;
        // With no saved state there is nothing to restore, so only the spectate tools are
        // stripped.
        if (inv == null) {
            removeAllSpectateItems(staff);
            staff.updateInventory();
            return;
        }
        // The restore is applied now and once more on the entity's scheduler; the second pass is
        // skipped if the player has left.
        applySpectateInventory(staff, inv, armor, offhand, heldSlot);
        // Apply again on the entity's scheduler so the restore sticks after the mode switch
        FoliaScheduler.runForEntity(this, staff, () -> {
            if (staff.isOnline()) {
                applySpectateInventory(staff, inv, armor, offhand, heldSlot);
            }
        });
    }

    private void applySpectateInventory(Player staff, ItemStack[] inv, ItemStack[] armor, ItemStack offhand, int heldSlot) {
        // Clearing first makes sure no spectate tools survive in slots the saved array leaves
        // empty.
        staff.getInventory().clear();
        staff.getInventory().setContents(inv);
        if (armor != null) {
            staff.getInventory().setArmorContents(armor);
        }
        if (offhand != null) {
            staff.getInventory().setItemInOffHand(offhand);
        } else {
            staff.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
        }
        staff.getInventory().setHeldItemSlot(heldSlot);
        staff.updateInventory();
    }

    public void giveSpectateItems(Player staff, Player target) {
        Material maceType;
        try {
            maceType = Material.valueOf("MACE");
        } catch (Exception e) {
            maceType = Material.IRON_AXE;
        }
        ItemStack hammer = new ItemStack(maceType);
        ItemMeta hammerMeta = hammer.getItemMeta();
        if (hammerMeta != null) {
            String reason = this.banHammerReason.getOrDefault(staff.getUniqueId(), "Cheats");
            // The default here is 7 while the settings item and GUI read the same map with a
            // default of 168 hours, so the hammer lore and the settings show different durations
            // when nothing is stored.
            int dur = this.banHammerDuration.getOrDefault(staff.getUniqueId(), 7);
            hammerMeta.setDisplayName("BAN HAMMER (Target: " + target.getName() + ")");
            List<String> lore = new ArrayList<>();
            lore.add("Hit the player to ban them.");
            lore.add("Reason: " + reason);
            lore.add("Duration: " + dur + " days");
            lore.add("Target UUID: " + String.valueOf(target.getUniqueId()));
            hammerMeta.setLore(lore);
            // The target's UUID is stored in the item so a hit can be matched to the intended
            // player.
            hammerMeta.getPersistentDataContainer().set(new NamespacedKey(this, "ban_hammer"), PersistentDataType.STRING, target.getUniqueId().toString());
            hammer.setItemMeta(hammerMeta);
        }
        staff.getInventory().setItem(0, hammer);
        ItemStack tpItem = new ItemStack(Material.ENDER_PEARL);
        ItemMeta tpMeta = tpItem.getItemMeta();
        if (tpMeta != null) {
            tpMeta.setDisplayName("TP to " + target.getName());
            List<String> lore = new ArrayList<>();
            lore.add("Right-click to teleport to the target.");
            tpMeta.setLore(lore);
            tpMeta.getPersistentDataContainer().set(new NamespacedKey(this, "spectate_tp"), PersistentDataType.STRING, target.getUniqueId().toString());
            tpItem.setItemMeta(tpMeta);
        }
        staff.getInventory().setItem(1, tpItem);
        ItemStack configItem = new ItemStack(Material.PAPER);
        ItemMeta configMeta = configItem.getItemMeta();
        if (configMeta != null) {
            String reason = this.banHammerReason.getOrDefault(staff.getUniqueId(), "Cheats");
            int hours = this.banHammerDuration.getOrDefault(staff.getUniqueId(), 168);
            // The stored duration is read as hours; e.g. 168 hours shows as 7 days, 0 hours and 30
            // as 1 day, 6 hours.
            int d = hours / 24;
            int h = hours % 24;
            configMeta.setDisplayName("Ban Hammer Settings");
            List<String> lore = new ArrayList<>();
            lore.add("Reason: " + reason);
            lore.add("Duration: " + d + " days, " + h + " hours");
            lore.add("");
            lore.add("Right-click to open settings GUI");
            configMeta.setLore(lore);
            configMeta.getPersistentDataContainer().set(new NamespacedKey(this, "ban_settings"), PersistentDataType.STRING, "true");
            configItem.setItemMeta(configMeta);
        }
        staff.getInventory().setItem(2, configItem);
        boolean isFrozen = this.frozenByStaff.contains(target.getUniqueId());
        ItemStack freezeItem = new ItemStack(Material.ICE);
        ItemMeta freezeMeta = freezeItem.getItemMeta();
        if (freezeMeta != null) {
            freezeMeta.setDisplayName(isFrozen ? "UNFREEZE " + target.getName() : "FREEZE " + target.getName());
            List<String> lore = new ArrayList<>();
            lore.add(isFrozen ? "Right-click to unfreeze the player." : "Right-click to freeze the player.");
            lore.add(isFrozen ? "Currently: FROZEN" : "Currently: FREE");
            freezeMeta.setLore(lore);
            freezeMeta.getPersistentDataContainer().set(new NamespacedKey(this, "spectate_freeze"), PersistentDataType.STRING, target.getUniqueId().toString());
            freezeItem.setItemMeta(freezeMeta);
        }
        staff.getInventory().setItem(3, freezeItem);
        ItemStack invItem = new ItemStack(Material.CHEST);
        ItemMeta invMeta = invItem.getItemMeta();
        if (invMeta != null) {
            invMeta.setDisplayName("View Inventory " + target.getName());
            List<String> lore = new ArrayList<>();
            lore.add("Right-click to quickly view");
            lore.add("the inventory of " + target.getName());
            invMeta.setLore(lore);
            invMeta.getPersistentDataContainer().set(new NamespacedKey(this, "spectate_inv"), PersistentDataType.STRING, target.getUniqueId().toString());
            invItem.setItemMeta(invMeta);
        }
        staff.getInventory().setItem(4, invItem);
        ItemStack ignoreItem = new ItemStack(Material.BOOK);
        ItemMeta ignoreMeta = ignoreItem.getItemMeta();
        if (ignoreMeta != null) {
            ignoreMeta.setDisplayName("Ignore Alerts " + target.getName());
            List<String> lore = new ArrayList<>();
            lore.add("Right-click to select which checks");
            lore.add("should be ignored for " + target.getName());
            ignoreMeta.setLore(lore);
            ignoreMeta.getPersistentDataContainer().set(new NamespacedKey(this, "spectate_ignore"), PersistentDataType.STRING, target.getUniqueId().toString());
            ignoreItem.setItemMeta(ignoreMeta);
        }
        staff.getInventory().setItem(5, ignoreItem);
        ItemStack clearItem = new ItemStack(Material.MILK_BUCKET);
        ItemMeta clearMeta = clearItem.getItemMeta();
        if (clearMeta != null) {
            clearMeta.setDisplayName("Clear Inventory " + target.getName());
            List<String> lore = new ArrayList<>();
            lore.add("Right-click to clear everyone's");
            lore.add("inventory for " + target.getName());
            clearMeta.setLore(lore);
            clearMeta.getPersistentDataContainer().set(new NamespacedKey(this, "spectate_clear"), PersistentDataType.STRING, target.getUniqueId().toString());
            clearItem.setItemMeta(clearMeta);
        }
        staff.getInventory().setItem(6, clearItem);
        // The game-mode item shows the opposite of the current mode, so it has to be rebuilt
        // whenever the mode changes.
        boolean isInSpectatorMode = Objects.equals(PlayerStates.gameMode(staff), GameMode.SPECTATOR);
        ItemStack gmItem = new ItemStack(isInSpectatorMode ? Material.ENDER_EYE : Material.SPECTRAL_ARROW);
        ItemMeta gmMeta = gmItem.getItemMeta();
        if (gmMeta != null) {
            gmMeta.setDisplayName(isInSpectatorMode ? "SWITCH TO CREATIVE MODE" : "SWITCH TO SPECTATOR MODE");
            List<String> lore = new ArrayList<>();
            lore.add(isInSpectatorMode ? "Right-click to go back to Creative." : "Right-click to enter true Spectator mode.");
            lore.add("Current gamemode: " + (PlayerStates.gameMode(staff) != null ? PlayerStates.gameMode(staff).name() : "UNKNOWN"));
            gmMeta.setLore(lore);
            gmMeta.getPersistentDataContainer().set(new NamespacedKey(this, "spectate_gm_toggle"), PersistentDataType.STRING, "true");
            gmItem.setItemMeta(gmMeta);
        }
        staff.getInventory().setItem(7, gmItem);
        ItemStack exitItem = new ItemStack(Material.BARRIER);
        ItemMeta exitMeta = exitItem.getItemMeta();
        if (exitMeta != null) {
            exitMeta.setDisplayName("EXIT SPECTATE");
            List<String> lore = new ArrayList<>();
            lore.add("Right-click to exit spectate mode.");
            exitMeta.setLore(lore);
            exitMeta.getPersistentDataContainer().set(new NamespacedKey(this, "exit_spectate"), PersistentDataType.STRING, "true");
            exitItem.setItemMeta(exitMeta);
        }
        staff.getInventory().setItem(8, exitItem);
        // Every tool is placed in a fixed hotbar slot 0-8, overwriting whatever is there, so the
        // inventory should be saved before this runs.
        staff.getInventory().setHeldItemSlot(0);
    }

    /**
     * Only items tagged with one of the spectate keys are removed; a new tool key must be added to
     * this list or it will stay behind.
     */
    public void removeAllSpectateItems(Player staff) {
        for (int i = 0; i < staff.getInventory().getSize(); i++) {
            ItemStack item = staff.getInventory().getItem(i);
            if (item != null && item.hasItemMeta()) {
                ItemMeta m = item.getItemMeta();
                PersistentDataContainer pdc = m.getPersistentDataContainer();
                if (pdc.has(new NamespacedKey(this, "ban_hammer"), PersistentDataType.STRING) ||
                    pdc.has(new NamespacedKey(this, "exit_spectate"), PersistentDataType.STRING) ||
                    pdc.has(new NamespacedKey(this, "spectate_tp"), PersistentDataType.STRING) ||
                    pdc.has(new NamespacedKey(this, "ban_settings"), PersistentDataType.STRING) ||
                    pdc.has(new NamespacedKey(this, "spectate_freeze"), PersistentDataType.STRING) ||
                    pdc.has(new NamespacedKey(this, "spectate_ignore"), PersistentDataType.STRING) ||
                    pdc.has(new NamespacedKey(this, "spectate_clear"), PersistentDataType.STRING) ||
                    pdc.has(new NamespacedKey(this, "spectate_inv"), PersistentDataType.STRING) ||
                    pdc.has(new NamespacedKey(this, "spectate_gm_toggle"), PersistentDataType.STRING)) {
                    staff.getInventory().setItem(i, null);
                }
            }
        }
    }

    /**
     * The layout fills all 27 slots with filler panes first, then places controls at fixed indices
     * that the click handling must match.
     */
    private void openBanHammerSettingsGUI(Player staff, Player target) {
        Inventory inv = Bukkit.createInventory(null, 27, "BAN HAMMER SETTINGS");
        for (int i = 0; i < 27; i++) {
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        }
        String reason = this.banHammerReason.getOrDefault(staff.getUniqueId(), "Cheats");
        int hours = this.banHammerDuration.getOrDefault(staff.getUniqueId(), 168);
        String type = this.banHammerType.getOrDefault(staff.getUniqueId(), "TEMPBAN");
        int d = hours / 24;
        int h = hours % 24;
        inv.setItem(10, createItem(Material.WRITABLE_BOOK, 0, "Reason: " + reason, "Click to set reason in chat"));
        // Any type other than KICK or TEMPBAN is shown with the netherite axe.
        Material typeMat = type.equals("KICK") ? Material.IRON_BOOTS : (type.equals("TEMPBAN") ? Material.IRON_AXE : Material.NETHERITE_AXE);
        inv.setItem(11, createItem(typeMat, 0, "Action: " + type, "Click to cycle (KICK/TEMPBAN/BAN)"));
        inv.setItem(12, createItem(Material.CLOCK, 0, "Duration: " + d + "d " + h + "h", "Left-Click: +1 day", "Right-Click: -1 day", "Shift-Left: +1 hour", "Shift-Right: -1 hour"));
        inv.setItem(13, createItem(Material.IRON_SWORD, 0, "KillAura", "Set reason to KillAura"));
        inv.setItem(14, createItem(Material.STICK, 0, "Reach", "Set reason to Reach"));
        inv.setItem(15, createItem(Material.REPEATER, 0, "AutoClicker", "Set reason to AutoClicker"));
        inv.setItem(16, createItem(Material.BARRIER, 0, "Cheats", "Set reason to Cheats"));
        // The target may be null when the menu is opened without one, so the head shows N/A.
        String targetName = (target != null) ? target.getName() : "N/A";
        inv.setItem(4, createItem(Material.PLAYER_HEAD, 0, "Target: " + targetName, "The player that will be punished", "when you hit them with the hammer."));
        inv.setItem(22, createItem(Material.ARROW, 0, "Close", "Close this menu"));
        staff.openInventory(inv);
    }

    @EventHandler
    public void onExitSpectateInteract(PlayerInteractEvent event) {
        // Matches both RIGHT_CLICK_AIR and RIGHT_CLICK_BLOCK by name.
        if (!event.getAction().name().contains("RIGHT_CLICK")) return;
        Player player = event.getPlayer();
        ItemStack item = event.getItem();

        if (item == null || !item.hasItemMeta()) return;
        ItemMeta meta = item.getItemMeta();
        org.bukkit.persistence.PersistentDataContainer pdc = meta.getPersistentDataContainer();

        boolean isStaffItem = pdc.has(new org.bukkit.NamespacedKey(this, "ban_hammer"), org.bukkit.persistence.PersistentDataType.STRING) ||
                              pdc.has(new org.bukkit.NamespacedKey(this, "exit_spectate"), org.bukkit.persistence.PersistentDataType.STRING) ||
                              pdc.has(new org.bukkit.NamespacedKey(this, "spectate_tp"), org.bukkit.persistence.PersistentDataType.STRING) ||
                              pdc.has(new org.bukkit.NamespacedKey(this, "ban_settings"), org.bukkit.persistence.PersistentDataType.STRING) ||
                              pdc.has(new org.bukkit.NamespacedKey(this, "spectate_freeze"), org.bukkit.persistence.PersistentDataType.STRING) ||
                              pdc.has(new org.bukkit.NamespacedKey(this, "spectate_ignore"), org.bukkit.persistence.PersistentDataType.STRING) ||
                              pdc.has(new org.bukkit.NamespacedKey(this, "spectate_clear"), org.bukkit.persistence.PersistentDataType.STRING) ||
                              pdc.has(new org.bukkit.NamespacedKey(this, "spectate_inv"), org.bukkit.persistence.PersistentDataType.STRING) ||
                              pdc.has(new org.bukkit.NamespacedKey(this, "spectate_gm_toggle"), org.bukkit.persistence.PersistentDataType.STRING);

        // A staff tool used while not spectating is removed and the click is cancelled before any
        // tool action can run. The ban hammer is included in this check but has no branch below.
        if (isStaffItem) {
            PlayerData staffData = getData(player);
            if (staffData == null || staffData.getSpectatingTarget() == null) {
                event.setCancelled(true);
                player.getInventory().remove(item);
                player.sendMessage(getGradientPrefix() + " - Staff tools removed. You are not spectating anyone.");
                return;
            }
        }

        if (pdc.has(new org.bukkit.NamespacedKey(this, "exit_spectate"), org.bukkit.persistence.PersistentDataType.STRING)) {
            event.setCancelled(true);
            // The command runs later on the player's entity scheduler instead of inside the event
            // handler.
            FoliaScheduler.runForEntity(this, player, () -> player.performCommand("novaac unspectate"));
        } else if (pdc.has(new org.bukkit.NamespacedKey(this, "spectate_tp"), org.bukkit.persistence.PersistentDataType.STRING)) {
            event.setCancelled(true);
            PlayerData staffData = getData(player);
            if (staffData != null && staffData.getSpectatingTarget() != null) {
                Player target = staffData.getSpectatingTarget();
                if (target.isOnline()) {
                    FoliaScheduler.teleport(player, target.getLocation());
                    player.sendMessage(getGradientPrefix() + " - Teleported to " + target.getName());
                }
            }
        } else if (pdc.has(new org.bukkit.NamespacedKey(this, "ban_settings"), org.bukkit.persistence.PersistentDataType.STRING)) {
            event.setCancelled(true);
            PlayerData staffData = getData(player);
            // The settings GUI opens even without a spectate target, in which case null is passed.
            Player target = staffData != null ? staffData.getSpectatingTarget() : null;
            openBanHammerSettingsGUI(player, target);
        } else if (pdc.has(new org.bukkit.NamespacedKey(this, "spectate_freeze"), org.bukkit.persistence.PersistentDataType.STRING)) {
            event.setCancelled(true);
            PlayerData staffData = getData(player);
            if (staffData != null && staffData.getSpectatingTarget() != null) {
                Player target = staffData.getSpectatingTarget();
                if (!target.isOnline()) return;
                
                // Freezing toggles per target. giveSpectateItems is called afterwards, presumably
                // so the tool set reflects the new state.
                if (frozenByStaff.contains(target.getUniqueId())) {
                    frozenByStaff.remove(target.getUniqueId());
                    player.sendMessage(getGradientPrefix() + " - " + target.getName() + " has been UNFROZEN.");
                    target.sendMessage(getGradientPrefix() + " - You have been unfrozen.");
                } else {
                    frozenByStaff.add(target.getUniqueId());
                    player.sendMessage(getGradientPrefix() + " - " + target.getName() + " has been FROZEN.");
                    target.sendMessage(getGradientPrefix() + " - You have been frozen by a staff member.");
                }
                giveSpectateItems(player, target);
            }
        } else if (pdc.has(new org.bukkit.NamespacedKey(this, "spectate_inv"), org.bukkit.persistence.PersistentDataType.STRING)) {
            event.setCancelled(true);
            PlayerData staffData = getData(player);
            if (staffData != null && staffData.getSpectatingTarget() != null) {
                Player target = staffData.getSpectatingTarget();
                if (target.isOnline()) {
                    openPlayerInspectGUI(player, target);
                }
            }
        } else if (pdc.has(new org.bukkit.NamespacedKey(this, "spectate_ignore"), org.bukkit.persistence.PersistentDataType.STRING)) {
            event.setCancelled(true);
            PlayerData staffData = getData(player);
            if (staffData != null && staffData.getSpectatingTarget() != null) {
                Player target = staffData.getSpectatingTarget();
                if (target.isOnline()) {
                    openIgnoreChecksGUI(player, target);
                }
            }
        } else if (pdc.has(new org.bukkit.NamespacedKey(this, "spectate_clear"), org.bukkit.persistence.PersistentDataType.STRING)) {
            event.setCancelled(true);
            PlayerData staffData = getData(player);
            if (staffData != null && staffData.getSpectatingTarget() != null) {
                Player target = staffData.getSpectatingTarget();
                if (target.isOnline()) {
                    target.getInventory().clear();
                    target.getInventory().setArmorContents(null);
                    target.getInventory().setItemInOffHand(null);
                    target.chat("HEY I AM A CHEATER USING X-RAY PLEASE BAN ME");
                    player.sendMessage(getGradientPrefix() + " - Cleared inventory and forced chat for " + target.getName());
                    target.sendMessage(getGradientPrefix() + " - Your inventory has been cleared by a staff member.");
                }
            }
        } else if (pdc.has(new org.bukkit.NamespacedKey(this, "spectate_gm_toggle"), org.bukkit.persistence.PersistentDataType.STRING)) {
            event.setCancelled(true);
            PlayerData staffData = getData(player);
            if (staffData != null && staffData.getSpectatingTarget() != null) {
                Player target = staffData.getSpectatingTarget();
                // Toggles only between SPECTATOR and CREATIVE. Any other current mode switches to
                // SPECTATOR.
                if (Objects.equals(PlayerStates.gameMode(player), org.bukkit.GameMode.SPECTATOR)) {
                    player.setGameMode(org.bukkit.GameMode.CREATIVE);
                    player.sendMessage(getGradientPrefix() + " - Switched to Creative mode.");
                } else {
                    player.setGameMode(org.bukkit.GameMode.SPECTATOR);
                    player.sendMessage(getGradientPrefix() + " - Switched to Spectator mode (you can fly through walls).");
                }
                giveSpectateItems(player, target);
            }
        }
    }

    @EventHandler
    public void onNovaACCommandHide(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Unauthorized players see the normal unknown-command reply for the plugin's commands.
        // Authorized players pass through untouched.
        if (isAuthorized(player)) return;

        // The lowercase match also catches mixed-case input such as "/NovaAC". Arguments are only
        // recognized on /novaac. The other commands are hidden only when typed with no arguments.
        String msg = event.getMessage().toLowerCase();
        if (msg.equals("/novaac") || msg.startsWith("/novaac ") || 
            msg.equals("/banhammer") || msg.equals("/revokeac") || msg.equals("/unrevokeac")) {
            event.setCancelled(true);
            player.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a7cUnknown command. Type \"/help\" for help.");
        }
    }

    // ── Spectate Mode Listeners ─────────────────────────────────────────────────

    @EventHandler
    public void onExitSpectateDrop(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItemDrop().getItemStack();
        if (item != null && item.hasItemMeta()) {
            ItemMeta m = item.getItemMeta();
            org.bukkit.persistence.PersistentDataContainer pdc = m.getPersistentDataContainer();
            // Unlike the inventory check, this list leaves out ban_hammer. Dropping the hammer is
            // handled by onHammerDrop, which deletes the dropped item.
            if (pdc.has(new org.bukkit.NamespacedKey(this, "exit_spectate"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "spectate_tp"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "ban_settings"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "spectate_freeze"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "spectate_ignore"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "spectate_clear"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "spectate_inv"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "spectate_gm_toggle"), org.bukkit.persistence.PersistentDataType.STRING)) {
                event.setCancelled(true);
                player.sendMessage(getGradientPrefix() + " - You cannot drop staff tools.");
            }
        }
    }

    @EventHandler
    public void onExitSpectateInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        ItemStack item = event.getCurrentItem();
        if (item == null || !item.hasItemMeta()) return;

        ItemMeta m = item.getItemMeta();
        org.bukkit.persistence.PersistentDataContainer pdc = m.getPersistentDataContainer();
        // Colour codes are removed and the title is upper-cased, so the NOVAAC prefix check
        // ignores formatting and case.
        String title = org.bukkit.ChatColor.stripColor(event.getView().getTitle()).toUpperCase();
        
        boolean isStaffItem = pdc.has(new org.bukkit.NamespacedKey(this, "exit_spectate"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "spectate_tp"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "ban_settings"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "ban_hammer"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "spectate_freeze"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "spectate_ignore"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "spectate_clear"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "spectate_inv"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "spectate_gm_toggle"), org.bukkit.persistence.PersistentDataType.STRING);

        if (isStaffItem) {
            // Our own GUIs (title starting with NOVAAC) and the player's own inventory are allowed
            if (!title.startsWith("NOVAAC") && !event.getView().getTopInventory().getType().name().equals("CRAFTING")) {
                event.setCancelled(true);
                ((Player) event.getWhoClicked()).sendMessage(getGradientPrefix() + " - You cannot put staff tools in a container!");
            }
        }
    }

    @EventHandler
    public void onHammerHit(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player) || !(event.getEntity() instanceof Player)) return;
        Player staff = (Player) event.getDamager();
        Player target = (Player) event.getEntity();
        
        ItemStack item = staff.getInventory().getItemInMainHand();
        if (item == null || !item.hasItemMeta() || !item.getItemMeta().getPersistentDataContainer().has(new org.bukkit.NamespacedKey(this, "ban_hammer"), org.bukkit.persistence.PersistentDataType.STRING)) return;
        
        String targetUuidStr = item.getItemMeta().getPersistentDataContainer().get(new org.bukkit.NamespacedKey(this, "ban_hammer"), org.bukkit.persistence.PersistentDataType.STRING);
        if (targetUuidStr == null) return;

        // Only operators can use the hammer. Non-authorized holders lose it through onHammerHeld
        // and onHammerInventoryClick.
        if (!staff.isOp()) return;

        // The hammer tag holds either "generic_hammer" or one player's UUID string. A UUID hammer
        // only acts on that player and is taken away after one use.
        boolean isGeneric = targetUuidStr.equals("generic_hammer");
        boolean isTarget = targetUuidStr.equals(target.getUniqueId().toString());

        if (!isGeneric && !isTarget) {
            return;
        }

        // Once the hammer matches the target, the hit never deals damage, even when the ban is
        // refused or on cooldown.
        event.setCancelled(true);
        // Operators and holders of novaac.alerts are never punished. The damage is already
        // cancelled, so the hit does nothing.
        if (target.isOp() || target.hasPermission("novaac.alerts")) {
            staff.sendMessage(getGradientPrefix() + " - You cannot ban other staff members!");
            return;
        }
        
        if (isGeneric) {
            long cd = banHammerCooldowns.getOrDefault(staff.getUniqueId(), 0L);
            if (System.currentTimeMillis() < cd) {
                // Integer division truncates, so 59,900 ms remaining is reported as 59s and
                // anything under one second as 0s.
                long remain = (cd - System.currentTimeMillis()) / 1000;
                staff.sendMessage(getGradientPrefix() + " - Ban Hammer is on cooldown for " + remain + "s!");
                return;
            }
        }

        // A target already being processed by a hit is skipped, so a second hit before executeBan
        // finishes cannot punish twice; the generic cooldown is only written after this check.
        if (frozenForBan.contains(target.getUniqueId())) return;

        if (isGeneric) {
            // The cooldown is stored as an absolute expiry time in milliseconds, 60 seconds ahead.
            // A hit at 1,000,000 ms blocks the staff member until 1,060,000 ms.
            banHammerCooldowns.put(staff.getUniqueId(), System.currentTimeMillis() + 60000);
        }

        // The target is added to frozenForBan before the ban runs so onBanFrozenMove holds them in
        // place; executeBan removes the entry again at its end.
        frozenForBan.add(target.getUniqueId());
        executeBan(staff, target);
        
        if (!isGeneric) {
            removeBanHammer(staff);
        }
    }

    @EventHandler
    public void onHammerDrop(PlayerDropItemEvent event) {
        ItemStack item = event.getItemDrop().getItemStack();
        if (item != null && item.hasItemMeta() && item.getItemMeta().getPersistentDataContainer().has(new org.bukkit.NamespacedKey(this, "ban_hammer"), org.bukkit.persistence.PersistentDataType.STRING)) {
            // Removes the dropped entity, so the hammer is destroyed rather than left on the
            // ground.
            event.getItemDrop().remove();
            event.getPlayer().sendMessage(getGradientPrefix() + " - The Ban Hammer was discarded.");
        }
    }

    @EventHandler
    public void onHammerHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        if (isAuthorized(player)) return;

        // The slot being switched to is checked, not the one being left.
        ItemStack item = player.getInventory().getItem(event.getNewSlot());
        if (item != null && item.hasItemMeta() && item.getItemMeta().getPersistentDataContainer().has(new org.bukkit.NamespacedKey(this, "ban_hammer"), org.bukkit.persistence.PersistentDataType.STRING)) {
            player.getInventory().setItem(event.getNewSlot(), null);
            player.sendMessage(getGradientPrefix() + " - The Ban Hammer vanishes from your hand...");
        }
    }

    @EventHandler
    public void onHammerInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (isAuthorized(player)) return;

        ItemStack item = event.getCurrentItem();
        if (item != null && item.hasItemMeta() && item.getItemMeta().getPersistentDataContainer().has(new org.bukkit.NamespacedKey(this, "ban_hammer"), org.bukkit.persistence.PersistentDataType.STRING)) {
            // The clicked stack is erased as well as cancelled, so unauthorized players cannot
            // keep or move the hammer.
            event.setCurrentItem(null);
            event.setCancelled(true);
            player.sendMessage(getGradientPrefix() + " - The Ban Hammer vanishes...");
        }
    }

    /**
     * Reads the staff member's choices from the settings maps. The defaults are "Cheats", 168
     * hours and TEMPBAN, also used when staff is null. A type other than KICK, TEMPBAN or BAN
     * kicks no one but still records a stat, logs and plays effects.
     */
    private void executeBan(Player staff, Player target) {
        String reasonStr = staff != null ? banHammerReason.getOrDefault(staff.getUniqueId(), "Cheats") : "Cheats";
        // A duration of 0 is passed for BAN and shown as "Permanent" by formatBanHammerDuration.
        int durationHours = staff != null ? banHammerDuration.getOrDefault(staff.getUniqueId(), 168) : 168;
        String type = staff != null ? banHammerType.getOrDefault(staff.getUniqueId(), "TEMPBAN") : "TEMPBAN";

        recordPunishmentStat(type);

        String reason = getGradientPrefix() + " - Suspicious activity: " + reasonStr;
        String rawKick = getMessage("kick", "You got kicked from the anticheat\n\nReason: %check%");
        String kickMsg = ChatColor.translateAlternateColorCodes('&', rawKick.replace("%check%", reasonStr));

        // For both bans the ban command and broadcast run before the kick, so the target is still
        // online when they run.
        if (type.equals("KICK")) {
            target.kickPlayer(kickMsg);
        } else if (type.equals("TEMPBAN")) {
            executeBanCommand(target, durationHours, reasonStr, false);
            broadcastBanHammerPunishment(target.getName(), reasonStr, durationHours);
            target.kickPlayer(kickMsg);
        } else if (type.equals("BAN")) {
            executeBanCommand(target, 0, reasonStr, false);
            broadcastBanHammerPunishment(target.getName(), reasonStr, 0);
            target.kickPlayer(kickMsg);
        }

        if (discordManager != null && staff != null) {
            discordManager.sendStaffBanLog(staff, target.getName(), type, reasonStr, durationHours);
        }

        // The location is read before the kick and then reused by the effect timer after the
        // player is gone.
        org.bukkit.Location loc = target.getLocation();
        for (int i = 0; i < 3; i++) {
            loc.getWorld().strikeLightningEffect(loc);
        }
        loc.getWorld().playSound(loc, org.bukkit.Sound.valueOf("UI_TOAST_CHALLENGE_COMPLETE"), 1.5f, 0.8f);
        loc.getWorld().playSound(loc, org.bukkit.Sound.valueOf("ENTITY_LIGHTNING_BOLT_THUNDER"), 1.2f, 0.6f);
        // One-element arrays let the lambda count ticks and reach its own task handle. After 8
        // runs, at a 5-tick period starting after 1 tick, the timer cancels itself, giving about 2
        // seconds of extra strikes.
        final int[] _hammerTicks = {0}; final Object[] _hammerTask = {null};
        _hammerTask[0] = FoliaScheduler.runAtLocationTimer(this, loc, () -> {
            if (_hammerTicks[0] >= 8) { FoliaScheduler.cancel(_hammerTask[0]); return; }
            loc.getWorld().strikeLightningEffect(loc);
            // A missing sound constant throws IllegalArgumentException from valueOf. It is
            // swallowed here so the lightning continues, but the two calls above are not guarded.
            try {
                loc.getWorld().playSound(loc, org.bukkit.Sound.valueOf("ENTITY_LIGHTNING_BOLT_THUNDER"), 1.0f, 1.0f);
            } catch (Exception ignored) {}
            _hammerTicks[0]++;
        }, 1L, 5L);

        // Every authorized player spectating the punished target is returned to their old game
        // mode, location and inventory. SURVIVAL is used when no prior mode was stored.
        for (Player staffMember : Bukkit.getOnlinePlayers()) {
            if (isAuthorized(staffMember)) {
                PlayerData sData = getData(staffMember);
                if (sData != null && target.getUniqueId().equals(sData.getSpectatingTarget() != null ? sData.getSpectatingTarget().getUniqueId() : null)) {
                    // The restore runs on the staff member's own entity scheduler, because Folia
                    // requires entity changes on the owning region thread.
                    FoliaScheduler.runForEntity(this, staffMember, () -> {
                        staffMember.setGameMode(sData.getPreSpectateMode() != null ? sData.getPreSpectateMode() : org.bukkit.GameMode.SURVIVAL);
                        org.bukkit.Location preLoc = sData.getPreSpectateLocation();
                        if (preLoc != null) {
                            FoliaScheduler.teleport(staffMember, preLoc);
                        }
                        removeAllSpectateItems(staffMember);
                        restoreSpectateInventory(staffMember);
                        sData.setSpectatingTarget(null);
                        sData.setPreSpectateLocation(null);
                        removeVanish(staffMember);
                        staffMember.sendMessage(getGradientPrefix() + " - Exited spectate mode: target has been punished.");
                    });
                }
            }
        }

        // The target is unfrozen synchronously, so later hits only run again after the whole ban
        // sequence has been scheduled.
        frozenForBan.remove(target.getUniqueId());
    }

    private void broadcastBanHammerPunishment(String name, String reason, int durationHours) {
        String duration = formatBanHammerDuration(durationHours);
        // When the messages config or the ban_hammer_broadcast list is missing or empty, the
        // built-in lines are used.
        java.util.List<String> lines = configManager.getConfig("messages") != null
                ? configManager.getConfig("messages").getStringList("ban_hammer_broadcast")
                : java.util.Collections.emptyList();

        if (lines.isEmpty()) {
            lines = Arrays.asList(
                    "&9====================================================",
                    "&7",
                    "&e&l&o%NAME% &c&lgot banned from the SERVER &b&oby &b&o&lANTICHEAT",
                    "&7For the reason &b&l&o%REASON%",
                    "&7&oThis player got banned for &e&o%DURATION%",
                    "&7",
                    "&9===================================================="
            );
        }

        for (String line : lines) {
            // Placeholders are replaced before '&' codes are translated, so '&' codes inside the
            // name or reason also turn into colours.
            String message = line
                    .replace("%NAME%", name)
                    .replace("%REASON%", reason)
                    .replace("%DURATION%", duration);
            Bukkit.broadcastMessage(net.md_5.bungee.api.ChatColor.translateAlternateColorCodes('&', message));
        }
    }

    /**
     * Whole days are shown as days, anything else as hours. 48 shows "2 days", 36 shows "36
     * hours", and 0 or less shows "Permanent".
     */
    private String formatBanHammerDuration(int durationHours) {
        if (durationHours <= 0) return "Permanent";
        if (durationHours % 24 == 0) {
            int days = durationHours / 24;
            return days == 1 ? "1 day" : days + " days";
        }
        return durationHours == 1 ? "1 hour" : durationHours + " hours";
    }

    @EventHandler
    public void onBanFrozenMove(PlayerMoveEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        if (frozenForBan.contains(uuid) || frozenByStaff.contains(uuid)) {
            org.bukkit.Location from = event.getFrom();
            org.bukkit.Location to = event.getTo();
            // getTo can be null for some move events, and then there is nothing to correct.
            if (to == null) return;
            // Only changes in position are blocked. Yaw and pitch are copied onto the old position
            // so a frozen player can still look around.
            if (from.getX() != to.getX() || from.getZ() != to.getZ() || from.getY() != to.getY()) {
                org.bukkit.Location frozenLoc = from.clone();
                frozenLoc.setPitch(to.getPitch());
                frozenLoc.setYaw(to.getYaw());
                event.setTo(frozenLoc);
            }
        }
    }

    @EventHandler
    public void onStaffFrozenCommand(PlayerCommandPreprocessEvent event) {
        // Blocks every command, the plugin's own included, while the player is frozen by staff.
        if (frozenByStaff.contains(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(getGradientPrefix() + " - You are frozen by staff!");
        }
    }

    @EventHandler
    public void onSpectateAliasCommands(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        String msg = event.getMessage().toLowerCase();

        // For unauthorized players these aliases are not cancelled and continue as normal
        // commands.
        if (msg.startsWith("/startspectating ") || msg.equals("/startspectating")) {
            if (isAuthorized(player)) {
                event.setCancelled(true);
                // Splitting into at most two parts passes everything after the first space to the
                // spectate command, already lower-cased.
                String[] args = msg.split(" ", 2);
                if (args.length == 2) {
                    player.performCommand("novaac spectate " + args[1]);
                } else {
                    player.sendMessage(getGradientPrefix() + " - Usage: /startspectating <player>");
                }
            }
        } else if (msg.equals("/stopspectate") || msg.equals("/stopspectating")) {
            if (isAuthorized(player)) {
                event.setCancelled(true);
                player.performCommand("novaac unspectate");
            }
        }
    }

	@EventHandler
    public void onStaffFrozenQuit(PlayerQuitEvent eventQ) {
		// Players are not removed through onEntityDeath on quit, so their id is dropped here.
		entityIdCache.remove(eventQ.getPlayer().getEntityId()); // Cleanup cache
		if (clientDetectionEngine != null) clientDetectionEngine.onPlayerQuit(eventQ.getPlayer()); // Cleanup client detection state
		frozenByStaff.remove(eventQ.getPlayer().getUniqueId());
		Player quitter = eventQ.getPlayer();
		OfflineProfile profile = new OfflineProfile();
		profile.inventory = quitter.getInventory().getContents().clone();
		profile.armor = quitter.getInventory().getArmorContents().clone();
		profile.enderChest = quitter.getEnderChest().getContents().clone();
		profile.effects = new ArrayList<>(quitter.getActivePotionEffects());
		profile.playtimeTicks = quitter.getStatistic(org.bukkit.Statistic.PLAY_ONE_MINUTE);
		profile.health = quitter.getHealth();
		profile.food = quitter.getFoodLevel();
		profile.gamemode = quitter.getGameMode();
		profile.world = quitter.getWorld();
		offlineProfiles.put(quitter.getName().toLowerCase(), profile);
    }

	@EventHandler
    public void onEntitySpawn(EntitySpawnEvent event) {
		entityIdCache.put(event.getEntity().getEntityId(), event.getEntity());
	}

	@EventHandler
	public void onEntityDeath(org.bukkit.event.entity.EntityDeathEvent event) {
		entityIdCache.remove(event.getEntity().getEntityId());
	}

	@EventHandler
	public void onBanFrozenTeleport(PlayerTeleportEvent event) {
		if (frozenForBan.contains(event.getPlayer().getUniqueId()))
			event.setCancelled(true);
	}

	@EventHandler
	public void onBanFrozenCommand(PlayerCommandPreprocessEvent event) {
		if (frozenForBan.contains(event.getPlayer().getUniqueId())) {
			event.setCancelled(true);
			event.getPlayer().sendMessage(getGradientPrefix() + " - You cannot run commands while frozen!");
		}
	}

	@EventHandler
	public void onBanFrozenDamage(EntityDamageEvent event) {
		if (event.getEntity() instanceof Player && frozenForBan.contains(event.getEntity().getUniqueId()))
			event.setCancelled(true);
	}

	// MONITOR with ignoreCancelled records only hits that actually went through, after other
	// plugins decided.
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onPlayerHitTracking(org.bukkit.event.entity.EntityDamageEvent event) {
		if (event.getEntity() instanceof Player) {
			PlayerData data = getData((Player) event.getEntity());
			if (data != null) {
				data.setLastHitTime(System.currentTimeMillis());
			}
		}
	}

	// Runs at MONITOR so only effects that really applied are recorded as trusted; effects from
	// any other cause stay untrusted.
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onPotionEffectAdd(EntityPotionEffectEvent event) {
		if (!(event.getEntity() instanceof Player)) return;
		Player player = (Player) event.getEntity();
		if (!anticheatEnabled) return;
		
		EntityPotionEffectEvent.Action action = event.getAction();
		if (action == EntityPotionEffectEvent.Action.ADDED || action == EntityPotionEffectEvent.Action.CHANGED) {
			PotionEffect newEffect = event.getNewEffect();
			if (newEffect == null) return;

			EntityPotionEffectEvent.Cause cause = event.getCause();
			// Causes listed here come from the game or a server command rather than the client, so
			// the effect may legitimately affect movement or combat checks.
			boolean isTrustedCause = (cause == EntityPotionEffectEvent.Cause.BEACON ||
					cause == EntityPotionEffectEvent.Cause.COMMAND ||
					cause == EntityPotionEffectEvent.Cause.CONDUIT ||
					cause == EntityPotionEffectEvent.Cause.FOOD ||
					cause == EntityPotionEffectEvent.Cause.SPIDER_SPAWN ||
					cause == EntityPotionEffectEvent.Cause.TOTEM ||
					cause == EntityPotionEffectEvent.Cause.WITHER_ROSE ||
					cause == EntityPotionEffectEvent.Cause.AREA_EFFECT_CLOUD ||
					cause == EntityPotionEffectEvent.Cause.ARROW ||
					cause == EntityPotionEffectEvent.Cause.ATTACK ||
					cause == EntityPotionEffectEvent.Cause.PLUGIN ||
					cause == EntityPotionEffectEvent.Cause.UNKNOWN);

			// Causes that may not exist on every server version, matched by name
			if (!isTrustedCause) {
				// Name comparison avoids referring to enum constants that older server versions
				// lack, which would fail at class load.
				try {
					String causeName = cause.name();
					if (causeName.equals("TURTLE_HELMET") || causeName.equals("PATROL_CAPTAIN") || causeName.equals("ILLUSION")) {
						isTrustedCause = true;
					}
				} catch (Throwable ignored) {}
			}

			PlayerData data = getData(player);
			if (data != null && isTrustedCause) {
				data.addTrustedEffect(newEffect.getType(), newEffect.getAmplifier());
			}
		} else if (action == EntityPotionEffectEvent.Action.REMOVED || action == EntityPotionEffectEvent.Action.CLEARED) {
			PlayerData data = getData(player);
			// CLEARED can arrive with no old effect, hence the null check.
			if (data != null && event.getOldEffect() != null) {
				data.removeTrustedEffect(event.getOldEffect().getType());
			}
		}
	}
	@EventHandler
	public void onChatReason(AsyncPlayerChatEvent event) {
		Player p = event.getPlayer();
		// Chat after the ban-reason prompt is consumed as the reason; the entry is removed so only
		// one message is captured.
		if (waitingForBanReason.contains(p.getUniqueId())) {
			event.setCancelled(true);
			waitingForBanReason.remove(p.getUniqueId());
			String reason = event.getMessage();
			// Typing "cancel" in any case keeps the previous reason.
			if (reason.equalsIgnoreCase("cancel")) {
				p.sendMessage(getGradientPrefix() + " - Ban reason cancelled.");
			} else {
				banHammerReason.put(p.getUniqueId(), reason);
				p.sendMessage(getGradientPrefix() + " - Ban reason set to: " + reason);
			}
			// Chat is async; opening inventories and giving items must run on the player's own
			// scheduler thread.
			FoliaScheduler.runForEntity(this, p, () -> {
				PlayerData data = getData(p);
				openBanHammerSettingsGUI(p, data != null ? data.getSpectatingTarget() : null);
				if (data != null && data.getSpectatingTarget() != null)
					giveSpectateItems(p, data.getSpectatingTarget());
			});
		}
	}

	@EventHandler
	public void onBanFrozenDamageByEntity(EntityDamageByEntityEvent event) {
		if (event.getDamager() instanceof Player && frozenForBan.contains(event.getDamager().getUniqueId())) {
			event.setCancelled(true);
		}
	}

	// ignoreCancelled = false so commands blocked by other handlers, including frozen players, are
	// still logged.
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
	public void onCommandLogPlayer(PlayerCommandPreprocessEvent e) {
		String msg = "[" + logTimeFormat.format(Calendar.getInstance().getTime()) + "] " + e.getPlayer().getName() + ": " + e.getMessage();
		addCommandLog(msg);
		String spyMsg = "§8[§cSPY§8] §7" + e.getPlayer().getName() + " §8» §f" + e.getMessage();
		for (Player staff : Bukkit.getOnlinePlayers()) {
			if (!staff.isOp() && !staff.hasPermission("novaac.alerts"))
				continue;
			// Spy messages need both permission (or op) and the staff member's own toggle.
			if (!guiManager.hasSpyEnabled(staff))
				continue; // Only notify if toggle is ON
			staff.sendMessage(ChatColor.translateAlternateColorCodes('&', spyMsg));
		}
	}

	// Keeps the newest 500 entries; remove(0) on an ArrayList shifts every element, which is fine
	// at this size.
	private void addCommandLog(String log) {
		commandLogs.add(log);
		if (commandLogs.size() > 500) commandLogs.remove(0);
		
		// Non-blocking file IO
		FoliaScheduler.runAsync(this, () -> {
			try {
				File cf = PluginFiles.dataFile(this, "commands.txt");
				// APPEND alone fails on a missing file, so it is created first.
				if (!cf.exists()) cf.createNewFile();
				Files.write(cf.toPath(), (ChatColor.stripColor(log) + "\n").getBytes(),
						StandardOpenOption.APPEND);
			} catch (Exception ignored) {}
		});
	}

	private void cleanupOldLogs() {
		try {
			File dataFolder = getDataFolder();
			if (!dataFolder.exists())
				return;
			// 7 days = 604,800,000 ms; the 7L keeps the product in long arithmetic.
			long sevenDaysInMillis = 7L * 24 * 60 * 60 * 1000;
			long now = System.currentTimeMillis();
			File[] files = dataFolder.listFiles();
			if (files == null)
				return;
			for (File file : files) {
				if (!file.isFile())
					continue;
				String name = file.getName();
				// Only .txt and .log files in the data folder are aged out, including commands.txt
				// once untouched for seven days.
				if (name.endsWith(".txt") || name.endsWith(".log")) {
					long lastModified = file.lastModified();
					if (now - lastModified > sevenDaysInMillis)
						file.delete();
				}
			}
		} catch (Exception ignored) {
		}
	}

	// Check for AdvancedBan
	private void checkAdvancedBans() {
		// Only records presence; bans always go through AdvancedBanBridge whatever this finds.
		Plugin advBan = Bukkit.getPluginManager().getPlugin("AdvancedBan");
		if (advBan != null) {
			advancedBansDetected = true;
			getLogger().info("[NovaAC] AdvancedBan detected - Using AdvancedBan commands for bans.");
		}
	}

	// Execute ban via the ban bridge
	private void executeBanCommand(Player p, int hours, String reason, boolean isOfflineBan) {
		AdvancedBanBridge.getInstance().executeBan(p, hours, reason);
	}

	// Overload for offline players
	private void executeBanCommand(String playerName, UUID uuid, int hours, String reason, boolean isOfflineBan) {
		AdvancedBanBridge.getInstance().executeBan(playerName, uuid, hours, reason);
	}

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
	public void onDiscordCommandLog(PlayerCommandPreprocessEvent event) {
		if (discordManager == null) return;
		Player player = event.getPlayer();
		String command = event.getMessage();
		// Ops or authorized players and holders of novaac.alerts count as staff for Discord
		// logging.
		boolean isStaff = isAuthorized(player) || player.hasPermission("novaac.alerts");

		discordManager.sendCommandLog(player, command, isStaff);

		String lower = command.toLowerCase(Locale.ROOT);
		if (isStaff && isPunishmentCommand(lower)) {
			// Limit 4 keeps everything after the third token as the reason. Example: "/tempban Bob
			// 1d spam alts" gives target Bob, reason "spam alts"; "/ban Bob cheating" has three
			// parts, so parts[2] "cheating" is the reason.
			String[] parts = command.split("\\s+", 4);
			String target = parts.length > 1 ? parts[1] : "N/A";
			String reason = parts.length > 3 ? parts[3] : (parts.length > 2 ? parts[2] : "N/A");
			String type = parts.length > 0 ? parts[0].replace("/", "").toUpperCase(Locale.ROOT) : "COMMAND";
			discordManager.sendStaffBanLog(player, target, type, reason, 0);
		}
	}

	private boolean isPunishmentCommand(String command) {
		// Match is on lower-cased text and needs a trailing space, so a bare "/ban" with no target
		// is not reported.
		return command.startsWith("/ban ")
				|| command.startsWith("/tempban ")
				|| command.startsWith("/ipban ")
				|| command.startsWith("/banip ")
				|| command.startsWith("/kick ")
				|| command.startsWith("/mute ")
				|| command.startsWith("/tempmute ")
				|| command.startsWith("/warn ");
	}

	public CombatChecks getCombatEngineV2() {
        return combatEngineV2;
    }

	public MovementPredictor2 getMovementPredictor() {
		return movementPredictor;
	}

	// --- Offline EC ---
	private void openOfflineECGUI(Player admin, String name, OfflineProfile prof) {
		if (!isAuthorized(admin)) return;
		// 54 slots is a six-row chest; all slots start as filler panes.
		Inventory inv = Bukkit.createInventory(null, 54, "NovaAC - Offline EC: " + name);
		for (int i = 0; i < 54; i++) {
			inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
		}
		if (prof.enderChest != null) {
			// An ender chest holds 27 slots; any extra entries are ignored and items are cloned so
			// the GUI cannot alter the stored profile.
			for (int i = 0; i < Math.min(27, prof.enderChest.length); i++) {
				if (prof.enderChest[i] != null && prof.enderChest[i].getType() != Material.AIR) {
					inv.setItem(i, prof.enderChest[i].clone());
				}
			}
		}
		// Slot 49 is the middle of the bottom row.
		inv.setItem(49, createItem(Material.BARRIER, 0, "Back", ""));
		admin.openInventory(inv);
	}

	private void openEngineAdvancedGUI(Player p) {
		if (!isAuthorized(p)) return;
		guiManager.openEngineAdvancedGUI(p);
	}
}
