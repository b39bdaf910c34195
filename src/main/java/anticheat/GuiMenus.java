/*
 * Builds each staff menu as a fresh chest inventory from the current config and plugin state, then
 * opens it, so a menu shows values as they were at open time and must be reopened to show a
 * change. Every menu starts from menu(), which fills all slots with blank gray panes; buttons then
 * overwrite chosen slots. Check pages go through checksMenu or configuredChecksMenu, and checkItem
 * tags each check button with its category and id in the item's persistent data. Command-spy
 * toggles live in an in-memory set that loadSpyToggles fills and every toggle rewrites to disk.
 * Alert preferences are copied between staff_prefs.yml and the player's PlayerData by
 * loadStaffPrefs and saveStaffPrefs, and both need that PlayerData to exist.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Builds the staff menus whose clicks Main.onInventoryClick routes: each title carries the words
 * its handler branch tests and each button sits at the slot (and has the item type or data tag)
 * the branch reads. Also keeps the staff members' command-spy toggles and alert preferences in
 * the data folder.
 */
public final class GuiMenus {

    /**
     * Shared prefix of every title declared here: formatting codes, the plug-in name, then a white
     * reset before the menu's own words.
     */
    private static final String P = "§b§lNovaAC §f";
    /**
     * Titles of the menus reached from the main menu; the other menus take their titles from
     * Main's GUI_TITLE constants, and several pages append " 2/3" or " Pg n", so a title test has
     * to allow for those suffixes.
     */
    private static final String TITLE_MAIN = P + "Main Menu";
    private static final String TITLE_HUB = P + "AntiCheat Manager";
    private static final String TITLE_CHECKS = P + "AntiCheat Checks";
    private static final String TITLE_SETTINGS = P + "AntiCheat Settings";
    private static final String TITLE_STAFF = P + "Staff Manager";
    private static final String TITLE_SERVER = P + "Server Manager";
    private static final String TITLE_LINKS = P + "Links";
    private static final String TITLE_ALERTS = P + "Alert Management";
    private static final String TITLE_DISPLAY = P + "Alert Display Mode";
    private static final String TITLE_SOUNDS = P + "Alert Sounds";
    private static final String TITLE_AUTOCLICKER = P + "AutoClicker Blocker";
    private static final String TITLE_STAFF_COMMANDS = P + "Staff Commands";
    private static final String TITLE_LIMITER = P + "Click Damage Limiter";
    private static final String TITLE_BEDROCK = P + "Bedrock Checks";
    private static final String TITLE_EXPLOIT = P + "Exploit Checks";
    private static final String TITLE_MISC = P + "Misc Checks";
    private static final String TITLE_COMMAND_LOGS = P + "Command Logs";
    /**
     * Alert sound names, stored and compared as plain strings: openAlertSoundsGUI marks one
     * selected only when it equals PlayerData's alert sound exactly.
     */
    private static final String[] SOUNDS = {"BLOCK_NOTE_BLOCK_PLING", "BLOCK_BELL_USE", "BLOCK_ANVIL_LAND",
            "ENTITY_EXPERIENCE_ORB_PICKUP", "ENTITY_WITHER_SPAWN"};
    /**
     * Icons matched to SOUNDS by index; the sound loop indexes both arrays with the same i up to
     * SOUNDS.length, so this array must be at least as long or the loop throws.
     */
    private static final Material[] SOUND_ICONS = {Material.GOLD_NUGGET, Material.CLOCK, Material.ANVIL,
            Material.EMERALD, Material.ZOMBIE_HEAD};

    // {category, id, name, icon}; the category is the one the checks read the id under (the item's tag).
    private static final Object[][] COMBAT_1 = {
            {"combat", "killaura", "KillAura", Material.DIAMOND_SWORD}, {"combat", "reach", "Reach", Material.STICK},
            {"combat", "criticals", "Criticals", Material.IRON_SWORD}, {"combat", "fastbow", "FastBow", Material.BOW},
            {"combat", "autoclicker", "AutoClicker", Material.CLOCK}, {"combat", "multiaura", "MultiAura", Material.BLAZE_ROD},
            {"combat", "aimassist", "AimAssist", Material.COMPASS}, {"combat", "velocity", "Velocity", Material.SLIME_BALL},
            {"combat", "hitbox", "Hitbox", Material.ITEM_FRAME}, {"combat", "autoclick", "AutoClick", Material.GOLD_NUGGET}};
    /**
     * Five combat checks for page 2, placed in interior slots 10 to 14 of a 54-slot view.
     */
    private static final Object[][] COMBAT_2 = {
            {"combat", "autoarmor", "AutoArmor", Material.IRON_CHESTPLATE}, {"combat", "autototem", "AutoTotem", Material.TOTEM_OF_UNDYING},
            {"combat", "potionspoof", "PotionSpoof", Material.POTION}, {"combat", "crystalaura", "CrystalAura", Material.END_CRYSTAL},
            {"combat", "inventorycombat", "InventoryCombat", Material.CHEST}};
    /**
     * Seventeen entries; openMovementGUI puts its engine button at the interior slot right after
     * the last of them, so adding or removing an entry here moves that button.
     */
    private static final Object[][] MOVEMENT_1 = {
            {"movement", "fly", "Fly", Material.FEATHER}, {"movement", "speed", "Speed", Material.SUGAR},
            {"movement", "spider", "Spider", Material.COBWEB}, {"movement", "jesus", "Jesus", Material.WATER_BUCKET},
            {"movement", "step", "Step", Material.STONE_SLAB}, {"movement", "clicktp", "ClickTP", Material.ENDER_EYE},
            {"movement", "fastclimb", "FastClimb", Material.LADDER}, {"movement", "timer", "Timer", Material.CLOCK},
            {"movement", "airjump", "AirJump", Material.FEATHER}, {"movement", "longjump", "LongJump", Material.RABBIT_FOOT},
            {"movement", "highjump", "HighJump", Material.SLIME_BALL}, {"movement", "noslow", "NoSlow", Material.SOUL_SAND},
            {"movement", "sneak", "Sneak", Material.LEATHER_BOOTS}, {"movement", "antivoid", "AntiVoid", Material.END_PORTAL_FRAME},
            {"movement", "antilevitation", "AntiLevitation", Material.SHULKER_SHELL}, {"movement", "elytrafly", "ElytraFly", Material.ELYTRA},
            {"movement", "guimove", "GuiMove", Material.BOOK}};
    /**
     * Ten entries for page 2 of the movement checks: interior slots 10 to 16, then 19 to 21.
     */
    private static final Object[][] MOVEMENT_2 = {
            {"movement", "boatfly", "BoatFly", Material.OAK_BOAT}, {"movement", "entityspeed", "EntitySpeed", Material.SADDLE},
            {"movement", "parkour", "Parkour", Material.IRON_BOOTS}, {"movement", "slippy", "Slippy", Material.ICE},
            {"movement", "anchor", "Anchor", Material.ANVIL}, {"movement", "safewalk", "SafeWalk", Material.GLOWSTONE_DUST},
            {"movement", "blatantmove", "BlatantMove", Material.BARRIER}, {"movement", "nofall", "NoFall", Material.IRON_HELMET},
            {"movement", "phase", "Phase", Material.OBSIDIAN}, {"movement", "strafe", "Strafe", Material.LEATHER_CHESTPLATE}};
    /**
     * Thirteen entries for page 3, filling interior slots 10 to 16 and 19 to 24.
     */
    private static final Object[][] MOVEMENT_3 = {
            {"movement", "invalidpitch", "InvalidPitch", Material.COMPASS}, {"movement", "invalidyaw", "InvalidYaw", Material.COMPASS},
            {"movement", "pathing", "Pathing", Material.COMPASS}, {"movement", "autojump", "AutoJump", Material.RABBIT_FOOT},
            {"movement", "invalidsprint", "InvalidSprint", Material.LEATHER_BOOTS}, {"movement", "antidisabler", "AntiDisabler", Material.BARRIER},
            {"movement", "noclip", "NoClip", Material.BARRIER}, {"movement", "groundspoof", "GroundSpoof", Material.DIRT},
            {"movement", "blink", "Blink", Material.ENDER_PEARL}, {"movement", "badpackets", "BadPackets", Material.PAPER},
            {"movement", "autoshift", "AutoShift", Material.LEATHER_LEGGINGS}, {"movement", "bedleave", "BedLeave", Material.RED_BED},
            {"movement", "baritonepattern", "BaritonePattern", Material.MAP}};
    /**
     * FastBreak sits on the block page but carries the combat category, so its enabled state,
     * threshold and setback are read and tagged under combat.
     */
    private static final Object[][] BLOCK = {
            {"block", "blockreach", "BlockReach", Material.STICK}, {"block", "fastplace", "FastPlace", Material.GRASS_BLOCK},
            {"block", "towerbuild", "TowerBuild", Material.SANDSTONE}, {"block", "impossibleplace", "ImpossiblePlace", Material.BEDROCK},
            {"block", "nuker", "Nuker", Material.TNT}, {"block", "cheststealer", "ChestStealer", Material.CHEST},
            {"block", "scaffold", "Scaffold", Material.SCAFFOLDING}, {"block", "airplace", "AirPlace", Material.LIME_CONCRETE},
            {"combat", "fastbreak", "FastBreak", Material.DIAMOND_PICKAXE}, {"block", "xray", "XRay", Material.DIAMOND_ORE}};
    /**
     * Bedrock entries reuse ids found in other categories, such as killaura and speed; the bedrock
     * category keeps them as separate settings. Nine entries fit the 21 interior slots of the
     * 45-slot page.
     */
    private static final Object[][] BEDROCK = {
            {"bedrock", "killaura", "KillAura", Material.DIAMOND_SWORD}, {"bedrock", "aimassist", "AimAssist", Material.COMPASS},
            {"bedrock", "autoclicker", "AutoClicker", Material.CLOCK}, {"bedrock", "jitter", "Jitter", Material.RABBIT_FOOT},
            {"bedrock", "speed", "Speed", Material.DIAMOND_BOOTS}, {"bedrock", "fly", "Fly", Material.ELYTRA},
            {"bedrock", "reach", "Reach", Material.IRON_SWORD}, {"bedrock", "fall", "Fall", Material.IRON_HELMET},
            {"bedrock", "jump", "Jump", Material.FEATHER}};
    // {icon, command, description}; a "<" makes the click suggest the command instead of running it.
    private static final Object[][] STAFF_COMMANDS = {
            {Material.CHEST, "/invsee <player>", "Inspect a player's inventory"},
            {Material.ENDER_CHEST, "/ecsee <player>", "Inspect a player's ender chest"},
            {Material.BOOK, "/spy", "Toggle command spy"},
            {Material.IRON_AXE, "/banhammer", "Get the generic ban hammer"},
            {Material.ENDER_EYE, "/startspectating <player>", "Spectate a player"},
            {Material.BARRIER, "/stopspectating", "Leave spectate mode"},
            {Material.COMPASS, "/nova inspect <player>", "Inspect a player (saved offline data too)"},
            {Material.PAPER, "/nova replayaudit <file>", "Audit a saved replay"},
            {Material.REPEATER, "/nova reload", "Reload the configuration"}};

