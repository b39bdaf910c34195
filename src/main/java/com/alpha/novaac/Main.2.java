package com.alpha.novaac;
import anticheat.CombatCheck;
import anticheat.BedrockDetection;
import anticheat.GuiMenus;
import anticheat.BedrockAimAssistCheck;
import anticheat.BedrockAutoClickerCheck;
import anticheat.BedrockAggregator;
import anticheat.ExemptionChecker;
import anticheat.InputMode;
import anticheat.PingManager;
import anticheat.ClientDetector2;
import anticheat.MovementProcessor;
import anticheat.PacketEventsBridge;
import anticheat.SessionLifecycle;
import anticheat.PacketEventsHandler;
import anticheat.PlayerData;
import anticheat.BedrockAimCheck;
import anticheat.AsyncTasks;
import anticheat.GameModes;
import anticheat.BedrockJitterCheck;
import anticheat.ChunkCache;
import anticheat.BedrockSessionTracker;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class Main extends JavaPlugin implements Listener, PluginMessageListener {
    private static final long SOFT_RELOAD_TOUCH_MILLIS = 10_000L;
    private static final long SOFT_RELOAD_IDLE_RESUME_MILLIS = 1_500L;
    private static final long SOFT_RELOAD_CONTEXT_STALE_MILLIS = 5_000L;
    private static final long SOFT_RELOAD_CONTEXT_STALE_FOR_REACTIVATION = 20_000L;

    private final Map<UUID, PlayerData> dataMap = new ConcurrentHashMap<>();
    private MovementProcessor movementProcessor;
    public boolean anticheatEnabled = true;
    private boolean packetEventsAvailable = false;
    private volatile boolean softReloadRecoveryScheduled = false;
    private Object activeHandler = null;

    private CombatCheck combatProcessor;

    private BedrockSessionTracker bedrockSessionTracker;
    private BedrockAimCheck bedrockKillAuraCheck;
    private BedrockAimAssistCheck bedrockAimAssistCheck;
    private BedrockAutoClickerCheck bedrockAutoClickerCheck;
    private BedrockJitterCheck bedrockMovementJitterCheck;
    private PingManager transactionPingManager;
    private GuiMenus guiManager;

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
}
