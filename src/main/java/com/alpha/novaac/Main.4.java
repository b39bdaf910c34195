package com.alpha.novaac;

import anticheat.BuildSpeedCheck;
import anticheat.InteractCheck;
import anticheat.InteractionListener;
import anticheat.BlockBreakCheck;
import anticheat.BlockBreakListener;
import anticheat.RotationCheck;
import anticheat.MacroListener;
import anticheat.InventoryClickCheck;
import anticheat.MovementCheck;
import anticheat.MovementListener;
import anticheat.NoFallListener;
import anticheat.TextInputListener;
import anticheat.ClientDetector;
import anticheat.AimScorer;
import anticheat.AttackSpeedCheck;
import anticheat.AttackRateDamageLimiter;
import anticheat.AutoClickerCheck;
import anticheat.EatSpeedCheck;
import anticheat.SoupSpeedCheck;
import anticheat.ToolSwitchCheck;
import anticheat.TotemCheck;
import anticheat.LatencyMonitor;
import anticheat.LagLimiter;
import anticheat.CombatChecks;
import anticheat.SoftMitigation;
import anticheat.CombatCheck;
import anticheat.PositionHistory2;
import anticheat.EatSpeedCheck2;
import anticheat.DamageListener;
import anticheat.CrystalAuraListener;
import anticheat.PacketReachQueueEngine;
import anticheat.YawRotationCheck;
import anticheat.SprintListener;
import anticheat.PvpToolListener;
import anticheat.AltCorrelator;
import anticheat.BanManager;
import anticheat.BedrockDetection;
import anticheat.CheckRegistry;
import anticheat.IntegrityGuard;
import anticheat.NovaCommand;
import anticheat.CheckConfigManager;
import anticheat.ConfigMigrator;
import anticheat.CpsMonitor;
import anticheat.GuiMenus;
import anticheat.ViolationLogger;
import anticheat.PluginFiles;
import anticheat.ClientProfileResolver;
import anticheat.ScoreTracker;
import anticheat.DiscordAlertSender;
import anticheat.BedrockAimAssistCheck;
import anticheat.BedrockAutoClickerCheck;
import anticheat.BedrockEngineCheck;
import anticheat.PhysicsRunner;
import anticheat.PlayerMovementCheck;
import anticheat.MoveListener;
import anticheat.CollisionHelper;
import anticheat.MovementCheck2;
import anticheat.PacketTimingChecks;
import anticheat.FalsePositiveFilter;
import anticheat.BansMenu;
import anticheat.GrimBridge;
import anticheat.ExemptionChecker;
import anticheat.SupplementaryListener;
import anticheat.AdaptiveSamplingSystem;
import anticheat.AnalysisExecutor;
import anticheat.TimestampedLogListener;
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
import anticheat.BunnyHopCheck;
import anticheat.SneakListener;
import anticheat.PathCheck;
import anticheat.MovementListener2;
import anticheat.BedLeaveCheck;
import anticheat.MovementCheck4;
import anticheat.MovementProcessor;
import anticheat.NoClipCheck;
import anticheat.InputListener;
import anticheat.MovementRollbackManager;
import anticheat.PacketEventsHandler;
import anticheat.PacketFingerprint;
import anticheat.PlayerData;
import anticheat.MovementPredictor2;
import anticheat.BaselineManager;
import anticheat.BedrockAimCheck;
import anticheat.SimulationEngine;
import anticheat.StatisticalAnomalyCheck;
import anticheat.FoliaScheduler;
import anticheat.BedrockJitterCheck;
import anticheat.ChunkCache;
import anticheat.BedrockSessionTracker;
import anticheat.BehaviorMonitor;
import anticheat.InventoryClickCheck2;
import anticheat.BlockInteractCheck;
import anticheat.BlockBreakCheck2;
import anticheat.MaterialCodec;
import anticheat.AnchorListener;
import anticheat.DebugProbeListener;
import anticheat.BlockPlaceListener;
import anticheat.MovementCheck8;
import anticheat.BedPlacementListener;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Plugin entry point. It also acts as a Bukkit event listener and a plugin-message receiver.
 * onEnable builds every component, then registers listeners, then reads config and starts
 * schedulers. Later steps depend on fields set by earlier ones, so reorder with care.
 */