    /**
     * Source of the config, data lookups, item factory and logger used by every method.
     */
    private final Main plugin;
    /**
     * UUIDs of staff with command spy on; a concurrent key set, so it can be read and changed from
     * different threads without an external lock.
     */
    private final Set<UUID> spyEnabled = ConcurrentHashMap.newKeySet();
    /**
     * Both files are resolved once, in the constructor; nothing is read from them until a load
     * method runs.
     */
    private final File spyFile;
    private final File prefsFile;

    /**
     * Only resolves the file paths: the spy set stays empty until loadSpyToggles is called.
     */
    public GuiMenus(Main plugin) {
        this.plugin = plugin;
        this.spyFile = PluginFiles.dataFile(plugin, "spy_toggles.yml");
        this.prefsFile = PluginFiles.dataFile(plugin, "staff_prefs.yml");
    }

    // ==================== menus ====================

    public void openMainGUI(Player p) {
        // Five rows; buttons sit in the middle rows, with the info tag centered in the top row.
        Inventory inv = menu(45, TITLE_MAIN);
        // Status lines are read when the menu opens, so toggling checks elsewhere does not update
        // an open view.
        inv.setItem(4, item(Material.NAME_TAG, "§bNovaAC v" + Main.VERSION, "§7Build: §f" + Main.BUILD_DATE,
                "§7Checks: " + onOff(plugin.isAnticheatEnabled()),
                "§7PacketEvents: " + onOff(plugin.isUsingPacketEvents()), "", "§eClick §8» §7Check for updates"));
        // Section buttons at 20/22/24 and 29/31/33 form two centered rows of three.
        inv.setItem(20, item(Material.DIAMOND_SWORD, "§bAntiCheat", "§7Checks and detection settings"));
        inv.setItem(22, item(Material.PLAYER_HEAD, "§bStaff & Moderation", "§7Players, warn logs, bans, replays"));
        inv.setItem(24, item(Material.COMMAND_BLOCK, "§bServer & Optimization", "§7Anti-lag, stats, presets"));
        inv.setItem(29, item(Material.MAP, "§bLinks", "§7Discord and support"));
        inv.setItem(31, item(Material.REDSTONE_TORCH, "§bAlert Management", "§7Display, sounds, frequency"));
        inv.setItem(33, item(Material.WRITABLE_BOOK, "§bStaff Commands", "§7Run the staff commands"));
        p.openInventory(inv);
    }

    /**
     * Three-row hub; the Back arrow sits in the bottom-middle slot, as on the other 27-slot menus.
     */
    public void openAntiCheatHubGUI(Player p) {
        Inventory inv = menu(27, TITLE_HUB);
        inv.setItem(11, item(Material.DIAMOND_SWORD, "§bChecks", "§7Enable, tune and punish each check"));
        // Runtime mode is shown as reported at open time; a later automatic switch by the bridge
        // shows only after reopening.
        inv.setItem(13, item(Material.BEACON, "§bStatus", "§7Checks: " + onOff(plugin.isAnticheatEnabled()),
                "§7Runtime mode: §f" + plugin.getRuntimeMode()));
        inv.setItem(15, item(Material.COMMAND_BLOCK, "§bSettings", "§7Presets, alerts, runtime mode"));
        inv.setItem(22, back());
        p.openInventory(inv);
    }

    /**
     * Six category buttons around the bottom-center Back; slots 19 and 25 take the last two.
     */
    public void openAntiCheatSubGUI(Player p) {
        Inventory inv = menu(27, TITLE_CHECKS);
        inv.setItem(10, item(Material.DIAMOND_SWORD, "§bCombat Checks"));
        inv.setItem(12, item(Material.FEATHER, "§bMovement Checks"));
        inv.setItem(14, item(Material.GRASS_BLOCK, "§bBlock Checks"));
        inv.setItem(16, item(Material.BEDROCK, "§bBedrock Checks"));
        inv.setItem(19, item(Material.TNT, "§bExploit Checks"));
        inv.setItem(25, item(Material.MAP, "§bMisc Checks"));
        inv.setItem(22, back());
        p.openInventory(inv);
    }

