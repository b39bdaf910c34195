package anticheat;

import com.alpha.novaac.Main;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.LongSupplier;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Per-player state shared by the checks: named buffers, violations, alert preferences, event
 * times, packet, click and ping statistics, trust and risk, exemption windows and the movement and
 * simulation state. Times are epoch milliseconds; ticks are 50 ms steps of the wall clock counted
 * from when the data was created. The server-side movement state (ground, air and jump ticks,
 * motion, fall distance, liquids, gliding) is sampled from the player at most once per tick, when
 * a movement packet arrives or a check asks for it.
 */
public final class PlayerData {

    /** How a staff member's alerts are laid out. */
    public enum AlertDisplayMode { COMPACT, STANDARD, DEBUG }

    /** Per-player mailbox of pending work; cleared when the plug-in shuts down. */
    public static final class Actor {
        private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();

        public void clear() { pending.clear(); }
    }

    /** State of the container the player has open, reset on every open and close. */
    public static final class ContainerClickTracker {
        private boolean open;
        private boolean stealable;
        private int size;
        private long openedAt;

        public synchronized void onOpen(boolean stealable, int size) {
            this.open = true;
            this.stealable = stealable;
            // Negative sizes are stored as 0; open, size and time change together under the lock.
            this.size = Math.max(0, size);
            this.openedAt = System.currentTimeMillis();
        }

        public synchronized void onClose() {
            open = false;
            stealable = false;
            size = 0;
            openedAt = 0L;
        }
    }

    private static final long TICK_MS = 50L;
    /**
     * A quarter of Integer.MIN_VALUE is -536,870,912, so "tick() minus this" stays far from
     * overflow. Any "tick() < until" test against it is false.
     */
    private static final int NEVER_TICK = Integer.MIN_VALUE / 4;

    // ── Configuration (static) ───────────────────────────────────────────────
    private static volatile int cachedBranchLimit = 48;
    private static volatile boolean decayEnabled = true;
    private static volatile double decayAmount = 0.25;
    private static volatile long decayIdleMs = 1000L;
    private static volatile Map<String, Double> decayOverrides = Map.of();

    /** Branch limit of each simulation search budget (config movement-simulation.branch-limit). */
    public static void setCachedBranchLimit(int limit) {
        // Limits below 1 are raised to 1, so a search budget never allows zero branches.
        cachedBranchLimit = Math.max(1, limit);
    }

    /**
     * Reads buffer decay from the checks configuration: {@code buffer.decay.enabled} (true),
     * {@code buffer.decay.amount} (0.25, taken off each idle buffer per decay pass),
     * {@code buffer.decay.idle-ms} (1000, a buffer written more recently does not decay) and
     * {@code buffer.decay.per-buffer.<name>} (amount for one buffer). A null config restores the
     * defaults.
     */
    public static void loadBufferDecayConfig(FileConfiguration checks) {
        boolean enabled = true;
        double amount = 0.25;
        long idle = 1000L;
        // The new settings are built in locals and published at the end. The overrides map is
        // swapped as one immutable snapshot.
        Map<String, Double> overrides = new HashMap<>();
        if (checks != null) {
            enabled = checks.getBoolean("buffer.decay.enabled", true);
            amount = Math.max(0.0, checks.getDouble("buffer.decay.amount", 0.25));
            idle = Math.max(0L, checks.getLong("buffer.decay.idle-ms", 1000L));
            ConfigurationSection per = checks.getConfigurationSection("buffer.decay.per-buffer");
            if (per != null) {
                for (String name : per.getKeys(false)) {
                    // A per-buffer entry that is not a number falls back to the global amount.
                    // Negative amounts are clamped to 0, which turns decay off for that buffer.
                    overrides.put(name, Math.max(0.0, checks.getDouble("buffer.decay.per-buffer." + name, amount)));
                }
            }
        }
        decayEnabled = enabled;
        decayAmount = amount;
        decayIdleMs = idle;
        decayOverrides = Map.copyOf(overrides);
    }

    // ── Identity and client ──────────────────────────────────────────────────
    private final Player player;
    private final LongSupplier clock;
    private final long createdAt;
    private volatile long joinTime;
    private volatile String clientType = "Unknown";
    private volatile boolean bedrockPlayer;
    private volatile InputMode bedrockInputMode = InputMode.UNKNOWN;
    private volatile boolean oldCombatMechanics;
    private final Map<PotionEffectType, Integer> trustedEffects = new ConcurrentHashMap<>();

    public PlayerData(Player player) {
        this(player, System::currentTimeMillis);
    }

    /** With a clock of epoch milliseconds, which every time and tick of this data is read from. */
    PlayerData(Player player, LongSupplier clock) {
        this.player = player;
        this.clock = clock;
        this.createdAt = clock.getAsLong();
        this.joinTime = createdAt;
    }

    public Player getPlayer() { return player; }
    public String getClientType() { return clientType; }
    public void setClientType(String clientType) { this.clientType = clientType; }
    public boolean isBedrockPlayer() { return bedrockPlayer; }
    public void setBedrockPlayer(boolean bedrock) { this.bedrockPlayer = bedrock; }

    public void setBedrockInputMode(InputMode mode) {
        this.bedrockInputMode = mode == null ? InputMode.UNKNOWN : mode;
    }

    /** A Bedrock player on a touch screen. */
    public boolean isMobile() { return bedrockPlayer && bedrockInputMode == InputMode.TOUCH; }
    /** Bedrock players, who arrive through Geyser, are left out of the Java-physics checks. */
    public boolean isGeyserExempt() { return bedrockPlayer; }
    public void setOldCombatMechanics(boolean old) { this.oldCombatMechanics = old; }

    /** Records an effect from a trusted cause; levitation also stamps the levitation time. */
    public void addTrustedEffect(PotionEffectType type, int amplifier) {
        if (type == null) return;
        trustedEffects.put(type, amplifier);
        // Only levitation is stamped here; observe also stamps it while the effect is active.
        if (type.equals(PotionEffectType.LEVITATION)) lastLevitationEffectTime = now();
    }

    public void removeTrustedEffect(PotionEffectType type) {
        if (type != null) trustedEffects.remove(type);
    }

    /** The effect came from a trusted cause at this amplifier or higher. */
    public boolean isTrustedEffect(PotionEffectType type, int amplifier) {
        Integer trusted = type == null ? null : trustedEffects.get(type);
        // A trusted effect covers its own amplifier and every level below it.
        return trusted != null && amplifier <= trusted;
    }

    public long getJoinTime() { return joinTime; }
    /** Within ms of joining, unless the join grace was skipped. */
    public boolean isInGracePeriod(long ms) { return joinTime > 0L && now() - joinTime < ms; }
    /** Drops the join grace, for data rebuilt for a player who joined long ago. */
    public void skipJoinGrace() { joinTime = 0L; }

    // ── Buffers ──────────────────────────────────────────────────────────────
    private final Map<String, Double> buffers = new ConcurrentHashMap<>();
    private final Map<String, Long> bufferWrites = new ConcurrentHashMap<>();

    public double getBuffer(String name) { return buffers.getOrDefault(name, 0.0); }

    /** Negative and NaN values are stored as 0. */
    public void setBuffer(String name, double value) {
        // floor turns NaN into 0 as well, because NaN > 0 is false.
        buffers.put(name, floor(value));
        bufferWrites.put(name, now());
    }

    public void incrementBuffer(String name, double amount) {
        buffers.compute(name, (key, old) -> floor((old == null ? 0.0 : old) + amount));
        bufferWrites.put(name, now());
    }

    public void decrementBuffer(String name, double amount) {
        buffers.compute(name, (key, old) -> floor((old == null ? 0.0 : old) - amount));
        bufferWrites.put(name, now());
    }

    /** One decay pass: every positive buffer not written for the idle time loses its decay amount. */
    public void decayAllActiveBuffers() {
        if (!decayEnabled) return;
        long now = now();
        // The overrides are read once, so a reload during the pass cannot mix two different
        // override maps.
        Map<String, Double> overrides = decayOverrides;
        for (String name : buffers.keySet()) {
            // A buffer with no recorded write counts as idle since time 0, so it decays on the
            // first pass.
            if (now - bufferWrites.getOrDefault(name, 0L) < decayIdleMs) continue;
            double amount = overrides.getOrDefault(name, decayAmount);
            // computeIfPresent does not recreate a buffer that fullReset cleared during the loop.
            if (amount > 0) buffers.computeIfPresent(name, (key, old) -> floor(old - amount));
        }
    }

    private static double floor(double value) {
        return value > 0 ? value : 0.0;
    }

