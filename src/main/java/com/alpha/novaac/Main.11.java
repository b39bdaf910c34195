package com.alpha.novaac;

import anticheat.AutoClickerCheck;
import anticheat.TotemCheck;
import anticheat.LagLimiter;
import anticheat.CheckConfigManager;
import anticheat.GuiMenus;
import anticheat.WarnEntry;
import anticheat.GrimBridge;
import anticheat.ReplayManager;
import anticheat.PlayerData;
import anticheat.InventoryClickCheck2;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.potion.PotionEffect;

/**
 * Plugin entry point and a single click listener that routes every menu by matching words in the
 * plain, upper-cased inventory title, then by slot number or clicked item type.
 */
public class Main extends JavaPlugin implements Listener, PluginMessageListener {
    private FileConfiguration bansConfig;

    // Snapshot of an offline player's state
    public static class OfflineProfile {
        public ItemStack[] inventory;
        public ItemStack[] armor;
        public ItemStack[] enderChest;
        public Collection<PotionEffect> effects;
        public long playtimeTicks;
        public double health;
        public int food;
        public GameMode gamemode;
        public World world;
    }
    public final Map<String, OfflineProfile> offlineProfiles = new HashMap<>();

    private final Map<UUID, String> banHammerReason = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> banHammerDuration = new ConcurrentHashMap<>();
    private final Map<UUID, String> banHammerType = new ConcurrentHashMap<>();
    private final Set<UUID> waitingForBanReason = new HashSet<>();
    private final Map<UUID, UUID> inspectingPlayer = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> inspectingIsEC = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerData> dataMap = new ConcurrentHashMap<>();
    private boolean rollbackEnabled = false; // setback enabled state
    private int violationResetTime = 3 * 60;
    private final Map<UUID, PlayerData> viewingWarnDetail = new ConcurrentHashMap<>();

    private InventoryClickCheck2 chestStealerCheck;
    private TotemCheck autoTotemCheck;
    private AutoClickerCheck autoClickerBlocker;
    private LagLimiter antiLagProcessor;
    private CheckConfigManager configManager;
    private GuiMenus guiManager;
    private GrimBridge grimBridge;
    private ReplayManager replayViewer;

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
                  // The target name is whatever follows this exact prefix; any other title shape
                  // leaves the whole title as the name.
                  String targetName = plainTitle.replace("NovaAC - Offline Inspect: ", "");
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

}