    /**
     * Settings page with presets, alerts and the runtime-mode button.
     */
    public void openAntiCheatSettingsGUI(Player p) {
        Inventory inv = menu(27, TITLE_SETTINGS);
        inv.setItem(10, item(Material.BEACON, "§bPresets", "§7Active preset: §f" + plugin.getActivePreset()));
        inv.setItem(12, item(Material.REDSTONE_TORCH, "§bAlert Management"));
        // A mutable list, because the companion line below is added only when that plug-in is
        // present.
        List<String> lore = new ArrayList<>(Arrays.asList("§7Current: §f" + plugin.getRuntimeMode(),
                "§7Automatic (Grim companion): " + onOff(plugin.isAutomaticRuntime())));
        GrimBridge grim = plugin.getGrimBridge();
        // The bridge's cached name and version, filled by its last detect() call.
        if (grim != null && grim.isPresent()) lore.add("§7Grim: §f" + grim.getDetectedPluginName() + " v" + grim.getDetectedVersion());
        lore.add("");
        // This line is display text only; the order the mode actually steps through is up to the
        // click handler.
        lore.add("§eClick §8» §7FULL > BEDROCK_ONLY > BEDROCK_COMBAT > AUTOMATIC");
        inv.setItem(14, item(Material.COMPASS, "§bRuntime Mode", lore.toArray(new String[0])));
        inv.setItem(22, back());
        p.openInventory(inv);
    }

    /**
     * Five-row staff page; Back sits at slot 40, the middle of the bottom row.
     */
    public void openStaffSubGUI(Player p) {
        Inventory inv = menu(45, TITLE_STAFF);
        inv.setItem(11, item(Material.PLAYER_HEAD, "§bPlayer List", "§7Inspect or spectate online players"));
        inv.setItem(13, item(Material.BOOK, "§bWarn Logs", "§7Recent warnings per player"));
        inv.setItem(15, item(Material.IRON_AXE, "§bPunished Players", "§7Bans recorded in bans.yml"));
        inv.setItem(28, item(Material.WRITABLE_BOOK, "§bCommand Logs", "§7Commands run by players"));
        inv.setItem(31, item(Material.ENDER_EYE, "§bSaved Replays", "§7Recorded replays"));
        inv.setItem(40, back());
        p.openInventory(inv);
    }

    /**
     * Server page; Back is built by hand at 40 because its lore also offers the shift-click wipe.
     */
    public void openServerSubGUI(Player p) {
        Inventory inv = menu(45, TITLE_SERVER);
        inv.setItem(11, item(Material.HOPPER, "§bAnti-Lag Manager"));
        inv.setItem(13, item(Material.CLOCK, "§bSystem Stats"));
        inv.setItem(15, item(Material.BEACON, "§bPresets"));
        // The Setback status comes from isRollbackEnabled, the same flag the preset page's Setback
        // toggle shows.
        inv.setItem(20, item(Material.ENDER_PEARL, "§bSetback", "§7Status: " + onOff(plugin.isRollbackEnabled()), "", "§eClick §8» §7Toggle"));
        inv.setItem(24, item(Material.IRON_AXE, "§bPunishment", "§7Type, trigger VL and reset time"));
        inv.setItem(25, item(Material.GOLD_NUGGET, "§bAutoClicker Blocker"));
        // Unlike back(), this arrow carries a shift-click hint, so the handler must tell click
        // types apart on this slot.
        inv.setItem(40, item(Material.ARROW, "Back", "§eShift-Click §8» §7Wipe every player's flags"));
        p.openInventory(inv);
    }

    /**
     * Three link buttons; the links themselves are sent by the click handler, not stored here.
     */
    public void openLinksGUI(Player p) {
        Inventory inv = menu(27, TITLE_LINKS);
        inv.setItem(11, item(Material.MAP, "§bDiscord", "§7Click to get the invite link"));
        inv.setItem(13, item(Material.EMERALD, "§bKo-fi", "§7Click to get the link"));
        inv.setItem(15, item(Material.NAME_TAG, "§bSupporters", "§7Click to get the support page"));
        inv.setItem(22, back());
        p.openInventory(inv);
    }

    /**
     * Alert settings page; the reset and frequency buttons show their step sizes so left and right
     * clicks read clearly.
     */
    public void openAlertManagementGUI(Player p) {
        Inventory inv = menu(45, TITLE_ALERTS);
        inv.setItem(20, item(Material.BOOK, "§bDisplay Mode", "§7How your alerts look"));
        // The reset time falls back to 600 seconds when the punishment section lacks reset_time.
        inv.setItem(21, item(Material.CLOCK, "§bViolation Reset", "§7Current: §f" + plugin.punishmentInt("reset_time", 600) + "s",
                "§eLeft §8» §7+30s", "§eRight §8» §7-30s (min 30s)"));
        // Read straight from the main config with a default of 5 VL between alerts.
        inv.setItem(22, item(Material.REPEATER, "§bAlert Frequency", "§7Every §f" + plugin.getConfig().getInt("alerts_frequency", 5) + " §7VL",
                "§eLeft §8» §7+1", "§eRight §8» §7-1 (min 1)"));
        // Shows the misc "pluginhider" check state, the same id configuredChecksMenu always adds
        // to the misc page.
        inv.setItem(23, item(Material.ENDER_EYE, "§bPlugin Hider Detection", "§7Status: " + onOff(plugin.isCheckEnabled("misc", "pluginhider")),
                "", "§eClick §8» §7Toggle"));
        inv.setItem(24, item(Material.NAME_TAG, "§bAlert Sounds", "§7Your alert sound settings"));
        // Shift-click is required, shown in the lore, because a wipe resets every online player's
        // flags.
        inv.setItem(31, item(Material.TNT, "§cWipe Flags", "§eShift-Click §8» §7Reset every online player's flags"));
        inv.setItem(40, back());
        p.openInventory(inv);
    }

    public void openAlertDisplayModeGUI(Player p) {
        PlayerData data = plugin.getData(p);
        // Without PlayerData the page still opens, with STANDARD marked as selected.
        String current = data != null ? data.getAlertDisplayMode().name() : "STANDARD";
        Inventory inv = menu(27, TITLE_DISPLAY);
        // choice() marks the button whose value equals the current mode name exactly, so these
        // strings must match the enum constant names.
        inv.setItem(11, choice(Material.PAPER, "COMPACT", current, "§7One short line per alert"));
        inv.setItem(13, choice(Material.BOOK, "STANDARD", current, "§7The usual alert line"));
        inv.setItem(15, choice(Material.WRITABLE_BOOK, "DEBUG", current, "§7Alert line with all details"));
        inv.setItem(22, back());
        p.openInventory(inv);
    }