    // ── Violations, history and punishments ──────────────────────────────────
    private static final long RECENT_VIOLATION_MS = 30_000L;
    private static final long CROSS_CHECK_MS = 10_000L;
    private final Map<String, Integer> checkViolations = new ConcurrentHashMap<>();
    private final Map<String, Integer> checkHistory = new ConcurrentHashMap<>();
    private final Map<String, Long> checkFlags = new ConcurrentHashMap<>();
    private final Deque<Long> recentViolations = new ConcurrentLinkedDeque<>();
    private final Set<String> disabledChecks = ConcurrentHashMap.newKeySet();
    private volatile long violationSequence;
    private volatile long lastViolationTime;
    private volatile int violationCount;
    private volatile int movementFailedChecks;
    private volatile int punishmentCount;
    private volatile long historyResetTime;

    /** Live map of VL per raw check name. */
    public Map<String, Integer> getCheckViolationCounts() { return checkViolations; }
    /** Adds one VL to the check and returns its new VL. */
    public int incrementCheckViolation(String check) { return checkViolations.merge(check, 1, Integer::sum); }

    /** Stamps a violation: raises the sequence and counts it as recent. */
    public void recordViolation() {
        long now = now();
        violationSequence++;
        lastViolationTime = now;
        recentViolations.addLast(now);
        // Pruning when writing keeps the deque bounded even if the count is never read.
        pruneOlder(recentViolations, now - RECENT_VIOLATION_MS);
    }

    public void incrementViolationCount() { violationCount++; }
    public long getViolationSequence() { return violationSequence; }
    public long getLastViolationTime() { return lastViolationTime; }

    /** Violations recorded in the last 30 seconds. */
    public int getRecentViolationCount() {
        pruneOlder(recentViolations, now() - RECENT_VIOLATION_MS);
        return recentViolations.size();
    }

    /** Notes that a check (normalised key) flagged now, for the cross-check bonus. */
    public void recordCheckFlag(String check) {
        if (check != null) checkFlags.put(check, now());
    }

    public void incrementMovementFailedChecks() { movementFailedChecks++; }
    public void incrementCheckHistory(String check) { checkHistory.merge(check, 1, Integer::sum); }

    /** Clears the history and disarms its reset timer, so the next pass arms a new period. */
    public void resetCheckHistory() {
        checkHistory.clear();
        historyResetTime = 0L;
    }

    public long getHistoryResetTime() { return historyResetTime; }
    public void setHistoryResetTime(long time) { this.historyResetTime = time; }
    public void incrementPunishmentCount() { punishmentCount++; }
    public int getPunishmentCount() { return punishmentCount; }
    public boolean isCheckDisabledForPlayer(String check) { return check != null && disabledChecks.contains(check); }

    public void toggleCheckForPlayer(String check) {
        if (check != null && !disabledChecks.remove(check)) disabledChecks.add(check);
    }

    /**
     * Wipes violations, buffers, recent flags, signals, alert timing and trust/risk. Check history,
     * punishments, the warn log, preferences and the violation sequence stay.
     */
    public void fullReset() {
        checkViolations.clear();
        buffers.clear();
        bufferWrites.clear();
        recentViolations.clear();
        checkFlags.clear();
        consoleWarnCounts.clear();
        lastAlertTimes.clear();
        signals.clear();
        violationCount = 0;
        movementFailedChecks = 0;
        trustScore = 1.0;
        behavioralRisk = 0.0;
        combatCorrelation = 0.0;
        identicalFlyingStreak = 0;
        phaseCounter = 0;
    }

    // ── Alerts: timing, console warns and staff preferences ──────────────────
    private static final String[] SOUND_MODES = {"ALL", "PER_CATEGORY", "PER_PLAYER"};
    private static final long SOUND_WINDOW_MS = 30_000L;
    private static final long SOUND_LOCK_MS = 30_000L;
    private static final long FP_WINDOW_MS = 10_000L;
    private final Map<String, Long> lastAlertTimes = new ConcurrentHashMap<>();
    private final Map<String, Integer> consoleWarnCounts = new ConcurrentHashMap<>();
    private final Map<String, Deque<Long>> soundAlerts = new ConcurrentHashMap<>();
    private final Map<String, Long> soundLocks = new ConcurrentHashMap<>();
    private volatile long lastAlertTime;
    private volatile AlertDisplayMode alertDisplayMode = AlertDisplayMode.STANDARD;
    private volatile boolean soundAlertsEnabled = true;
    private volatile String alertSound = "BLOCK_NOTE_BLOCK_PLING";
    private volatile int alertSoundMode;
    private volatile int alertSoundThreshold = 1;

    public long getLastAlertTime(String check) { return lastAlertTimes.getOrDefault(check, 0L); }
    public void setLastAlertTime(String check, long time) { lastAlertTimes.put(check, time); }
    public void setLastAlertTime(long time) { this.lastAlertTime = time; }
    public int getConsoleWarnCount(String check) { return consoleWarnCounts.getOrDefault(check, 0); }
    public void setConsoleWarnCount(String check, int count) { consoleWarnCounts.put(check, count); }
    public AlertDisplayMode getAlertDisplayMode() { return alertDisplayMode; }

    public void setAlertDisplayMode(AlertDisplayMode mode) {
        this.alertDisplayMode = mode == null ? AlertDisplayMode.STANDARD : mode;
    }

    public boolean isSoundAlertsEnabled() { return soundAlertsEnabled; }
    public void setSoundAlertsEnabled(boolean enabled) { this.soundAlertsEnabled = enabled; }
    public String getAlertSound() { return alertSound; }
    public void setAlertSound(String sound) { if (sound != null) this.alertSound = sound; }
    /** ALL, PER_CATEGORY or PER_PLAYER. */
    public String getAlertSoundMode() { return SOUND_MODES[alertSoundMode]; }
    public int getAlertSoundThreshold() { return alertSoundThreshold; }
    /** Steps ALL, PER_CATEGORY, PER_PLAYER and back. */
    public void cycleAlertSoundMode() { alertSoundMode = (alertSoundMode + 1) % SOUND_MODES.length; }

    /** Alerts of one cheater and check needed within 30 s before a sound plays, kept in 1..10. */
    public void adjustAlertSoundThreshold(int delta) {
        // For example, at 9 a delta of +5 gives 10 and at 2 a delta of -5 gives 1.
        alertSoundThreshold = Math.max(1, Math.min(10, alertSoundThreshold + delta));
    }

    /**
     * Whether this staff member hears an alert about the cheater: sound on, the threshold of alerts
     * for that check reached, and, outside mode ALL, no sound for the same cheater (and category,
     * in PER_CATEGORY) in the last 30 s.
     */
    public boolean shouldPlayAlertSound(UUID cheaterId, String check, String category) {
        if (!soundAlertsEnabled || cheaterId == null) return false;
        long now = now();
        String prefix = cheaterId + "|";
        Deque<Long> times = soundAlerts.computeIfAbsent(prefix + check, k -> new ConcurrentLinkedDeque<>());
        // The alert is counted before the threshold test, so alerts that play no sound still build
        // toward the threshold.
        times.addLast(now);
        pruneOlder(times, now - SOUND_WINDOW_MS);
        if (times.size() < alertSoundThreshold) return false;
        String mode = SOUND_MODES[alertSoundMode];
        if (mode.equals("ALL")) return true;
        // Counts are kept per cheater and check, while the lock is kept per cheater ("uuid|") or
        // per cheater and category. Both keys begin with "uuid|" so clearAlertSoundLocksFor
        // removes them together.
        String lockKey = mode.equals("PER_PLAYER") ? prefix : prefix + category;
        Long until = soundLocks.get(lockKey);
        if (until != null && until > now) return false;
        // Only a sound that actually plays arms the 30 s lock.
        soundLocks.put(lockKey, now + SOUND_LOCK_MS);
        return true;
    }

    /** Forgets the sound counts and locks about one cheater, e.g. when they leave. */
    public void clearAlertSoundLocksFor(UUID cheaterId) {
        if (cheaterId == null) return;
        String prefix = cheaterId + "|";
        soundLocks.keySet().removeIf(k -> k.startsWith(prefix));
        soundAlerts.keySet().removeIf(k -> k.startsWith(prefix));
    }

    /**
     * Holds back lone low-confidence alerts. Confidence 2.0 passes (3.0 for movement and combat
     * during a lag spike or unstable connection); below that the check must have been an alert
     * candidate twice in 10 s, or the behavioural risk be high, and never while lagging.
     */
    public boolean allowAlertByFalsePositiveFilter(String check, long now, double confidence, String category) {
        boolean laggy = isLagSpiking() || isConnectionUnstable();
        boolean lagSensitive = "movement".equalsIgnoreCase(category) || "combat".equalsIgnoreCase(category);
        // For example, a movement alert at confidence 2.5 passes while the connection is stable
        // but is held back during a lag spike.
        if (confidence >= (laggy && lagSensitive ? 3.0 : 2.0)) return true;
        if (laggy) return false;
        // The candidate count uses the caller's time, so signals stamped later than that time are
        // not counted.
        return countRecentSignals("alert-candidate-" + check, now, FP_WINDOW_MS) >= 2 || behavioralRisk >= 6.0;
    }

