package com.alpha.novaac;

import anticheat.InventoryClickCheck;
import anticheat.ClientDetector;
import anticheat.CombatCheck;
import anticheat.ConfidenceEstimator;
import anticheat.AltCorrelator;
import anticheat.BedrockDetection;
import anticheat.GuiMenus;
import anticheat.GrimBridge;
import anticheat.AdaptiveSamplingSystem;
import anticheat.CheatMetrics;
import anticheat.UpdateChecker;
import anticheat.TpsMonitor;
import anticheat.MovementProcessor;
import anticheat.BrandCache;
import anticheat.PlayerData;
import anticheat.SessionTracker;
import anticheat.StatisticalAnomalyCheck;
import anticheat.FoliaScheduler;

import net.md_5.bungee.api.ChatColor;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.potion.PotionEffect;

public class Main extends JavaPlugin implements Listener, PluginMessageListener {

    // Anticheat runtime state
    private volatile boolean tpsPauseActive = false;
    private volatile long lastTpsPauseNotification = 0L;

    
    /**
     * Maps the entity id to the entity and is filled on join. It is a concurrent map because
     * scheduled tasks may run on different threads.
     */
    public static final java.util.Map<Integer, Entity> entityIdCache =
        new java.util.concurrent.ConcurrentHashMap<>();

    // --- Servizi ---
    private MovementProcessor movementProcessor;

    private AdaptiveSamplingSystem adaptiveSamplingSystem;
    private StatisticalAnomalyCheck statisticalAnomalyCheck;
    // Flag rollback. Disabilitato di default.
    private boolean rollbackEnabled = false;
    public boolean anticheatEnabled = true;

    
    private CombatCheck combatProcessor;
    private TpsMonitor tpsMonitor;
    private ClientDetector clientDetectionEngine;
    private InventoryClickCheck inventoryCheck;
    private UpdateChecker updateChecker;
    private SessionTracker sessionTracker;
    private AltCorrelator altCorrelationService;
    private CheatMetrics statsManager;
    private GuiMenus guiManager;
    private GrimBridge grimBridge;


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
                org.bukkit.block.BlockState restore = replaced;
                FoliaScheduler.runAtLocation(this, loc, () -> {
                    try {
                        if (restore != null) {
                            restore.update(true, false);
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

}