    public void openAlertSoundsGUI(Player p) {
        PlayerData data = plugin.getData(p);
        // No PlayerData means no menu at all: the method returns before building anything.
        if (data == null) return;
        Inventory inv = menu(36, TITLE_SOUNDS);
        boolean on = data.isSoundAlertsEnabled();
        inv.setItem(10, item(on ? Material.LIME_DYE : Material.RED_DYE, "§bSound Alerts", "§7Status: " + onOff(on), "", "§eClick §8» §7Toggle"));
        // Sounds land in slots 12 to 16; for example i = 2 puts BLOCK_ANVIL_LAND at slot 14.
        for (int i = 0; i < SOUNDS.length; i++) {
            inv.setItem(12 + i, choice(SOUND_ICONS[i], SOUNDS[i], data.getAlertSound(), "§7Play this sound on alerts"));
        }
        // The sound mode is shown as stored; clicking cycles it rather than choosing a value.
        inv.setItem(20, item(Material.COMPASS, "§bSound Mode", "§7Current: §f" + data.getAlertSoundMode(), "", "§eClick §8» §7Cycle"));
        // The minus and plus buttons flank the current threshold at 22.
        inv.setItem(21, item(Material.RED_DYE, "§cThreshold -1"));
        inv.setItem(22, item(Material.PAPER, "§bSound Threshold", "§7Current: §f" + data.getAlertSoundThreshold()));
        inv.setItem(23, item(Material.LIME_DYE, "§aThreshold +1"));
        inv.setItem(31, back());
        p.openInventory(inv);
    }

    /**
     * AutoClicker blocker page; each value falls back to a default when its key is missing.
     */
    public void openAutoClickerBlockerGUI(Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = menu(27, TITLE_AUTOCLICKER);
        // The blocker counts as on when the key is missing.
        boolean on = c.getBoolean("autoclicker-blocker.enabled", true);
        inv.setItem(11, item(on ? Material.LIME_DYE : Material.RED_DYE, "§bAutoClicker Blocker", "§7Status: " + onOff(on),
                "", "§eClick §8» §7Toggle"));
        // Defaults of 20 CPS and 3 seconds are shown when the keys are missing.
        inv.setItem(13, item(Material.GOLD_NUGGET, "§bMax CPS", "§7Current: §f" + c.getInt("autoclicker-blocker.max-cps", 20),
                "§eLeft §8» §7+1", "§eRight §8» §7-1"));
        inv.setItem(15, item(Material.CLOCK, "§bSustain Time", "§7Current: §f" + c.getInt("autoclicker-blocker.sustain-time-seconds", 3) + "s",
                "§eLeft §8» §7+1s", "§eRight §8» §7-1s"));
        inv.setItem(22, back());
        p.openInventory(inv);
    }

    public void openStaffCommandsGUI(Player p) {
        Inventory inv = menu(45, TITLE_STAFF_COMMANDS);
        // For 45 slots this gives 21 positions (10–16, 19–25, 28–34); the loop stops at whichever
        // runs out first, so extra commands are dropped rather than overflowing.
        int[] slots = interior(45);
        for (int i = 0; i < STAFF_COMMANDS.length && i < slots.length; i++) {
            Object[] c = STAFF_COMMANDS[i];
            String command = (String) c[1];
            // A "<" placeholder in the command text decides the lore: suggest into chat instead of
            // run.
            ItemStack it = item((Material) c[0], "§b" + command, "§7" + c[2], "",
                    command.contains("<") ? "§eClick §8» §7Put it in your chat" : "§eClick §8» §7Run it");
            // The full command text is stored under the "staff_command" tag so the click needs no
            // lookup by slot.
            inv.setItem(slots[i], tag(it, "staff_command", command));
        }
        inv.setItem(40, back());
        p.openInventory(inv);
    }

    public void openPlayerListGUI(Player p) {
        // Six rows: 40 head slots, the rest left as filler, Back at 49.
        Inventory inv = menu(54, Main.GUI_TITLE_PLAYER_LIST);
        // The click handler maps slot n to the n-th online player; slot 40 is its Back.
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        // Capped at 40 heads; players past the 40th are not shown.
        for (int i = 0; i < online.size() && i < 40; i++) {
            Player t = online.get(i);
            // Health is rounded to a whole number for display, e.g. 17.5 becomes 18.
            inv.setItem(i, item(Material.PLAYER_HEAD, "§f" + t.getName(), "§7World: §f" + t.getWorld().getName(),
                    "§7Health: §f" + Math.round(t.getHealth()), "", "§eLeft-Click §8» §7Inspect", "§eRight-Click §8» §7Spectate"));
        }
        inv.setItem(49, item(Material.BARRIER, "Back"));
        p.openInventory(inv);
    }

    public void openPlayerECGUI(Player staff, Player target) {
        // The title is built from the player-inventory title plus the target's name, so the
        // handler can find this view by that title.
        Inventory inv = menu(27, Main.GUI_TITLE_PLAYER_INV + " - " + target.getName() + " (Ender Chest)");
        Inventory ec = target.getEnderChest();
        // Copies at most 27 slots, the size of this view, and skips empty slots.
        for (int i = 0; i < Math.min(27, ec.getSize()); i++) {
            ItemStack it = ec.getItem(i);
            // clone() gives the view its own copies, so changing them does not change the target's
            // items.
            if (it != null && it.getType() != Material.AIR) inv.setItem(i, it.clone());
        }
        // The target is recorded before the view opens.
        plugin.setInspectingTarget(staff, target, true);
        staff.openInventory(inv);
    }

    public void openPlayerECGUI(Player staff, OfflinePlayer target) {
        // Falls back to the UUID string when the server has no name for the offline player.
        String name = target.getName() != null ? target.getName() : String.valueOf(target.getUniqueId());
        // Saved profiles are keyed by the lowercased name.
        Main.OfflineProfile profile = plugin.offlineProfiles.get(name.toLowerCase());
        // Neither a missing profile nor a profile without a saved ender chest opens a menu; the
        // staff member gets a message instead.
        if (profile == null || profile.enderChest == null) {
            staff.sendMessage(plugin.getGradientPrefix() + " - No saved ender chest data for " + name + ".");
            return;
        }
        // Marked "(Offline)" in the title so it reads apart from the live view.
        Inventory inv = menu(27, Main.GUI_TITLE_PLAYER_INV + " EC: " + name + " (Offline)");
        for (int i = 0; i < Math.min(27, profile.enderChest.length); i++) {
            ItemStack it = profile.enderChest[i];
            if (it != null && it.getType() != Material.AIR) inv.setItem(i, it.clone());
        }
        // Same inspecting call as the live overload, with the offline player as target.
        plugin.setInspectingTarget(staff, target, true);
        staff.openInventory(inv);
    }

    /**
     * System stats page; every value is sampled once, when the menu opens.
     */
    public void openSystemStatsGUI(Player p) {
        Runtime rt = Runtime.getRuntime();
        // Used heap is total minus free, in whole MiB by integer division; 536,870,912 bytes gives
        // 512 MB.
        long usedMb = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        Inventory inv = menu(27, Main.GUI_TITLE_SYSTEM_STATS);
        LagLimiter lag = plugin.getAntiLagProcessor();
        // Without a lag limiter the TPS shows N/A; Locale.ROOT keeps a dot as the decimal mark, so
        // 19.987 shows as 19.99.
        inv.setItem(10, item(Material.CLOCK, "§bTPS", "§7Current: §f" + (lag != null ? String.format(Locale.ROOT, "%.2f", lag.getCurrentTPS()) : "N/A"),
                "§7Low-TPS pause: " + onOff(plugin.isLowTps())));
        inv.setItem(11, item(Material.REDSTONE, "§bMemory", "§7Used: §f" + usedMb + " MB", "§7Max: §f" + rt.maxMemory() / (1024 * 1024) + " MB"));
        // "Tracked" counts the players the plugin holds data for, which can differ from the online
        // count.
        inv.setItem(12, item(Material.PLAYER_HEAD, "§bPlayers", "§7Online: §f" + Bukkit.getOnlinePlayers().size(),
                "§7Tracked: §f" + plugin.getTrackedPlayerCount()));
        inv.setItem(13, item(Material.COMMAND_BLOCK, "§bPacketEvents", "§7Present: " + onOff(plugin.isPacketEventsPresent()),
                "§7Bound: " + onOff(plugin.isUsingPacketEvents())));
        inv.setItem(14, item(Material.BEACON, "§bChecks", "§7Status: " + onOff(plugin.isAnticheatEnabled())));
        inv.setItem(15, item(Material.COMPASS, "§bRuntime Mode", "§7Current: §f" + plugin.getRuntimeMode()));
        inv.setItem(16, item(Material.NAME_TAG, "§bVersion", "§7NovaAC §f" + Main.VERSION, "§7Server: §f" + Bukkit.getVersion()));
        // Entry to the engine page; the handler opens it from slot 24.
        inv.setItem(24, item(Material.REPEATER, "§bEngine Advanced", "§7Movement engine and packet pipeline"));
        inv.setItem(22, back());
        p.openInventory(inv);
    }