    // ── Warn log ─────────────────────────────────────────────────────────────
    private static final int WARN_LOG_MAX = 45;
    private final List<WarnEntry> warnLog = Collections.synchronizedList(new ArrayList<>());

    /** Newest first; the list is live, so removing an entry from it deletes the entry. */
    public List<WarnEntry> getWarnLog() { return warnLog; }

    public void addWarnEntry(WarnEntry entry) {
        if (entry == null) return;
        synchronized (warnLog) {
            // The add and the trim run under the list's own lock, which is the lock a synchronized
            // list uses. Anyone iterating getWarnLog must hold the same lock.
            warnLog.add(0, entry);
            while (warnLog.size() > WARN_LOG_MAX) warnLog.remove(warnLog.size() - 1);
        }
    }

    public void clearWarnLog() { warnLog.clear(); }

    /**
     * Keeps an entry permanently: appends it, saved by this player, to the plug-in's violations.txt
     * in the line format the file warn log view reads.
     */
    public void saveWarnEntry(WarnEntry entry) {
        Main plugin = Main.getInstance();
        if (entry == null || plugin == null) return;
        // A new formatter is made on each call because SimpleDateFormat is not thread safe. Times
        // are written in a fixed zone, whatever the server's zone is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
        String savedBy = player != null ? player.getName() : "console";
        String line = "[" + format.format(new Date(entry.timestamp)) + "] Player: " + entry.playerName
                + " (saved by " + savedBy + ") | Check: " + entry.check + " | VL: " + entry.vl
                + " | Confidence: n/a | Info: " + (entry.info == null ? "" : entry.info) + System.lineSeparator();
        try {
            File folder = plugin.getDataFolder();
            folder.mkdirs();
            Files.write(new File(folder, "violations.txt").toPath(), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save warn entry: " + e.getMessage());
        }
    }

    // ── Event times ──────────────────────────────────────────────────────────
    private static final long RECENT_BLOCK_MS = 500L;
    private static final long DIGGING_MS = 250L;
    private static final long RECENT_DAMAGE_MS = 1500L;
    private volatile long lastAttackTime;
    private volatile long lastUseEntityTime;
    private volatile long lastSwingTime;
    private volatile long lastAnimationTime;
    private volatile int lastAnimationTick = NEVER_TICK;
    private volatile int lastSwingTick = NEVER_TICK;
    private volatile int swungTick = NEVER_TICK;
    private volatile long lastUseItemTime;
    private volatile long lastItemSwitch;
    private volatile long lastBlockInteractionTime;
    private volatile long lastInventoryOpenTime;
    private volatile long lastInventoryClickTime;
    private volatile long lastMovePacketTime;
    private volatile long lastExplosionTime;
    private volatile long lastTotemPopTime;
    private volatile long lastTpBackTime;
    private volatile long lastHitTime;
    private volatile long lastSneakSprintAlertTime;
    private volatile long lastRealFireworkBoost;
    private volatile long lastLevitationEffectTime;
    private volatile boolean inventoryOpen;
    private volatile int inventoryOpenTick;

    public long getLastAttackTime() { return lastAttackTime; }
    public long getLastUseEntityTime() { return lastUseEntityTime; }
    public long getLastSwingTime() { return lastSwingTime; }
    public void setLastSwingPacketTime(long time) { this.lastSwingTime = time; }
    public long getLastAnimationTime() { return lastAnimationTime; }

    /** Also stamps the current tick as the last animation tick. */
    public void setLastAnimationTime(long time) {
        this.lastAnimationTime = time;
        this.lastAnimationTick = tick();
    }

    public int getLastAnimationTick() { return lastAnimationTick; }
    public int getLastSwingTick() { return lastSwingTick; }
    public void setLastSwingTick(int tick) { this.lastSwingTick = tick; }
    /** True only during the tick it was set in. */
    public boolean isSwungThisTick() { return swungTick == tick(); }
    /**
     * The tick is stored rather than a flag, so it expires by itself when the next tick begins.
     */
    public void setSwungThisTick(boolean swung) { this.swungTick = swung ? tick() : NEVER_TICK; }
    public long getLastUseItemTime() { return lastUseItemTime; }

    /** An item used while gliding is taken as a real firework boost. */
    public void setLastUseItemTime(long time) {
        this.lastUseItemTime = time;
        // Gliding is read at the moment of the call, not at the time that was passed in.
        if (player != null && player.isGliding()) lastRealFireworkBoost = time;
    }

    public long getLastItemSwitch() { return lastItemSwitch; }
    public void setLastItemSwitch(long time) { this.lastItemSwitch = time; }
    /** Digging (start, cancel, finish) or interacting with a block. */
    public void setLastBlockInteractionTime(long time) { this.lastBlockInteractionTime = time; }
    public boolean isDigging() { return now() - lastBlockInteractionTime < DIGGING_MS; }
    public boolean wasBlockBrokenRecently() { return now() - lastBlockInteractionTime < RECENT_BLOCK_MS; }
    public long getLastInventoryOpenTime() { return lastInventoryOpenTime; }
    public void setLastInventoryOpenTime(long time) { this.lastInventoryOpenTime = time; }
    public long getLastInventoryClickTime() { return lastInventoryClickTime; }
    public void setLastInventoryClickTime(long time) { this.lastInventoryClickTime = time; }
    public boolean isInventoryOpen() { return inventoryOpen; }

    /** Opening stamps the tick it opened at; opening again while open keeps that tick. */
    public void setInventoryOpen(boolean open) {
        // Only the closed-to-open change stamps the tick. Repeated opens keep counting from the
        // first one.
        if (open && !inventoryOpen) inventoryOpenTick = tick();
        this.inventoryOpen = open;
    }

    /** Ticks the inventory has been open; 0 while closed. */
    public int getTicksSinceInventoryOpen() { return inventoryOpen ? tick() - inventoryOpenTick : 0; }
    public long getLastMovePacketTime() { return lastMovePacketTime; }
    public void setLastMovePacketTime(long time) { this.lastMovePacketTime = time; }
    public long getLastExplosionTime() { return lastExplosionTime; }
    public void setLastExplosionTime(long time) { this.lastExplosionTime = time; }
    public long getLastTotemPopTime() { return lastTotemPopTime; }
    public void setLastTotemPopTime(long time) { this.lastTotemPopTime = time; }
    public long getLastTpBackTime() { return lastTpBackTime; }
    public void setLastTpBackTime(long time) { this.lastTpBackTime = time; }
    /** The player took damage. */
    public void setLastHitTime(long time) { this.lastHitTime = time; }
    public long getLastDamageTime() { return lastHitTime; }
    /**
     * The test on lastHitTime > 0 keeps a player who has never been hit from reading as recently
     * damaged.
     */
    public boolean wasRecentlyDamaged() { return lastHitTime > 0L && now() - lastHitTime < RECENT_DAMAGE_MS; }

    public boolean wasRecentlyDamagedWithVelocity() {
        return wasRecentlyDamaged() && hasRealVelocityWithin(RECENT_DAMAGE_MS);
    }

    public long getLastSneakSprintAlertTime() { return lastSneakSprintAlertTime; }
    public void setLastSneakSprintAlertTime(long time) { this.lastSneakSprintAlertTime = time; }
    public long getLastRealFireworkBoost() { return lastRealFireworkBoost; }
    /**
     * Sampling first lets an active levitation effect update the time before it is returned.
     */
    public long getLastLevitationEffectTime() { observe(); return lastLevitationEffectTime; }

    // ── Block placing and scaffold ───────────────────────────────────────────
    private static final int PLACE_INTERVALS_MAX = 20;
    private final List<Long> placeIntervals = Collections.synchronizedList(new ArrayList<>());
    private volatile Location lastBlockLocation;
    private volatile long lastBlockPlace;
    private volatile int scaffoldConsecutive;
    private volatile int scaffoldSneakToggle;

    /**
     * Records a placed block: its time, the interval since the last one and whether it continues
     * a scaffold run (a block below the player's feet). Null forgets the last placement.
     */
    public void updateBlockPlace(Location location) {
        if (location == null) {
            lastBlockLocation = null;
            lastBlockPlace = 0L;
            scaffoldConsecutive = 0;
            return;
        }
        long now = now();
        // The first placement only stamps its time, so the intervals start from the second block.
        if (lastBlockPlace > 0L) {
            synchronized (placeIntervals) {
                placeIntervals.add(now - lastBlockPlace);
                if (placeIntervals.size() > PLACE_INTERVALS_MAX) placeIntervals.remove(0);
            }
        }
        Location feet = player != null ? player.getLocation() : null;
        // Compares block rows. A block placed at the feet row or higher ends the scaffold run.
        boolean underFeet = feet != null && location.getBlockY() < feet.getBlockY();
        scaffoldConsecutive = underFeet ? scaffoldConsecutive + 1 : 0;
        // The stored location is a copy, so later changes by the caller do not move it.
        lastBlockLocation = location.clone();
        lastBlockPlace = now;
    }

    public Location getLastBlockLocation() { return lastBlockLocation; }
    public long getLastBlockPlace() { return lastBlockPlace; }
    public boolean wasBlockPlacedRecently() { return lastBlockPlace > 0L && now() - lastBlockPlace < RECENT_BLOCK_MS; }
    /** Milliseconds between the last placements, oldest first. */
    public List<Long> getPlaceIntervals() { return placeIntervals; }
    public int getScaffoldConsecutive() { return scaffoldConsecutive; }
    public int getScaffoldSneakToggle() { return scaffoldSneakToggle; }
    public void incrementScaffoldSneakToggle() { scaffoldSneakToggle++; }
    public void resetScaffoldSneakToggle() { scaffoldSneakToggle = 0; }

    // ── Totems ───────────────────────────────────────────────────────────────
    private static final int TOTEM_INTERVALS_MAX = 10;
    private final List<Long> totemIntervals = Collections.synchronizedList(new ArrayList<>());
    private volatile long lastTotemUse;

    /** Records an offhand totem move and the interval since the previous one. */
    public void recordTotemUsage() {
        long now = now();
        if (lastTotemUse > 0L) {
            synchronized (totemIntervals) {
                totemIntervals.add(now - lastTotemUse);
                if (totemIntervals.size() > TOTEM_INTERVALS_MAX) totemIntervals.remove(0);
            }
        }
        lastTotemUse = now;
    }

    public List<Long> getTotemIntervals() { return totemIntervals; }

    /** Standard deviation of the totem intervals (ms); MAX_VALUE with fewer than two. */
    public double getTotemIntervalSD() {
        // The lock is held across the size test and the iteration inside stdDev.
        synchronized (totemIntervals) {
            return totemIntervals.size() < 2 ? Double.MAX_VALUE : stdDev(totemIntervals);
        }
    }

    // ── Last flying packet ───────────────────────────────────────────────────
    private static final long FLIP_GAP_MS = 500L;
    private final Deque<Long> groundFlips = new ConcurrentLinkedDeque<>();
    private volatile double lastFlyingX;
    private volatile double lastFlyingY;
    private volatile double lastFlyingZ;
    private volatile float lastFlyingYaw;
    private volatile float lastFlyingPitch;
    private volatile boolean lastFlyingOnGround;
    private volatile boolean lastFlyingHasPosition;
    private volatile boolean lastFlyingHasRotation;
    private volatile boolean flyingPositionKnown;
    private volatile long lastJesusGroundPacketTime;
    private volatile RotationSample lastRotation;
    private volatile int identicalFlyingStreak;

    public double getLastFlyingX() { return lastFlyingX; }
    /**
     * Only the X setter marks the position known, so any packet with a position must set X.
     */
    public void setLastFlyingX(double x) { this.lastFlyingX = x; this.flyingPositionKnown = true; }
    public double getLastFlyingY() { return lastFlyingY; }
    public void setLastFlyingY(double y) { this.lastFlyingY = y; }
    public double getLastFlyingZ() { return lastFlyingZ; }
    public void setLastFlyingZ(double z) { this.lastFlyingZ = z; }
    public float getLastFlyingYaw() { return lastFlyingYaw; }
    public void setLastFlyingYaw(float yaw) { this.lastFlyingYaw = yaw; }
    public float getLastFlyingPitch() { return lastFlyingPitch; }

    /** Pitch comes after yaw, so it also closes the rotation sample of this packet. */
    public void setLastFlyingPitch(float pitch) {
        this.lastFlyingPitch = pitch;
        // This pairs with whatever yaw is stored, so setLastFlyingYaw must run first for the same
        // packet.
        this.lastRotation = new RotationSample(lastFlyingYaw, pitch, now());
    }

    public boolean getLastFlyingOnGround() { return lastFlyingOnGround; }

    /** Counts a flip when the ground flag changes; a ground packet stamps its time. */
    public void setLastFlyingOnGround(boolean onGround) {
        long now = now();
        if (onGround != lastFlyingOnGround) {
            // Flips are kept for 10 s, and old ones are pruned only when a new flip arrives.
            groundFlips.addLast(now);
            pruneOlder(groundFlips, now - 10_000L);
        }
        // Every ground packet is stamped, whether or not the ground flag flipped.
        if (onGround) lastJesusGroundPacketTime = now;
        this.lastFlyingOnGround = onGround;
    }

    public void setLastFlyingHasPosition(boolean hasPosition) { this.lastFlyingHasPosition = hasPosition; }
    public void setLastFlyingHasRotation(boolean hasRotation) { this.lastFlyingHasRotation = hasRotation; }
    /** The client's own ground claim from its last flying packet. */
    public boolean isClientOnGround() { return lastFlyingOnGround; }

    /** Position of the last flying packet that carried one, in the player's world. */
    public Location getLastRawMovementPacketLocation() {
        if (!flyingPositionKnown || player == null || player.getWorld() == null) return null;
        return new Location(player.getWorld(), lastFlyingX, lastFlyingY, lastFlyingZ, lastFlyingYaw, lastFlyingPitch);
    }

    public long getLastJesusGroundPacketTime() { return lastJesusGroundPacketTime; }

    /** Ground-flag flips in a row, each within 500 ms of the next and the last within 500 ms of now. */
    public int getRecentJesusGroundFlipStreak(long now) {
        int streak = 0;
        long newer = now;
        Iterator<Long> it = groundFlips.descendingIterator();
        while (it.hasNext()) {
            long flip = it.next();
            // Flips later than the given time are skipped. For example, flips at 9,200, 9,600 and
            // 9,900 give 3 at time 10,000 and 0 at time 10,600.
            if (flip > now) continue;
            if (newer - flip > FLIP_GAP_MS) break;
            streak++;
            newer = flip;
        }
        return streak;
    }

    public RotationSample getLastRotation() { return lastRotation; }
    public int getIdenticalFlyingStreak() { return identicalFlyingStreak; }
    public void incrementIdenticalFlyingStreak() { identicalFlyingStreak++; }
    public void resetIdenticalFlyingStreak() { identicalFlyingStreak = 0; }

    // ── Movement packets and declared input ──────────────────────────────────
    private static final int PACKET_TIMESTAMPS_MAX = 50;
    private final Deque<Long> packetTimestamps = new ConcurrentLinkedDeque<>();
    private volatile long movePackets;
    private volatile boolean lastDeclaredSneak;
    private volatile boolean lastDeclaredSprint;
    private volatile float packetTimerAccumulator;
    private volatile long timerWindowStart;

    /** A movement packet arrived: keeps its time (last 50) and samples the player for this tick. */
    public void addPacketTimestamp(long timestamp) {
        packetTimestamps.addLast(timestamp);
        while (packetTimestamps.size() > PACKET_TIMESTAMPS_MAX) packetTimestamps.pollFirst();
        movePackets++;
        // Sampling here ties the tick's movement sample to the arrival of a movement packet.
        observe();
    }

    public Queue<Long> getPacketTimestamps() { return packetTimestamps; }
    /** Movement packets received since the data was created. */
    public long getMovePackets() { return movePackets; }

    /** Keys from the client's input packet; only sneak and sprint are kept, as only they are read. */
    public void applyDeclaredInput(boolean forward, boolean backward, boolean left, boolean right,
                                   boolean sneak, boolean sprint) {
        this.lastDeclaredSneak = sneak;
        this.lastDeclaredSprint = sprint;
    }

    public boolean isLastDeclaredSneak() { return lastDeclaredSneak; }
    public boolean isLastDeclaredSprint() { return lastDeclaredSprint; }
    public void setPacketTimerAccumulator(float value) { this.packetTimerAccumulator = value; }

    /** Starts a new timer window now, with an empty accumulator. */
    public void resetTimerPacketWindow() {
        packetTimerAccumulator = 0f;
        timerWindowStart = now();
    }

    // ── Clicks ───────────────────────────────────────────────────────────────
    private static final int CLICK_SAMPLES_MAX = 20;
    private final Deque<Long> attackTimes = new ConcurrentLinkedDeque<>();
    /** Milliseconds between the last attack clicks (under one second apart), oldest first. */
    public final Deque<Long> clickSamples = new ConcurrentLinkedDeque<>();

    /**
     * Records an attack packet at {@code now} and returns how many attacks arrived within the last
     * {@code windowMs}, this one included.
     */
    public int recordAttackPacket(long now, long windowMs) {
        Long previous = attackTimes.peekLast();
        // Only gaps of 0 to 999 ms become click samples, so a pause or an out-of-order time adds
        // none.
        if (previous != null && now - previous >= 0 && now - previous < 1000L) {
            clickSamples.addLast(now - previous);
            while (clickSamples.size() > CLICK_SAMPLES_MAX) clickSamples.pollFirst();
        }
        attackTimes.addLast(now);
        // Times are kept for at least a second even when the window is shorter, so getCPS always
        // has a full second to count.
        pruneOlder(attackTimes, now - Math.max(1000L, windowMs));
        lastAttackTime = now;
        lastUseEntityTime = now;
        int count = 0;
        for (long t : attackTimes) if (now - t < windowMs) count++;
        return count;
    }

    /** Attacks in the last second. */
    public int getCPS() {
        long now = now();
        int count = 0;
        for (long t : attackTimes) if (now - t < 1000L && t <= now) count++;
        return count;
    }

    /** Standard deviation (ms) of the click intervals; 0 with fewer than two. */
    public double getClickVariance() {
        // Copying gives a snapshot, so the size test and the iteration see the same samples.
        List<Long> samples = new ArrayList<>(clickSamples);
        return samples.size() < 2 ? 0.0 : stdDev(samples);
    }

    // ── Ping and connection ──────────────────────────────────────────────────
    private static final int PING_SAMPLES_MAX = 20;
    private static final long PING_SAMPLE_MS = 500L;
    private final Deque<Integer> pingSamples = new ConcurrentLinkedDeque<>();
    private volatile long lastPingSample;

    /** The player's current ping (ms); samples it for the statistics at most every 500 ms. */
    public int getPing() {
        if (player == null) return 0;
        int ping;
        try {
            // Any throwable from the server, a missing method included, falls back to the last
            // sample without recording a new one.
            ping = Math.max(0, player.getPing());
        } catch (Throwable notAvailable) {
            Integer last = pingSamples.peekLast();
            return last == null ? 0 : last;
        }
        long now = now();
        // Twenty samples at least 500 ms apart hold about 10 s of ping history.
        if (now - lastPingSample >= PING_SAMPLE_MS) {
            lastPingSample = now;
            pingSamples.addLast(ping);
            while (pingSamples.size() > PING_SAMPLES_MAX) pingSamples.pollFirst();
        }
        return ping;
    }

    /** Jitter: standard deviation (ms) of the recent ping samples. */
    public double getPingVariance() {
        // This samples the ping first, so the jitter includes the current reading.
        getPing();
        List<Integer> samples = new ArrayList<>(pingSamples);
        return samples.size() < 2 ? 0.0 : stdDev(samples);
    }

    public boolean isConnectionUnstable() { return getPingVariance() > 50.0; }

    /** The server below 18 TPS, or the latest ping sample 150 ms above the average of the others. */
    public boolean isLagSpiking() {
        try {
            Main plugin = Main.getInstance();
            if (plugin != null && plugin.getTpsMonitor() != null && plugin.getTpsMonitor().getCurrentTPS() < 18.0) return true;
        } catch (Throwable ignored) {
            // No TPS reading: only the ping spike counts.
        }
        getPing();
        List<Integer> samples = new ArrayList<>(pingSamples);
        if (samples.size() < 3) return false;
        // At least three samples are needed, so the latest reading is compared with the average of
        // two or more earlier ones.
        int latest = samples.remove(samples.size() - 1);
        // For example, samples of 40, 45, 50 and 220 ms give a mean of 45 for the others, and 220
        // - 45 = 175 is above 150, so this is a spike.
        double mean = samples.stream().mapToInt(Integer::intValue).average().orElse(latest);
        return latest - mean > 150.0;
    }

    // ── Signals, trust and risk ──────────────────────────────────────────────
    private static final long SIGNAL_KEEP_MS = 60_000L;
    private static final double MAX_RISK = 10.0;
    private final Map<String, Deque<Long>> signals = new ConcurrentHashMap<>();
    private volatile double trustScore = 1.0;
    private volatile double behavioralRisk;
    private volatile double combatCorrelation;
    private volatile long combatCorrelationTime;
    private volatile long lastAdaptiveUpdate;
    private volatile double movementEWMA;
    private volatile int consecutiveDeviations;

    /** Records a named signal at {@code now}; its weight adds to the behavioural risk. */
    public void registerSignal(String key, double weight, long now) {
        if (key == null) return;
        Deque<Long> times = signals.computeIfAbsent(key, k -> new ConcurrentLinkedDeque<>());
        times.addLast(now);
        pruneOlder(times, now - SIGNAL_KEEP_MS);
        // The signal's time is recorded even when its weight is zero, negative or not finite. Only
        // positive finite weights raise the risk, which is capped at 10.
        if (weight > 0 && Double.isFinite(weight)) behavioralRisk = Math.min(MAX_RISK, behavioralRisk + weight);
    }

    /** Signals of that key in the window before {@code now} (kept for one minute). */
    public int countRecentSignals(String key, long now, long windowMs) {
        Deque<Long> times = key == null ? null : signals.get(key);
        if (times == null) return 0;
        int count = 0;
        // The window includes its end points, and signals older than one minute are already
        // pruned. A window longer than 60 s therefore counts no more than a 60 s window.
        for (long t : times) if (t <= now && now - t <= windowMs) count++;
        return count;
    }

    public void decayBehavioralRisk(double amount) { behavioralRisk = Math.max(0.0, behavioralRisk - amount); }
    /** Trust from 0 to 1; it starts at 1. */
    public double getTrustScore() { return trustScore; }
    public void decrementTrust(double amount) { trustScore = Math.max(0.0, trustScore - amount); }

    /** Trust recovers 0.1 per minute, once a minute has passed without a violation. */
    public void updateAdaptiveProfile() {
        long now = now();
        // The first call only arms the clock. Time is stamped even when trust does not recover, so
        // time spent inside the violation minute is never credited later.
        long since = lastAdaptiveUpdate == 0L ? 0L : now - lastAdaptiveUpdate;
        lastAdaptiveUpdate = now;
        if (since > 0 && (lastViolationTime == 0L || now - lastViolationTime > 60_000L)) {
            // Dividing by 600,000 gives 0.1 per minute. For example, five minutes between calls
            // adds 0.5, with trust capped at 1.
            trustScore = Math.min(1.0, trustScore + since / 600_000.0);
        }
    }

    /** Combat evidence that corroborates other checks; it halves every 30 s. */
    public void addCombatCorrelation(double amount) {
        long now = now();
        // The stored value is decayed up to now before the amount is added, and the time is then
        // moved to now. Without this, old evidence would be counted at full weight again.
        combatCorrelation = Math.min(1.0, decayedCorrelation(now) + Math.max(0.0, amount));
        combatCorrelationTime = now;
    }

    private double decayedCorrelation(long now) {
        // The value halves every 30 s of age. For example, 0.8 stored 60 s ago reads as 0.2.
        // Negative ages count as 0, so a clock step back never increases it.
        return combatCorrelation * Math.pow(0.5, Math.max(0L, now - combatCorrelationTime) / 30_000.0);
    }

    /** Decayed combat correlation plus 0.15 for each other check that flagged in the last 10 s; at most 1. */
    public double getCrossCheckCorrelationBonus() {
        long now = now();
        long distinct = checkFlags.values().stream().filter(t -> now - t <= CROSS_CHECK_MS).count();
        // Subtracting one leaves out the flagging check itself. For example, three checks flagged
        // in 10 s with no combat correlation give 0.30.
        return Math.min(1.0, decayedCorrelation(now) + 0.15 * Math.max(0L, distinct - 1));
    }

    /** Exponentially weighted average (weight 0.2) of the movement jitter samples. */
    public void recordMoveJitter(double jitter) {
        if (!Double.isFinite(jitter) || jitter < 0) return;
        // Zero means unseeded, so the first sample is taken whole. For example, 1.0 and then 2.0
        // gives 0.8 × 1.0 + 0.2 × 2.0 = 1.2.
        movementEWMA = movementEWMA == 0.0 ? jitter : movementEWMA * 0.8 + jitter * 0.2;
    }

    public double getMovementEWMA() { return movementEWMA; }
    public void resetMovementEWMA() { movementEWMA = 0.0; }
    public void resetConsecutiveDeviations() { consecutiveDeviations = 0; }

    // ── Exemption windows, teleports and velocity ────────────────────────────
    private volatile int teleportExemptUntil = NEVER_TICK;
    private volatile int velocityExemptUntil = NEVER_TICK;
    private volatile int velocityTick = NEVER_TICK;
    private volatile int explosionVelocityTick = NEVER_TICK;
    private volatile long lastTeleportTime;
    private volatile long lastVelocityTime;

    /** Exempts from teleport-sensitive checks for the next {@code ticks} ticks; 0 ends it now. */
    public void setTeleportExemption(int ticks) {
        // Zero ticks makes the end equal to the current tick, so isTeleportExempt is false at
        // once. Only a positive length stamps the teleport time.
        teleportExemptUntil = tick() + Math.max(0, ticks);
        if (ticks > 0) lastTeleportTime = now();
    }

    public boolean isTeleportExempt() { return tick() < teleportExemptUntil; }
    public int getTeleportExemptionTicks() { return Math.max(0, teleportExemptUntil - tick()); }
    /** Milliseconds since the last teleport; Long.MAX_VALUE if none. */
    public long getTimeSinceTeleport() { return lastTeleportTime == 0L ? Long.MAX_VALUE : now() - lastTeleportTime; }
    /** Exempts from velocity-sensitive checks for the next {@code ticks} ticks. */
    public void setVelocityExemption(int ticks) { velocityExemptUntil = tick() + Math.max(0, ticks); }
    public boolean isVelocityExempt() { return tick() < velocityExemptUntil; }

    /** The server pushed the player (explosion, piston); the push's time and tick are kept. */
    public void addVelocity(Vector velocity) {
        if (velocity == null) return;
        velocityTick = tick();
        lastVelocityTime = now();
        velocityImpulse().push(velocity);
    }

    public void setVelocityReceivedTick(int tick) {
        velocityTick = tick;
        lastVelocityTime = now();
    }

    public int getTicksSinceVelocity() { return tick() - velocityTick; }
    public boolean hasRealVelocityWithin(long ms) { return lastVelocityTime > 0L && now() - lastVelocityTime <= ms; }
    /** The velocity just given came from an explosion (TNT, wind charge). */
    public void markExplosionVelocity() {
        explosionVelocityTick = tick();
        velocityImpulse().markExplosion();
    }
    public int getLastWindChargeTick() { return explosionVelocityTick; }
    /** Velocity-exempt because of an explosion push. */
    public boolean isWindChargeExempt() { return isVelocityExempt() && explosionVelocityTick >= velocityTick; }

    /** Flying, creative or spectator, riding, or holding a movement bypass. */
    public boolean isMovementExempt() {
        Player p = player;
        if (p == null) return false;
        return p.isFlying() || GameModes.isCreativeOrSpectator(p) || GameModes.inVehicle(p)
                || ExemptionChecker.isPlayerExempt(p, ExemptionChecker.ExemptionType.MOVEMENT);
    }

    // ── Setback, rollback and spectate ───────────────────────────────────────
    private static final int SETTLE_TICKS = 5;
    private static final int SETBACK_TIMEOUT_TICKS = 40;
    private volatile boolean constantTpbackActive;
    private volatile long lastConstantTpback;
    private volatile Location rollbackLocation;
    private volatile Location persistentRollbackLocation;
    private volatile boolean blockPredictedOffsets;
    private volatile boolean setbackPending;
    private volatile int setbackTick = NEVER_TICK;
    private volatile double[] setbackTarget;
    private volatile int settleUntilTick = NEVER_TICK;
    private volatile Player spectatingTarget;
    private volatile Location preSpectateLocation;
    private volatile GameMode preSpectateMode;

    public boolean isConstantTpbackActive() { return constantTpbackActive; }
    public void setConstantTpbackActive(boolean active) { this.constantTpbackActive = active; }
    public void updateLastConstantTpback() { lastConstantTpback = now(); }
    /** Held at the setback anchor: constant teleport-back is active and sent the player back within 1 s. */
    public boolean isAnchorFrozen() { return constantTpbackActive && now() - lastConstantTpback < 1000L; }

    /** While constant teleport-back runs, the first rollback target is pinned as the persistent one. */
    public void setRollbackLocation(Location location) {
        rollbackLocation = location == null ? null : location.clone();
        // Later rollback targets do not replace the pinned one until clearPersistentRollback runs.
        // Both are stored as copies, so changes made by the caller do not move them.
        if (location != null && constantTpbackActive && persistentRollbackLocation == null) {
            persistentRollbackLocation = location.clone();
        }
    }

    public Location getPersistentRollbackLocation() { return persistentRollbackLocation; }
    public void clearPersistentRollback() { persistentRollbackLocation = null; }
    public void setBlockPredictedOffsets(boolean block) { this.blockPredictedOffsets = block; }

    /** The next teleport is a setback of ours: pending until the player arrives, or 40 ticks. */
    public void markInternalSetbackTeleport() {
        setbackPending = true;
        setbackTick = tick();
        lastTeleportTime = now();
    }

    /** Moves the predicted position to the setback destination, with no momentum. */
    public void syncPredictedSetback(double x, double y, double z, float yaw, float pitch) {
        setbackTarget = new double[] {x, y, z};
        // Velocity is zeroed so the first tick after the setback predicts no momentum carried over
        // from before it.
        predicted.captureClient(x, y, z, yaw, pitch, lastFlyingOnGround);
        predicted.velX = 0.0;
        predicted.velY = 0.0;
        predicted.velZ = 0.0;
    }

    public boolean hasSetbackPending() {
        if (!setbackPending) return false;
        double[] target = setbackTarget;
        Location at = player != null ? player.getLocation() : null;
        boolean arrived = target != null && at != null
                && Math.abs(at.getX() - target[0]) < 0.5 && Math.abs(at.getY() - target[1]) < 0.5
                && Math.abs(at.getZ() - target[2]) < 0.5;
        // This getter also clears the flag. Arrival means within 0.5 blocks on every axis. The
        // timeout is 40 ticks, about 2 s of wall clock.
        if (arrived || tick() - setbackTick > SETBACK_TIMEOUT_TICKS) setbackPending = false;
        return setbackPending;
    }

    /** Opens a settle window of a few ticks for the setback about to be sent. */
    public void applyInternalSetbackSettle() { settleUntilTick = tick() + SETTLE_TICKS; }
    public boolean isTeleportSettling() { return tick() < settleUntilTick; }
    public Player getSpectatingTarget() { return spectatingTarget; }
    public void setSpectatingTarget(Player target) { this.spectatingTarget = target; }
    public Location getPreSpectateLocation() { return preSpectateLocation; }
    public void setPreSpectateLocation(Location location) { this.preSpectateLocation = location; }
    public GameMode getPreSpectateMode() { return preSpectateMode; }
    public void setPreSpectateMode(GameMode mode) { this.preSpectateMode = mode; }

    // ── NoClip ───────────────────────────────────────────────────────────────
    private volatile Location noClipTrapOrigin;
    private volatile boolean noClipLastToOverlap;
    private volatile int phaseCounter;

    public Location getNoClipTrapOrigin() { return noClipTrapOrigin; }
    public void setNoClipTrapOrigin(Location origin) { this.noClipTrapOrigin = origin; }
    public boolean isNoClipLastToOverlap() { return noClipLastToOverlap; }
    public void setNoClipLastToOverlap(boolean overlap) { this.noClipLastToOverlap = overlap; }
    public int getPhaseCounter() { return phaseCounter; }
    public void incrementPhaseCounter() { phaseCounter++; }
    public void decrementPhaseCounter() { phaseCounter = Math.max(0, phaseCounter - 1); }

    // ── Vehicle simulation ───────────────────────────────────────────────────
    private volatile double simVelX;
    private volatile double simVelY;
    private volatile double simVelZ;
    private volatile boolean simValid;
    private volatile int simTicks;
    private volatile long lastSimUpdate;

    public double getSimVelX() { return simVelX; }
    public double getSimVelY() { return simVelY; }
    public double getSimVelZ() { return simVelZ; }

    public void setSimVelocity(double x, double y, double z) {
        simVelX = x;
        simVelY = y;
        simVelZ = z;
    }

    public boolean isSimValid() { return simValid; }
    public void setSimValid(boolean valid) { this.simValid = valid; }

    /** The simulation was (re)seeded at this time, which makes it valid. */
    public void setLastSimUpdate(long time) {
        lastSimUpdate = time;
        simValid = true;
    }

    public int getSimTicks() { return simTicks; }
    public void incrementSimTicks() { simTicks++; }

    // ── Prediction engine state ──────────────────────────────────────────────
    private static final long BUDGET_TIMEOUT_WINDOW_MS = 10_000L;
    private static final int BUDGET_TIMEOUT_LIMIT = 5;
    private final HistorySnapshot predicted = new HistorySnapshot();
    private final HistorySnapshot lastClient = new HistorySnapshot();
    private final RewindHistory rewindHistory = new RewindHistory();
    private final Deque<Long> budgetTimeouts = new ConcurrentLinkedDeque<>();
    private final Actor actor = new Actor();
    private final ContainerClickTracker containerClickTracker = new ContainerClickTracker();
    private volatile Uncertainty uncertainty = new Uncertainty();
    private volatile int uncertaintyTick = NEVER_TICK;
    private volatile long lastTickContextTime;
    private volatile ReachEvaluator.ReachVerdict lastReachVerdict;
    private volatile CheckSet checks;
    private volatile PlayerWorldView worldCache;
    private volatile FrameHistory clientDeltaHistory;
    private volatile KnockbackTracker velocityImpulse;
    private volatile PacketCorrelationTimeline packetCorrelationTimeline;

    /** Where the simulation predicts the player. */
    public HistorySnapshot predicted() { return predicted; }
    /** Where the client last said it was. */
    public HistorySnapshot lastClient() { return lastClient; }
    public RewindHistory rewindHistory() { return rewindHistory; }

    /** The uncertainty of the current tick; a new tick starts from none. */
    public synchronized Uncertainty uncertainty() {
        // Synchronized so that two threads entering a new tick share one Uncertainty and do not
        // each replace it.
        int tick = tick();
        if (tick != uncertaintyTick) {
            uncertainty = new Uncertainty();
            uncertaintyTick = tick;
        }
        return uncertainty;
    }

    /** Search budget of the configured branch limit, halved after 5 timeouts within 10 s. */
    public MovementBudget simulationBudget() {
        // Pruning happens here, so timeouts older than 10 s stop halving the budget the next time
        // it is asked for.
        pruneOlder(budgetTimeouts, now() - BUDGET_TIMEOUT_WINDOW_MS);
        int limit = cachedBranchLimit;
        // For example, a limit of 48 drops to 24 and a limit of 12 drops to 8. The halving also
        // raises any configured limit below 8 up to 8.
        if (budgetTimeouts.size() >= BUDGET_TIMEOUT_LIMIT) limit = Math.max(8, limit / 2);
        return MovementBudget.of(limit);
    }

    public void incrementBudgetTimeout() { budgetTimeouts.addLast(now()); }

    /** Forgets the simulation: predictions, velocity, validity, ticks, uncertainty and budget timeouts. */
    public void resetSimulationState() {
        predicted.resetFrom(new HistorySnapshot());
        lastClient.resetFrom(new HistorySnapshot());
        setSimVelocity(0.0, 0.0, 0.0);
        simValid = false;
        simTicks = 0;
        lastSimUpdate = 0L;
        budgetTimeouts.clear();
        consecutiveDeviations = 0;
        setbackPending = false;
        // Resetting the stamp makes the next uncertainty() call build a fresh Uncertainty, even
        // within the same tick.
        uncertaintyTick = NEVER_TICK;
    }

    /** Starts the movement context again from the live position, as after a stall. */
    public void reinitializeMovementContext() {
        predicted.resetFrom(new HistorySnapshot());
        lastClient.resetFrom(new HistorySnapshot());
        consecutiveDeviations = 0;
        uncertaintyTick = NEVER_TICK;
        // Stamping the context time makes hasRecentTickContext true straight after the reset.
        lastTickContextTime = now();
    }

    /** After idling: the next sample starts a new motion instead of spanning the idle gap. */
    public synchronized void resumeFromIdleActivity() {
        // The next observe has no previous location to diff against, so it records no motion. It
        // starts fresh from the next position. This method shares observe's lock, so it cannot
        // clear the location in the middle of a sample.
        lastObserved = null;
        lastTickContextTime = now();
    }

    public long millisSinceLastTickContext() {
        return lastTickContextTime == 0L ? Long.MAX_VALUE : now() - lastTickContextTime;
    }

    public boolean hasRecentTickContext(long ms) { return millisSinceLastTickContext() <= ms; }
    public ReachEvaluator.ReachVerdict lastReachVerdict() { return lastReachVerdict; }
    public void setLastReachVerdict(ReachEvaluator.ReachVerdict verdict) { this.lastReachVerdict = verdict; }
    /** The packet hitbox check judged the attack: the stored verdict is used up. */
    public void markPacketHitboxJudged() { lastReachVerdict = null; }

    /** This player's checks, created with their defaults on first use. */
    public synchronized CheckSet checks() {
        if (checks == null) {
            // Defaults are registered before the set is published, so no caller ever sees a set
            // that is only partly registered.
            CheckSet set = new CheckSet(this);
            set.registerDefaults();
            checks = set;
        }
        return checks;
    }

    /** The player's view of the world, created on first use. */
    public PlayerWorldView getWorldCache() {
        // The first check runs without a lock and the synchronized update follows. The result
        // stays null while the player or world is unknown.
        if (worldCache == null) updateWorldCache();
        return worldCache;
    }

    /** Follows the player into the world they are in now. */
    public synchronized void updateWorldCache() {
        World world = player != null ? player.getWorld() : null;
        if (world == null) return;
        UUID worldId = world.getUID();
        if (worldCache == null) {
            worldCache = new PlayerWorldView(player.getUniqueId(), worldId);
        } else if (!worldId.equals(worldCache.getWorldUid())) {
            worldCache.setWorldUid(worldId);
        }
    }

    public synchronized FrameHistory clientDeltaHistory() {
        if (clientDeltaHistory == null) clientDeltaHistory = new FrameHistory();
        return clientDeltaHistory;
    }

    public synchronized KnockbackTracker velocityImpulse() {
        if (velocityImpulse == null) velocityImpulse = new KnockbackTracker();
        return velocityImpulse;
    }

    public synchronized PacketCorrelationTimeline getPacketCorrelationTimeline() {
        if (packetCorrelationTimeline == null) packetCorrelationTimeline = new PacketCorrelationTimeline();
        return packetCorrelationTimeline;
    }

    /** The transaction clock of this player, from the ping manager; null without PacketEvents. */
    public PingManager.TransactionClock clock() {
        Main plugin = Main.getInstance();
        if (plugin == null || player == null || plugin.getTransactionPingManager() == null) return null;
        return plugin.getTransactionPingManager().clockOf(player.getUniqueId());
    }

    public Actor actor() { return actor; }
    public ContainerClickTracker getContainerClickTracker() { return containerClickTracker; }

    // ── Sampled movement state ───────────────────────────────────────────────
    private static final int POSITION_HISTORY_MAX = 64;
    private static final int PITCH_HISTORY_MAX = 20;
    private static final double FIREWORK_ACCEL = 0.5;
    private final Deque<PositionSample> positionHistory = new ConcurrentLinkedDeque<>();
    private final List<Float> pitchHistory = Collections.synchronizedList(new ArrayList<>());
    private int observedTick = NEVER_TICK;
    private volatile int firstObservedTick = NEVER_TICK;
    private Location lastObserved;
    private volatile boolean serverOnGround;
    private volatile boolean actuallyOnGround;
    private volatile int lastGroundTick = NEVER_TICK;
    private volatile int lastAirTick = NEVER_TICK;
    private volatile int jumpStartTick = NEVER_TICK;
    private volatile int lastLiquidTick = NEVER_TICK;
    private volatile int lastSlimeBounceTick = NEVER_TICK;
    private volatile int blockingSinceTick = NEVER_TICK;
    private volatile double serverFallDistance;
    private volatile double lastHorizontalDistance;
    private volatile Vector lastMotion;
    private volatile boolean lastKnownSwimming;
    private volatile boolean gliding;
    private volatile boolean onSlabOrStair;
    private volatile long lastGlideTime;
    private volatile long elytraLandingTime;
    private volatile long lastRiptideTime;
    private volatile long lastFireworkBoost;
    private volatile MoveFrame lastMoveFrame;
    private volatile MoveInput lastTickInput;

    /**
     * Samples the player once per tick: block-verified ground, air/ground/jump ticks, motion since
     * the last sample (as a move frame and tick input), fall distance, liquids, gliding, riptide,
     * levitation, blocking and the position and pitch histories.
     */
    private synchronized void observe() {
        // The tick is claimed before the player is read. A location that throws therefore does not
        // get retried within the same tick.
        int tick = tick();
        if (tick == observedTick || player == null) return;
        observedTick = tick;
        Location loc;
        try {
            loc = player.getLocation();
        } catch (Throwable unavailable) {
            return;
        }
        if (loc == null || loc.getWorld() == null) return;
        long now = now();
        if (firstObservedTick == NEVER_TICK) firstObservedTick = tick;
        // Ground is computed before actuallyOnGround is overwritten. The jump test below compares
        // the previous sample's ground with this one.
        boolean ground = solidBelow(loc);
        Location prev = lastObserved;
        // With no previous sample, or after a world change, the motion, frame and input are left
        // as they were. This stops a frame from spanning a teleport between worlds.
        if (prev != null && WorldComparison.sameWorld(prev, loc)) {
            Vector motion = loc.toVector().subtract(prev.toVector());
            double horizontal = Math.hypot(motion.getX(), motion.getZ());
            if (player.isGliding() && horizontal - lastHorizontalDistance > FIREWORK_ACCEL) lastFireworkBoost = now;
            if (motion.getY() > 0 && actuallyOnGround && !ground) jumpStartTick = tick;
            Material below = blockBelow(prev);
            if (motion.getY() > 0 && below != null && below.name().equals("SLIME_BLOCK")) lastSlimeBounceTick = tick;
            // Fall distance builds up only while off ground and only from downward motion. The
            // ground branch below resets it to zero.
            if (!ground) serverFallDistance += Math.max(0.0, -motion.getY());
            lastMotion = motion;
            lastHorizontalDistance = horizontal;
            lastMoveFrame = new MoveFrame(prev, loc, motion, horizontal, ground, isMobile(), movementEWMA, isLagSpiking(), null);
            lastTickInput = MoveInput.fromLocations(prev, loc, this, now);
            lastTickContextTime = now;
        }
        lastObserved = loc.clone();
        actuallyOnGround = ground;
        serverOnGround = player.isOnGround();
        if (ground) {
            lastGroundTick = tick;
            jumpStartTick = NEVER_TICK;
            serverFallDistance = 0.0;
        } else {
            lastAirTick = tick;
        }
        Material feet = loc.getBlock().getType();
        if (player.isInWater() || feet == Material.LAVA) lastLiquidTick = tick;
        // The feet block or the block under it counts, so a player standing on top of a slab is
        // included.
        onSlabOrStair = isSlabOrStair(feet) || isSlabOrStair(blockBelow(loc));
        lastKnownSwimming = player.isSwimming();
        boolean glidingNow = player.isGliding();
        if (glidingNow) lastGlideTime = now;
        else if (gliding) elytraLandingTime = now;
        gliding = glidingNow;
        if (player.isRiptiding()) lastRiptideTime = now;
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) lastLevitationEffectTime = now;
        // Keeps the tick that continuous blocking began. Releasing the block resets it, so the
        // next block counts from that later tick.
        blockingSinceTick = player.isBlocking() ? (blockingSinceTick == NEVER_TICK ? tick : blockingSinceTick) : NEVER_TICK;
        // The stored location is the cloned sample, not the live location.
        positionHistory.addLast(new PositionSample(tick, lastObserved, player.isSneaking(), getPing()));
        while (positionHistory.size() > POSITION_HISTORY_MAX) positionHistory.pollFirst();
        synchronized (pitchHistory) {
            pitchHistory.add(loc.getPitch());
            if (pitchHistory.size() > PITCH_HISTORY_MAX) pitchHistory.remove(0);
        }
    }

