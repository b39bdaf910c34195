package com.alpha.novaac;

import anticheat.AnalysisExecutor;
import anticheat.CheckConfigManager;
import anticheat.CheckReport;
import anticheat.ClientDetector;
import anticheat.CpsMonitor;
import anticheat.FoliaScheduler;
import anticheat.GuiMenus;
import anticheat.MovementRollbackManager;
import anticheat.NovaCommand;
import anticheat.PacketEventsBridge;
import anticheat.PacketEventsHandler;
import anticheat.PlayerData;
import anticheat.PotionCheck;
import anticheat.ReplayRecorder2;
import anticheat.SessionLifecycle;
import anticheat.TpsMonitor;
import anticheat.ViolationHistoryStore;
import anticheat.ViolationLogger;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class Main extends JavaPlugin implements Listener, PluginMessageListener {
    
    public static String VERSION = "1.97.20";
    
    private File violationsSnapshotFile;
    
    private static final SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final Map<UUID, PlayerData> dataMap = new ConcurrentHashMap<>();

    private MovementRollbackManager rollbackManager;
    private boolean rollbackEnabled = false;

    private boolean alertsForAllOps = true;
    private int violationResetTime = 180;
    private int activePreset = 2;
    private boolean packetEventsAvailable = false;
    private volatile boolean softReloadRecoveryScheduled = false;
    private Object activeHandler = null;
    private TpsMonitor tpsMonitor;
    private ClientDetector clientDetectionEngine;
    private NovaCommand commandManager;
    private CheckConfigManager configManager;
    private GuiMenus guiManager;
    private CpsMonitor cpsMonitor;
    private ViolationLogger loggingManager;
    private AnalysisExecutor asyncCheckProcessor;
    private ViolationHistoryStore violationHistoryStore;
    private ReplayRecorder2 replayRecorder;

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

        PluginCommand ssCmd1 = getCommand("startspectating");
        if (ssCmd1 != null) {
            ssCmd1.setExecutor((sender, command, label, args) -> {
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

}