    public void openEngineAdvancedGUI(Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = menu(27, Main.GUI_TITLE_ENGINE_ADV);
        // Shows the movement-engine mode, SIMULATION when the key is missing.
        inv.setItem(10, item(Material.COMMAND_BLOCK, "§bMovement Engine", "§7Mode: §f" + c.getString("movement-engine.mode", "SIMULATION")));
        // Six pipeline keys shown in slots 11 to 16, each read as packet-pipeline.<key> and
        // treated as on when missing.
        String[] keys = {"enabled", "movement.enabled", "combat.enabled", "world.enabled", "packet-order.enabled", "bad-packets.enabled"};
        for (int i = 0; i < keys.length; i++) {
            inv.setItem(11 + i, item(Material.REPEATER, "§bpacket-pipeline." + keys[i],
                    "§7Status: " + onOff(c.getBoolean("packet-pipeline." + keys[i], true))));
        }
        inv.setItem(22, back());
        p.openInventory(inv);
    }

    public void openAntiLagGUI(Player p) {
        LagLimiter lag = plugin.getAntiLagProcessor();
        // No lag limiter means no menu; nothing is opened.
        if (lag == null) return;
        Inventory inv = menu(45, Main.GUI_TITLE_ANTILAG);
        // Dynamic Load reads ADAPTIVE or FIXED from the same flag as the toggle at slot 11.
        inv.setItem(4, item(Material.CLOCK, "§bSystem Status", "§7Current TPS: §f" + String.format(Locale.ROOT, "%.2f", lag.getCurrentTPS()),
                "§7Dynamic Load: §f" + (lag.isDynamicLimiter() ? "ADAPTIVE" : "FIXED")));
        // Each toggle's icon changes with its state, so on and off look different at a glance.
        inv.setItem(11, toggle(lag.isDynamicLimiter() ? Material.REPEATING_COMMAND_BLOCK : Material.COMMAND_BLOCK, "Dynamic Limiter",
                lag.isDynamicLimiter(), "§7Adjusts thresholds to the server TPS"));
        inv.setItem(13, item(Material.BEACON, "§bClearLag Execute", "§7Remove items, falling blocks and TNT", "", "§eClick §8» §7Run cleanup"));
        inv.setItem(15, toggle(lag.isAutoChunkClear() ? Material.HOPPER : Material.BARRIER, "Auto-Clear Anomaly",
                lag.isAutoChunkClear(), "§7Clears a chunk whose activity is out of control"));
        inv.setItem(20, toggle(lag.isRedstoneLimiter() ? Material.REDSTONE_TORCH : Material.LEVER, "Redstone Limiter",
                lag.isRedstoneLimiter(), "§7Threshold: §f" + lag.getMaxRedstoneUpdates() + " updates/s"));
        // The entity toggle shows both per-chunk limits.
        inv.setItem(22, toggle(lag.isEntityLimiter() ? Material.ZOMBIE_HEAD : Material.IRON_SWORD, "Entity Limiter",
                lag.isEntityLimiter(), "§7Mobs/Chunk: §f" + lag.getMaxEntitiesPerChunk(), "§7Items/Chunk: §f" + lag.getMaxItemsPerChunk()));
        inv.setItem(24, toggle(lag.isExplosionLimiter() ? Material.TNT : Material.GUNPOWDER, "Explosion Limiter",
                lag.isExplosionLimiter(), "§7Max/Chunk/s: §f" + lag.getMaxExplosionsPerChunk()));
        inv.setItem(31, toggle(lag.isHopperThrottling() ? Material.HOPPER_MINECART : Material.MINECART, "Hopper Throttling",
                lag.isHopperThrottling(), "§7Limits items moved by hoppers per chunk"));
        inv.setItem(40, back());
        p.openInventory(inv);
    }

    /**
     * Preset page with three feature toggles.
     */
    public void openPresetGUI(Player p) {
        Inventory inv = menu(27, Main.GUI_TITLE_PRESET);
        inv.setItem(4, item(Material.BEACON, "§bActive Preset: §f" + plugin.getActivePreset()));
        inv.setItem(11, toggle(Material.ENDER_PEARL, "Setback", plugin.isRollbackEnabled(), "§7Teleport flagged players back"));
        inv.setItem(13, toggle(Material.OBSIDIAN, "Block Impossible Actions", plugin.isImpossibleActionBlockEnabled(),
                "§7Cancel actions no client can make"));
        // Punishment counts as off when the "enabled" key is missing.
        inv.setItem(15, toggle(Material.IRON_AXE, "Punishment", plugin.punishmentBool("enabled", false), "§7Punish at the VL threshold"));
        inv.setItem(22, back());
        p.openInventory(inv);
    }

    /**
     * Punishment page; the type buttons sit in the top middle row and the numeric values below
     * them.
     */
    public void openPunishmentGUI(Player p) {
        Inventory inv = menu(45, Main.GUI_TITLE_PUNISHMENT);
        // Defaults to KICK when no type is stored.
        String type = plugin.punishmentString("type", "KICK");
        // The click handler stores BAN for the TEMPBAN button.
        inv.setItem(11, choice(Material.IRON_BOOTS, "KICK", type, "§7Kick at the VL threshold"));
        // Built by hand rather than with choice(): the button reads TEMPBAN but the stored value
        // is BAN, so choice() would never mark it selected.
        inv.setItem(13, item(Material.IRON_AXE, ("BAN".equals(type) ? "§a" : "§7") + "TEMPBAN",
                "BAN".equals(type) ? "§aSelected" : "§eClick §8» §7Select", "§7Temporary ban at the VL threshold"));
        inv.setItem(15, choice(Material.COMMAND_BLOCK, "COMMAND", type, "§7Run the configured command"));
        // The icon, color and lore of the auto-punish toggle all follow this flag.
        boolean on = plugin.punishmentBool("enabled", false);
        inv.setItem(20, toggle(on ? Material.EMERALD : Material.REDSTONE, "Auto-Punishment", on,
                on ? "§7Players get punished at the VL threshold" : "§7Only alerts, no punishment"));
        // The same reset_time value as on the alert page, with the same 600-second default.
        inv.setItem(22, item(Material.CLOCK, "§bViolation Reset Time", "§7Current: §f" + plugin.punishmentInt("reset_time", 600) + "s",
                "§eLeft §8» §7+30s", "§eRight §8» §7-30s"));
        // Trigger VL defaults to 5.
        inv.setItem(24, item(Material.NAME_TAG, "§bTrigger VL: §f" + plugin.punishmentInt("vl_trigger", 5),
                "§eLeft §8» §7+1", "§eRight §8» §7-1"));
        inv.setItem(40, back());
        p.openInventory(inv);
    }