    /** A solid block under any corner of the feet, just below them. */
    private static boolean solidBelow(Location loc) {
        World world = loc.getWorld();
        int y = (int) Math.floor(loc.getY() - 0.01);
        // The four corners are 0.3 blocks out on each axis, since the loop runs -0.3 and then 0.3.
        // The y value is taken 0.01 below the feet, so feet at exactly y 64.0 test the blocks at y
        // 63.
        for (double dx = -0.3; dx <= 0.3; dx += 0.6) {
            for (double dz = -0.3; dz <= 0.3; dz += 0.6) {
                Material type = world.getBlockAt((int) Math.floor(loc.getX() + dx), y, (int) Math.floor(loc.getZ() + dz)).getType();
                if (type != null && type.isSolid()) return true;
            }
        }
        return false;
    }

    private static Material blockBelow(Location loc) {
        return loc.getWorld().getBlockAt(loc.getBlockX(), (int) Math.floor(loc.getY() - 0.01), loc.getBlockZ()).getType();
    }

    private static boolean isSlabOrStair(Material type) {
        return type != null && (type.name().endsWith("_SLAB") || type.name().endsWith("_STAIRS"));
    }

    /** Current tick. */
    public int getTickCount() { return tick(); }

    /** Ticks off block-verified ground since the first sample; 0 on the ground or before any sample. */
    public int getAirTicks() {
        observe();
        // Counts from the first sample rather than NEVER_TICK, so a player never seen on ground
        // does not report millions of air ticks. For example, first seen at tick 100 and never
        // grounded gives 20 at tick 120.
        return actuallyOnGround || firstObservedTick == NEVER_TICK ? 0 : tick() - Math.max(lastGroundTick, firstObservedTick);
    }

