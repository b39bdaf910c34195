/*
 * Builds a 54-slot menu for authorized viewers. Every slot starts as a grey filler pane. The UUID
 * keys under bans are sorted by their stored time, newest first, and up to 45 of them become
 * player heads in slots 0 to 44, with reason, check, date and duration in their lore. Each head
 * carries the banned UUID in its persistent data so a click handler can pardon it; slot 22 shows a
 * note when there are no entries and slot 49 holds Back.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * The punished-players menu: one head per entry of bans.yml, newest first, each tagged
 * "unban_target" with the banned UUID so a click pardons it; Back in slot 49.
 */
public final class BansMenu {

    private final Main plugin;

    public BansMenu(Main plugin) {
        this.plugin = plugin;
    }

    public void openBansGUI(Player player) {
        if (!plugin.isAuthorized(player)) return;
        Inventory inv = Bukkit.createInventory(null, 54, plugin.getBansTitle());
        for (int i = 0; i < 54; i++) inv.setItem(i, plugin.createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        FileConfiguration bans = plugin.getBansConfig();
        ConfigurationSection section = bans != null ? bans.getConfigurationSection("bans") : null;
        List<String> ids = section != null ? new ArrayList<>(section.getKeys(false)) : new ArrayList<>();
        // Comparing b with a gives descending time, and an entry with no time reads as 0 and sinks
        // to the end. When bans is null the list is empty, so the comparator never runs.
        ids.sort((a, b) -> Long.compare(bans.getLong("bans." + b + ".time", 0L), bans.getLong("bans." + a + ".time", 0L)));
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        int slot = 0;
        for (String id : ids) {
            // Only the first 45 (newest) entries fit; the bottom row is kept for filler and the
            // Back button.
            if (slot >= 45) break;
            String path = "bans." + id;
            long time = bans.getLong(path + ".time", 0L);
            // A duration of 0 or less is shown as a dash rather than a number of hours.
            int hours = bans.getInt(path + ".duration", 0);
            String name = bans.getString(path + ".name", id);
            ItemStack head = plugin.createItem(Material.PLAYER_HEAD, 0, ChatColor.stripColor(name),
                    "§7Reason: §f" + bans.getString(path + ".reason", "Cheats"),
                    "§7Check: §f" + bans.getString(path + ".check", "-"),
                    "§7Banned: §f" + (time > 0L ? date.format(new Date(time)) : "unknown"),
                    "§7Duration: §f" + (hours > 0 ? hours + "h" : "-"),
                    "",
                    "§eClick §8» §7Unban");
            ItemMeta meta = head.getItemMeta();
            meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "unban_target"), PersistentDataType.STRING, id);
            head.setItemMeta(meta);
            inv.setItem(slot++, head);
        }
        if (ids.isEmpty()) {
            inv.setItem(22, plugin.createItem(Material.PAPER, 0, "§7No punished players", "§7bans.yml holds no entries."));
        }
        inv.setItem(49, plugin.createItem(Material.BARRIER, 0, "Back", ""));
        player.openInventory(inv);
    }
}