    public void openCombatGUI(Player p) {
        // Ten checks fill interior slots 10–16 and 19–21; the bottom row keeps Advanced, Next and
        // Back.
        Inventory inv = checksMenu(54, Main.GUI_TITLE_COMBAT, COMBAT_1);
        inv.setItem(48, item(Material.REPEATER, "§bAdvanced Settings", "§7Click damage limiter"));
        inv.setItem(50, item(Material.PAPER, "§bNext Page"));
        inv.setItem(53, back());
        p.openInventory(inv);
    }

    public void openCombatGUI2(Player p) {
        // Page 2 has only a Previous arrow at 47 and no Back button.
        Inventory inv = checksMenu(54, Main.GUI_TITLE_COMBAT + " 2/2", COMBAT_2);
        inv.setItem(47, item(Material.ARROW, "§bPrevious Page"));
        p.openInventory(inv);
    }

    public void openAdvancedCombatSettingsGUI(Player p) {
        Inventory inv = menu(27, Main.GUI_TITLE_COMBAT_ADV);
        // Shows whether the limiter is on (off when the key is missing) and opens its own page on
        // click.
        inv.setItem(20, item(Material.DIAMOND_SWORD, "§bClick Damage Limiter",
                "§7Status: " + onOff(plugin.getConfig().getBoolean("combat.attack-rate-limiter.enabled", false)), "", "§eClick §8» §7Open"));
        inv.setItem(22, back());
        p.openInventory(inv);
    }

    /**
     * Attack-rate limiter page; all keys live under combat.attack-rate-limiter.
     */
    public void openAttackRateLimiterGUI(Player p) {
        FileConfiguration c = plugin.getConfig();
        String b = "combat.attack-rate-limiter.";
        Inventory inv = menu(27, TITLE_LIMITER);
        boolean on = c.getBoolean(b + "enabled", false);
        inv.setItem(10, toggle(on ? Material.LIME_DYE : Material.RED_DYE, "Limiter", on, "§7Caps attacks per second"));
        // The ranges in the lore are text only; this method does not clamp what it reads.
        inv.setItem(11, item(Material.IRON_SWORD, "§bMax Attacks/s: §f" + c.getInt(b + "max-attack-tps", 15), "§7Range 4-40",
                "§eLeft/Right §8» §7+1/-1", "§eShift §8» §7x5"));
        inv.setItem(12, item(Material.CLOCK, "§bSustain: §f" + c.getLong(b + "sustain-ms", 1250L) + " ms", "§7Range 250-10000",
                "§eLeft/Right §8» §7+250/-250", "§eShift §8» §7x1000"));
        inv.setItem(13, toggle(Material.COMPASS, "Smart Mode", c.getBoolean(b + "smart-mode", true), "§7Adapts to the player's rhythm"));
        // The damage step is a double, shown as stored, e.g. "20.0%".
        inv.setItem(14, item(Material.REDSTONE, "§bDamage Step: §f" + c.getDouble(b + "damage-step-percent", 20.0) + "%",
                "§7Range 5-100", "§eLeft/Right §8» §7+5/-5"));
        inv.setItem(15, item(Material.EMERALD, "§bRecovery: §f" + c.getLong(b + "recovery-ms", 3000L) + " ms", "§7Range 500-15000",
                "§eLeft/Right §8» §7+500/-500"));
        inv.setItem(22, back());
        p.openInventory(inv);
    }

    /**
     * Movement page 1, with the engine button added after the checks.
     */
    public void openMovementGUI(Player p) {
        Inventory inv = checksMenu(54, Main.GUI_TITLE_MOVEMENT, MOVEMENT_1);
        ItemStack engine = item(Material.COMMAND_BLOCK, "§bMovement Engine",
                "§7Mode: §f" + plugin.getConfig().getString("movement-engine.mode", "SIMULATION"));
        // Index 17 of the 54-slot interior is slot 31 (row 3, column 4), the first free slot after
        // the 17 checks; the "gui_action" tag lets the handler recognize it by data, not by slot.
        inv.setItem(interior(54)[MOVEMENT_1.length], tag(engine, "gui_action", "movement_engine_mode"));
        inv.setItem(47, item(Material.REPEATER, "§bAdvanced Settings"));
        inv.setItem(50, item(Material.PAPER, "§bNext Page"));
        inv.setItem(53, back());
        p.openInventory(inv);
    }

    public void openMovementGUI2(Player p) {
        // Middle page: Previous at 47, Next at 50.
        Inventory inv = checksMenu(54, Main.GUI_TITLE_MOVEMENT + " 2/3", MOVEMENT_2);
        inv.setItem(47, item(Material.ARROW, "§bPrevious Page"));
        inv.setItem(50, item(Material.PAPER, "§bNext Page"));
        p.openInventory(inv);
    }

    public void openMovementGUI3(Player p) {
        // Last page: only Previous, at 47.
        Inventory inv = checksMenu(54, Main.GUI_TITLE_MOVEMENT + " 3/3", MOVEMENT_3);
        inv.setItem(47, item(Material.ARROW, "§bPrevious Page"));
        p.openInventory(inv);
    }

    public void openAdvancedMovementSettingsGUI(Player p) {
        Inventory inv = menu(27, Main.GUI_TITLE_MOVEMENT_ADV);
        // The sensitivity and decay step are shown as the plugin reports them; the click cycles
        // them.
        inv.setItem(11, item(Material.COMPASS, "§bPrediction Sensitivity: §f" + plugin.getPredictionSensitivity(),
                "§eClick §8» §7LOW > MEDIUM > HIGH"));
        inv.setItem(13, toggle(Material.CLOCK, "Lag Compensation", plugin.isLagCompensation(), "§7Allow for the player's ping"));
        inv.setItem(15, item(Material.REDSTONE, "§bBuffer Decay Speed: §f" + plugin.getBufferDecaySpeed() + "x",
                "§eLeft/Right §8» §7Next/previous step"));
        inv.setItem(22, back());
        p.openInventory(inv);
    }

    public void openBlockChecksGUI(Player p) {
        // Block page in a 54-slot view, with Back at 53.
        Inventory inv = checksMenu(54, Main.GUI_TITLE_BLOCK, BLOCK);
        inv.setItem(53, back());
        p.openInventory(inv);
    }

    public void openBedrockChecksGUI(Player p) {
        // Nine bedrock checks in a 45-slot view, with Back at 40.
        Inventory inv = checksMenu(45, TITLE_BEDROCK, BEDROCK);
        inv.setItem(40, back());
        p.openInventory(inv);
    }

    public void openExploitChecksGUI(Player p) {
        // Exploit and misc pages list whatever checks the config holds for the category instead of
        // a fixed array.
        p.openInventory(configuredChecksMenu(TITLE_EXPLOIT, "exploit", Material.TNT));
    }

    public void openMiscChecksGUI(Player p) {
        p.openInventory(configuredChecksMenu(TITLE_MISC, "misc", Material.MAP));
    }