    /** Ticks on block-verified ground; 0 in the air. */
    public int getGroundTicks() {
        observe();
        return actuallyOnGround ? tick() - Math.max(lastAirTick, firstObservedTick) : 0;
    }

    /** Ticks since the current jump began; 0 on the ground or when the player did not jump. */
    public int getJumpTicks() {
        observe();
        return jumpStartTick == NEVER_TICK || actuallyOnGround ? 0 : tick() - jumpStartTick;
    }

    /** The player's own ground state as the server holds it. */
    public boolean isServerOnGround() { observe(); return serverOnGround; }
    /** A solid block under the player's feet. */
    public boolean isActuallyOnGround() { observe(); return actuallyOnGround; }
    /** Blocks fallen since the player last stood on ground, from the sampled positions. */
    public double getServerFallDistance() { observe(); return serverFallDistance; }
    public void resetFallingTicks() { serverFallDistance = 0.0; }

    /**
     * A check found the player supported at this tick (its own air count aside): that counts as
     * ground contact, so the air phase, jump and fall restart from it.
     */
    public synchronized void noteAirPhase(int airTicks, boolean grounded, int tick) {
        if (!grounded) return;
        // Max keeps a later ground tick that observe already set from being moved back by an older
        // report.
        lastGroundTick = Math.max(lastGroundTick, tick);
        jumpStartTick = NEVER_TICK;
        serverFallDistance = 0.0;
    }

