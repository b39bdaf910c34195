package com.alpha.novaac;

import anticheat.CheckConfigManager;
import anticheat.GuiMenus;
import anticheat.WarnEntry;
import anticheat.BansMenu;
import anticheat.UpdateChecker;
import anticheat.PlayerData;
import anticheat.PlayerStates;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class Main extends JavaPlugin implements Listener, PluginMessageListener {
    
    public static String VERSION = "1.97.20";
    private FileConfiguration bansConfig;

    // Staff profile/ender chest inspector state
    private final Map<UUID, UUID> inspectingPlayer = new ConcurrentHashMap<>();
    private final java.util.Map<java.util.UUID, Boolean> inspectingIsEC = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<UUID, PlayerData> dataMap = new ConcurrentHashMap<>();
    private UpdateChecker updateChecker;

    private CheckConfigManager configManager;
    private GuiMenus guiManager;
    private BansMenu guiBuilder;

    /**
     * One parsed line of the file-based warn log. time holds epoch millis when known and 0
     * otherwise, in which case the timestamp text is shown instead.
     */
    private static final class FileWarnEntry {
        private final String timestamp;
        private final long time;
        private final String playerName;
        private final String check;
        private final int vl;
        private final String confidence;
        private final String info;
        private final String raw;

        private FileWarnEntry(String timestamp, long time, String playerName, String check, int vl, String confidence, String info, String raw) {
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
    
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, PunishmentEntry>> punishmentCache = new ConcurrentHashMap<>();
    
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
        ThresholdEntry entry = new ThresholdEntry(level, multiplier, now + 1000L, generation);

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

}