    public void openWarnLogDetailGUI(Player p, PlayerData target) {
        List<WarnEntry> entries = target.getWarnLog();
        // The name comes from the online player, else from the first log entry, else "?" when the
        // log is empty.
        String name = target.getPlayer() != null ? target.getPlayer().getName()
                : entries.isEmpty() ? "?" : entries.get(0).playerName;
        Inventory inv = menu(54, Main.GUI_TITLE_WARN_LOGS + " Detail - " + name);
        // A new formatter per call, in the default time zone; SimpleDateFormat is not thread-safe,
        // so no instance is shared.
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Slot n shows entry n: the click handler saves or deletes the entry at the slot's index.
        for (int i = 0; i < entries.size() && i < 45; i++) {
            WarnEntry e = entries.get(i);
            inv.setItem(i, item(Material.PAPER, "§f" + e.check + " §7(VL " + e.vl + ")",
                    "§7When: §f" + time.format(new Date(e.timestamp)),
                    "§7Info: §f" + (e.info != null ? e.info : "-"), "",
                    "§eLeft-Click §8» §7Save permanently", "§eRight-Click §8» §7Delete"));
        }
        inv.setItem(53, item(Material.BARRIER, "Back"));
        p.openInventory(inv);
    }

    public void openReplaysGUI(Player p, int page) {
        // Only regular files are listed; listFiles returns null when the folder is missing or
        // unreadable, which gives an empty list here.
        File[] files = new File(plugin.getDataFolder(), PluginFiles.REPLAYS_DIR).listFiles(File::isFile);
        List<File> list = files != null ? new ArrayList<>(Arrays.asList(files)) : new ArrayList<>();
        // Newest first, by last-modified time.
        list.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        // Page count is the ceiling of files/45, at least 1: 46 files give (46+44)/45 = 2, and 0
        // files give 1.
        int pages = Math.max(1, (list.size() + 44) / 45);
        // Clamps the requested page to 1..pages, so page 5 of 2 shows page 2 and page 0 shows page
        // 1.
        int pg = Math.max(1, Math.min(pages, page));
        Inventory inv = menu(54, Main.GUI_TITLE_REPLAYS + " Pg " + pg);
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // On page 2 with 46 files only index 45 is shown, in slot 0.
        for (int i = 0; i < 45 && (pg - 1) * 45 + i < list.size(); i++) {
            File f = list.get((pg - 1) * 45 + i);
            // Size in KB by integer division, shown as at least 1: a 500-byte file shows 1 KB.
            List<String> lore = new ArrayList<>(Arrays.asList("§7Recorded: §f" + time.format(new Date(f.lastModified())),
                    "§7Size: §f" + Math.max(1, f.length() / 1024) + " KB",
                    "§7Kept: " + (f.getName().startsWith("saved_") ? "§aYES" : "§7auto-cleanup"), "",
                    "§eLeft-Click §8» §7Play", "§eRight-Click §8» §7Keep / return to auto-cleanup", "§eDrop §8» §7Delete"));
            // The audit hint appears only for names ending in ".replay", in any letter case.
            if (f.getName().toLowerCase(Locale.ROOT).endsWith(".replay")) lore.add("§eShift-Click §8» §7Audit");
            inv.setItem(i, item(Material.PAPER, "§f" + f.getName(), lore.toArray(new String[0])));
        }
        if (pg > 1) inv.setItem(48, item(Material.ARROW, "§bPrevious Page"));
        if (pg < pages) inv.setItem(50, item(Material.ARROW, "§bNext Page"));
        inv.setItem(53, back());
        p.openInventory(inv);
    }

    public void openCommandLogsGUI(Player p, int page) {
        // Reversed in place, so the last entry of the returned list comes first.
        List<String> logs = plugin.getCommandLogs();
        Collections.reverse(logs);
        // Same paging as the replays page: 45 lines per page, at least one page, requested page
        // clamped.
        int pages = Math.max(1, (logs.size() + 44) / 45);
        int pg = Math.max(1, Math.min(pages, page));
        Inventory inv = menu(54, TITLE_COMMAND_LOGS + " Pg " + pg);
        for (int i = 0; i < 45 && (pg - 1) * 45 + i < logs.size(); i++) {
            String line = logs.get((pg - 1) * 45 + i);
            // Item names are cut to 64 characters plus "..."; the lore always holds the full line.
            inv.setItem(i, item(Material.BOOK, "§f" + (line.length() > 64 ? line.substring(0, 64) + "..." : line), "§7" + line));
        }
        if (pg > 1) inv.setItem(48, item(Material.PAPER, "§bPrevious Page"));
        if (pg < pages) inv.setItem(50, item(Material.PAPER, "§bNext Page"));
        // Back sits between the page arrows, at 49.
        inv.setItem(49, item(Material.BARRIER, "Back"));
        p.openInventory(inv);
    }

    // ==================== spy toggles and staff preferences ====================

    public void loadSpyToggles() {
        // Clears first, so a reload drops toggles no longer in the file; a missing file gives an
        // empty list.
        spyEnabled.clear();
        for (String id : YamlConfiguration.loadConfiguration(spyFile).getStringList("enabled")) {
            // Entries that are not valid UUIDs are skipped without a message.
            try { spyEnabled.add(UUID.fromString(id)); } catch (IllegalArgumentException ignored) { }
        }
    }

    public void saveSpyToggles() {
        // Loads the existing file first, so any keys besides "enabled" are kept when it is
        // rewritten.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(spyFile);
        List<String> ids = new ArrayList<>();
        for (UUID id : spyEnabled) ids.add(id.toString());
        yaml.set("enabled", ids);
        save(yaml, spyFile);
    }

    public void toggleSpy(Player p) {
        // add() returns false when the UUID is already present; the remove then turns spy off, so
        // on is the new state.
        boolean on = spyEnabled.add(p.getUniqueId());
        if (!on) spyEnabled.remove(p.getUniqueId());
        // The whole set is written on every toggle.
        saveSpyToggles();
        p.sendMessage(plugin.getGradientPrefix() + " - Command spy " + (on ? "§aENABLED" : "§cDISABLED"));
    }

    public boolean hasSpyEnabled(Player p) {
        return spyEnabled.contains(p.getUniqueId());
    }

    public void loadStaffPrefs(Player p) {
        PlayerData data = plugin.getData(p);
        // Without PlayerData or a prefs file, the player keeps PlayerData's defaults.
        if (data == null || !prefsFile.exists()) return;
        // Each staff member's prefs sit in a section named by their UUID string.
        ConfigurationSection s = YamlConfiguration.loadConfiguration(prefsFile).getConfigurationSection(p.getUniqueId().toString());
        if (s == null) return;
        try {
            // valueOf throws on a missing or unknown name; both are RuntimeExceptions, so the
            // current mode stays.
            data.setAlertDisplayMode(PlayerData.AlertDisplayMode.valueOf(s.getString("display-mode")));
        } catch (RuntimeException ignored) { }
        // A missing key keeps the current value.
        data.setSoundAlertsEnabled(s.getBoolean("sound-enabled", data.isSoundAlertsEnabled()));
        if (s.getString("sound") != null) data.setAlertSound(s.getString("sound"));
        String mode = s.getString("sound-mode");
        // The mode can only be cycled: go round the cycle once, stopping at the saved one.
        String start = data.getAlertSoundMode();
        // Example with modes A→B→C→A: saved C and current A cycles to B, then C, and stops. A
        // saved value not in the cycle goes round back to the start and the check below breaks
        // out, leaving the starting mode.
        while (mode != null && !mode.equals(data.getAlertSoundMode())) {
            data.cycleAlertSoundMode();
            if (start.equals(data.getAlertSoundMode())) break;
        }
        // Only a numeric value counts; a quoted string is ignored.
        if (s.get("sound-threshold") instanceof Number n) {
            // The threshold is set by adjusting with the difference: saved 5 and current 3 gives
            // an adjustment of +2.
            data.adjustAlertSoundThreshold(n.intValue() - data.getAlertSoundThreshold());
        }
    }