    public Vector getLastMotion() { observe(); return lastMotion; }
    public double getLastHorizontalDistance() { observe(); return lastHorizontalDistance; }
    public int getLastLiquidTick() { observe(); return lastLiquidTick; }
    public boolean isLastKnownSwimming() { observe(); return lastKnownSwimming; }
    public boolean isOnSlabOrStair() { observe(); return onSlabOrStair; }
    public long getLastGlideTime() { observe(); return lastGlideTime; }
    /** When the player last stopped gliding. */
    public long getElytraLandingTime() { observe(); return elytraLandingTime; }
    public long getLastRiptideTime() { observe(); return lastRiptideTime; }
    /** When the player last sped up sharply while gliding. */
    public long getLastFireworkBoost() { observe(); return lastFireworkBoost; }
    public int getLastSlimeBounceTick() { observe(); return lastSlimeBounceTick; }

    /** Ticks the player has been blocking; 0 when not blocking. */
    public int getBlockingTicks() {
        observe();
        return blockingSinceTick == NEVER_TICK ? 0 : tick() - blockingSinceTick;
    }

    public MoveFrame lastMoveFrame() { observe(); return lastMoveFrame; }
    public void setLastMoveFrame(MoveFrame frame) { observe(); lastMoveFrame = frame; }
    public MoveInput lastTickInput() { observe(); return lastTickInput; }
    /** One sample per tick, oldest first, at most 64. */
    public Deque<PositionSample> getPositionHistory() { observe(); return positionHistory; }
    public List<Float> getPitchHistory() { observe(); return pitchHistory; }

    // ── Helpers ──────────────────────────────────────────────────────────────
    private long now() { return clock.getAsLong(); }
    /**
     * Ticks come from the wall clock, not from server ticks, so they keep advancing while the
     * server lags. For example, 1,234 ms after creation is tick 24, because integer division drops
     * the remainder.
     */
    private int tick() { return (int) ((now() - createdAt) / TICK_MS); }

    /**
     * This stops at the first time that is not older than the cutoff. It relies on times being
     * appended in rising order.
     */
    private static void pruneOlder(Deque<Long> times, long cutoff) {
        Long head;
        while ((head = times.peekFirst()) != null && head < cutoff) times.pollFirst();
    }

    /**
     * This is the population deviation, dividing by n rather than n - 1. For example, 100 and 200
     * give a mean of 150 and a deviation of 50. Callers must pass at least one value.
     */
    private static double stdDev(List<? extends Number> values) {
        double mean = 0;
        for (Number v : values) mean += v.doubleValue();
        mean /= values.size();
        double sq = 0;
        for (Number v : values) sq += (v.doubleValue() - mean) * (v.doubleValue() - mean);
        return Math.sqrt(sq / values.size());
    }
}