public class Main extends JavaPlugin implements Listener, PluginMessageListener {

    private static volatile Main instance;

    public static String VERSION = "1.97.20";



    private File violationsLogFile;
    private File violationsSnapshotFile;

    private static final SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final SimpleDateFormat logTimeFormat = new SimpleDateFormat("HH:mm:ss");

    private MovementProcessor movementProcessor;
    private MovementRollbackManager rollbackManager;

    private AttackRateDamageLimiter attackRateDamageLimiter;

    private SoftMitigation combatProbabilityMitigator;

    private ScoreTracker suspiciousPlayerTracker;

    private AdaptiveSamplingSystem adaptiveSamplingSystem;

    private StatisticalAnomalyCheck statisticalAnomalyCheck;

    private boolean rollbackEnabled = false;

    private boolean playerInputSupported = false;
    public boolean anticheatEnabled = true;
    private int activePreset = 2;

    private boolean packetEventsAvailable = false;
    private volatile boolean softReloadRecoveryScheduled = false;

    private Object activeHandler = null;
    private CombatCheck combatProcessor;
    private CombatChecks combatEngineV2;
    private MovementPredictor2 movementPredictor;
    private PacketTimingChecks exploitProcessor;
    private TpsMonitor tpsMonitor;

    private SimulationEngine simulationEngine;
    private PhysicsRunner predictionRunner;

    private ClientProfileResolver protocolVersionAdapter;

    private BedrockSessionTracker bedrockSessionTracker;
    private BedrockEngineCheck bedrockEngineCheck;
    private BedrockAimCheck bedrockKillAuraCheck;
    private BedrockAimAssistCheck bedrockAimAssistCheck;
    private BedrockAutoClickerCheck bedrockAutoClickerCheck;
    private BedrockJitterCheck bedrockMovementJitterCheck;

    private ClientDetector clientDetectionEngine;

    private MovementCheck3 pathingMonitor;
    private BuildSpeedCheck advancedRateLimit;
    private OreXrayCheck xrayMonitor;

    private InventoryClickCheck2 chestStealerCheck;
    private TotemCheck autoTotemCheck;
    private AutoClickerCheck autoClickerBlocker;

    private NoFallListener noFallCheck;
    private InteractionListener interactCheck;
    private BlockBreakListener nukerCheck;
    private InteractCheck blockInteractionCheck;

    private InventoryClickCheck inventoryCheck;
    private MovementListener groundSpoofCheck;
    private MovementCheck protocolCheck;

    private UpdateChecker updateChecker;

    private LagLimiter antiLagProcessor;
    private PingManager transactionPingManager;

    private LatencyMonitor backtrackLatencyGuard;
    private PacketReachQueueEngine packetReachQueueEngine;
    private PositionHistory2 entityPositionBuffer;

    private YawRotationCheck rotationModuloResetCheck;

    private PacketFingerprint packetFingerprint;
    private BaselineManager sessionTracker;
    private FalsePositiveFilter falsePositiveFilter;
    private AltCorrelator altCorrelationService;

    private CheatMetrics statsManager;

    private BanManager banManager;

    private NovaCommand commandManager;
    private CheckConfigManager configManager;
    private GuiMenus guiManager;
    private GrimBridge grimBridge;

    private CpsMonitor cpsMonitor;
    private ViolationLogger loggingManager;
    private IntegrityGuard integrityManager;

    private BehaviorMonitor behaviorLogger;

    private DiscordAlertSender discordManager;
    private AnalysisExecutor asyncCheckProcessor;
    private VariantManager variantManager;
    private ViolationHistoryStore violationHistoryStore;

    private ReplayRecorder replayManager;
    private ReplayManager replayViewer;
    private ReplayRecorder2 replayRecorder;

    private BansMenu guiBuilder;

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
}
