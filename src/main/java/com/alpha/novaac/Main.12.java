package com.alpha.novaac;

import anticheat.CheckConfigManager;
import anticheat.FoliaScheduler;
import anticheat.GuiMenus;
import anticheat.PlayerStates;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.DragType;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class Main extends JavaPlugin implements Listener, PluginMessageListener {
    private final Map<UUID, ItemStack[]> spectateStoredInventory = new ConcurrentHashMap<>();
    private final Map<UUID, ItemStack[]> spectateStoredArmor = new ConcurrentHashMap<>();
    private final Map<UUID, ItemStack> spectateStoredOffhand = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> spectateStoredHeldSlot = new ConcurrentHashMap<>();
    private final Map<UUID, String> banHammerReason = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> banHammerDuration = new ConcurrentHashMap<>();
    private final Map<UUID, String> banHammerType = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> inspectingPlayer = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> inspectingIsEC = new ConcurrentHashMap<>();
    private boolean rollbackEnabled = false;
    public boolean anticheatEnabled = true;
    private boolean packetEventsAvailable = false;
    private CheckConfigManager configManager;
    private GuiMenus guiManager;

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

    private final Set<UUID> frozenByStaff = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());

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
}