    public void saveStaffPrefs(Player p) {
        PlayerData data = plugin.getData(p);
        if (data == null) return;
        // Loads the file first, so other staff members' sections are kept.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(prefsFile);
        String base = p.getUniqueId().toString();
        // The player name is stored next to the UUID-keyed values; loadStaffPrefs does not read it
        // back.
        yaml.set(base + ".name", p.getName());
        yaml.set(base + ".display-mode", data.getAlertDisplayMode().name());
        yaml.set(base + ".sound-enabled", data.isSoundAlertsEnabled());
        yaml.set(base + ".sound", data.getAlertSound());
        // Stored as the mode's string; loadStaffPrefs restores it by cycling until it matches.
        yaml.set(base + ".sound-mode", data.getAlertSoundMode());
        yaml.set(base + ".sound-threshold", data.getAlertSoundThreshold());
        save(yaml, prefsFile);
    }

    // ==================== helpers ====================

    private void save(YamlConfiguration yaml, File file) {
        try {
            // A failed write is logged as a warning and not thrown; the in-memory state is left as
            // it was.
            yaml.save(file);
        } catch (Exception e) {
            plugin.getLogger().warning("Could not save " + file.getName() + ": " + e.getMessage());
        }
    }

    private Inventory menu(int size, String title) {
        // No holder is given, so menus are told apart by title.
        Inventory inv = Bukkit.createInventory(null, size, title);
        // Every slot starts as a gray pane named " ", so unused slots show as blank filler;
        // buttons then overwrite their slots.
        for (int i = 0; i < size; i++) inv.setItem(i, plugin.createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        return inv;
    }

    private ItemStack item(Material material, String name, String... lore) {
        return plugin.createItem(material, 0, name, lore);
    }

    private ItemStack back() {
        return item(Material.ARROW, "Back");
    }

    private ItemStack toggle(Material material, String name, boolean on, String... info) {
        // Caller's info lines come first, then status, a blank line and the click hint.
        List<String> lore = new ArrayList<>(Arrays.asList(info));
        lore.add("§7Status: " + onOff(on));
        lore.add("");
        lore.add("§eClick §8» §7Toggle");
        // The name is green when on and red when off.
        return item(material, (on ? "§a" : "§c") + name, lore.toArray(new String[0]));
    }

    private ItemStack choice(Material material, String value, String current, String info) {
        // Exact, case-sensitive match; a null current value marks nothing as selected.
        boolean selected = value.equals(current);
        return item(material, (selected ? "§a" : "§7") + value, selected ? "§aSelected" : "§eClick §8» §7Select", info);
    }

    private ItemStack tag(ItemStack item, String key, String value) {
        ItemMeta meta = item.getItemMeta();
        // Stored as a string under a key namespaced to this plugin; the item's meta is changed and
        // written back.
        meta.getPersistentDataContainer().set(new NamespacedKey(plugin, key), PersistentDataType.STRING, value);
        item.setItemMeta(meta);
        // Returns the same item it changed, so checkItem can add two tags to one item.
        return item;
    }

    private static String onOff(boolean on) {
        return on ? "§aENABLED" : "§cDISABLED";
    }

    /** Inner slots of a chest view: rows 1..n-2, columns 1..7. */
    private static int[] interior(int size) {
        // Size must be at least 18 (two rows); 9 would give a negative array length and throw.
        int rows = size / 9;
        int[] slots = new int[(rows - 2) * 7];
        int n = 0;
        // For 27 slots this yields 7 slots (10–16); for 54 it yields 28, from 10 to 43, skipping
        // the edge columns.
        for (int r = 1; r < rows - 1; r++) for (int c = 1; c < 8; c++) slots[n++] = r * 9 + c;
        return slots;
    }

    private Inventory checksMenu(int size, String title, Object[][] checks) {
        Inventory inv = menu(size, title);
        int[] slots = interior(size);
        // Checks past the last interior slot are dropped without notice.
        for (int i = 0; i < checks.length && i < slots.length; i++) {
            Object[] c = checks[i];
            inv.setItem(slots[i], checkItem((String) c[0], (String) c[1], (String) c[2], (Material) c[3]));
        }
        return inv;
    }

    /** A 27-slot page listing the checks the checks config holds under the category; Back at 22. */
    private Inventory configuredChecksMenu(String title, String category, Material icon) {
        // Keeps config order and drops duplicates, so a "pluginhider" already in the config is
        // listed once.
        Set<String> ids = new LinkedHashSet<>();
        CheckConfigManager configs = plugin.getConfigManager();
        // The checks config is read first; the main config's "checks.<category>" section is the
        // fallback when the category is missing there.
        FileConfiguration checks = configs != null ? configs.getConfig("checks") : null;
        ConfigurationSection section = checks != null ? checks.getConfigurationSection(category) : null;
        if (section == null) section = plugin.getConfig().getConfigurationSection("checks." + category);
        if (section != null) {
            for (String key : section.getKeys(false)) {
                // Only keys that are sections count as checks; plain values under the category are
                // skipped.
                if (section.getConfigurationSection(key) != null) ids.add(key);
            }
        }
        // The misc page always lists pluginhider, even when the config has no section for it.
        if ("misc".equals(category)) ids.add("pluginhider");
        Inventory inv = menu(27, title);
        int slot = 0;
        for (String id : ids) {
            // Slot 22 is skipped for Back, so at most 26 checks fit: slots 0–21 and 23–26.
            if (slot == 22) slot++;
            if (slot >= 27) break;
            // Only the first letter is capitalized: "pluginhider" becomes "Pluginhider".
            inv.setItem(slot++, checkItem(category, id, Character.toUpperCase(id.charAt(0)) + id.substring(1), icon));
        }
        // Back is set after the loop, over the skipped slot 22.
        inv.setItem(22, back());
        return inv;
    }

    private ItemStack checkItem(String cat, String id, String name, Material icon) {
        boolean enabled = plugin.isCheckEnabled(cat, id);
        String threshold = plugin.getCheckThreshold(cat, id);
        boolean setbackStored = plugin.isCheckLagbackStoredEnabled(cat, id);
        // AGGRESSIVE shows red and RELIABLE green; any other value, including an unknown one,
        // shows yellow.
        String color = "AGGRESSIVE".equals(threshold) ? "§c" : "RELIABLE".equals(threshold) ? "§a" : "§e";
        ItemStack it = item(icon, (enabled ? "§a" : "§c") + name,
                "§7Status: " + (enabled ? "§aEnabled" : "§cDisabled"),
                "§7Threshold: " + color + threshold,
                "§7Setback: " + (setbackStored ? "§aON" : "§cOFF")
                        + (setbackStored && !plugin.isCheckLagbackEnabled(cat, id) ? " §8(global Setback off)" : ""),
                "",
                "§eLeft-Click §8» §7Toggle Enabled",
                "§eRight-Click §8» §7Cycle Threshold",
                "§eShift-Left §8» §7Toggle Setback",
                "§eShift-Right §8» §7Cycle Punish Type",
                "§eMiddle/Drop §8» §7-/+ Punish VL",
                "§eSwap Hand §8» §7Toggle Auto-Punish");
        // Both the category and the id are tagged on the same item; the click handler needs the
        // pair to find the check.
        tag(it, "check_category", cat);
        return tag(it, "check_id", id);
    }
}
