package com.alpha.novaac;

import anticheat.MovementListener;
import anticheat.NoFallListener;
import anticheat.ClientDetector;
import anticheat.AttackRateDamageLimiter;
import anticheat.AutoClickerCheck;
import anticheat.LatencyMonitor;
import anticheat.LagLimiter;
import anticheat.SoftMitigation;
import anticheat.PositionHistory2;
import anticheat.PacketReachQueueEngine;
import anticheat.YawRotationCheck;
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
import anticheat.AdaptiveSamplingSystem;
import anticheat.AnalysisExecutor;
import anticheat.ReplayRecorder2;
import anticheat.ReplayManager;
import anticheat.ReplayViewer;
import anticheat.CheatMetrics;
import anticheat.UpdateChecker;
import anticheat.VariantManager;
import anticheat.TpsMonitor;
import anticheat.MovementRollbackManager;
import anticheat.PacketEventsHandler;
import anticheat.PacketFingerprint;
import anticheat.PlayerData;
import anticheat.BaselineManager;
import anticheat.BedrockAimCheck;
import anticheat.SimulationEngine;
import anticheat.BedrockJitterCheck;
import anticheat.BedrockSessionTracker;
import anticheat.BehaviorMonitor;
import anticheat.InventoryClickCheck2;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class Main extends JavaPlugin implements Listener, PluginMessageListener {

    private final List<String> commandLogs = new ArrayList<>();
    private static final SimpleDateFormat LOG_DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * This map is concurrent because player data is reached from both packet threads and the main
     * thread.
     */
    private final java.util.Map<java.util.UUID, PlayerData> dataMap = new java.util.concurrent.ConcurrentHashMap<>();
    private MovementRollbackManager rollbackManager;
    private AttackRateDamageLimiter attackRateDamageLimiter;
    private SoftMitigation combatProbabilityMitigator;
    private ScoreTracker suspiciousPlayerTracker;
    // Adaptive sampling system
    private AdaptiveSamplingSystem adaptiveSamplingSystem;

    // Config-driven feature toggles
    private boolean rollbackEnabled    = false;

    /** Pipeline flags, built from the main config and rebuilt when the runtime config is refreshed. */
    private volatile DetectionSettings pipelineFlags;

    // Alert configuration
    private boolean alertsForAllOps    = true;         // send alerts to OP players
    public boolean anticheatEnabled = true;            // global on/off toggle
    private int  violationResetTime    = 180;
    private int activePreset = 2;

    // Advanced movement detection config
    private static final String[] PREDICTION_SENSITIVITY_LEVELS = {"LOW", "MEDIUM", "HIGH"};
    /**
     * These are the only values the cycler steps through. A configured value outside this table is
     * kept until the first cycle.
     */
    private static final double[] BUFFER_DECAY_SPEED_STEPS = {0.5, 1.0, 1.5, 2.0, 2.5, 3.0};
    private String predictionSensitivity = "MEDIUM";
    private boolean lagCompensation    = true;
    private double bufferDecaySpeed    = 1.5;

    // Core runtime components
    private boolean packetEventsAvailable = false;
    /**
     * This is volatile because recovery scheduling can be read from outside the thread doing the
     * reload.
     */
    private volatile boolean softReloadRecoveryScheduled = false;
    private Object activeHandler;
    private PacketTimingChecks exploitProcessor;
    private TpsMonitor          tpsMonitor;
    private SimulationEngine    simulationEngine;
    private PhysicsRunner       predictionRunner;
    private ClientProfileResolver protocolVersionAdapter;
    private BedrockSessionTracker bedrockSessionTracker;
    private BedrockEngineCheck bedrockEngineCheck;
    private BedrockAimCheck bedrockKillAuraCheck;
    private BedrockAimAssistCheck bedrockAimAssistCheck;
    private BedrockAutoClickerCheck bedrockAutoClickerCheck;
    private BedrockJitterCheck      bedrockMovementJitterCheck;
    private ClientDetector         clientDetectionEngine;
    private InventoryClickCheck2 chestStealerCheck;
    private AutoClickerCheck         autoClickerBlocker;
    private NoFallListener noFallCheck;
    private MovementListener groundSpoofCheck;
    private UpdateChecker updateChecker;

    private LagLimiter antiLagProcessor;
    private anticheat.PingManager transactionPingManager;
    private LatencyMonitor backtrackLatencyGuard;
    private PacketReachQueueEngine packetReachQueueEngine;
    private PositionHistory2 entityPositionBuffer;
    private YawRotationCheck rotationModuloResetCheck;
    private PacketFingerprint packetFingerprint;
    private BaselineManager sessionTracker;
    private FalsePositiveFilter falsePositiveFilter;

    // Utility / management components
    private CheatMetrics statsManager;
    private BanManager             banManager;
    private NovaCommand commandManager;
    private CheckConfigManager     configManager;
    private GuiMenus         guiManager;
    private CpsMonitor             cpsMonitor;
    private ViolationLogger loggingManager;
    private IntegrityGuard       integrityManager;
    private BehaviorMonitor     behaviorLogger;
    private DiscordAlertSender      discordManager;

    // Async check processor
    private AnalysisExecutor asyncCheckProcessor;

    // Variant manager
    private VariantManager variantManager;

    // Replay recording system
    private ReplayManager       replayManager;
    private ReplayViewer        replayViewer;
    private ReplayRecorder2     replayRecorder;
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
    public ReplayViewer getReplayViewer() { return replayViewer; }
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
}
