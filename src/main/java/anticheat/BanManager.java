package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Records automatic bans: each one goes into bans.yml under bans.&lt;uuid&gt; (the entries
 * loadAndCleanBans ages out and the punished-players menu lists) and into the ban log. The ban
 * command and the kick themselves are run by the punishment task that calls this.
 */
public final class BanManager {

    private final Main plugin;

    public BanManager(Main plugin) {
        this.plugin = plugin;
    }

    public void executeOnlineBan(Player player, String check, String reason, int durationHours) {
        FileConfiguration bans = plugin.getBansConfig();
        // Without a bans configuration nothing is written to bans.yml, but the ban is still logged
        // below.
        if (bans != null) {
            String path = "bans." + player.getUniqueId();
            bans.set(path + ".name", player.getName());
            bans.set(path + ".time", System.currentTimeMillis());
            bans.set(path + ".check", check);
            // Colour codes are removed so the menu shows plain text. A null reason falls back to
            // the check name.
            bans.set(path + ".reason", reason == null ? check : ChatColor.stripColor(reason));
            bans.set(path + ".duration", durationHours);
            try {
                bans.save(PluginFiles.dataFile(plugin, "bans.yml"));
            } catch (Exception e) {
                plugin.getLogger().severe("Could not save bans.yml: " + e.getMessage());
            }
        }
        if (plugin.getLoggingManager() != null) {
            plugin.getLoggingManager().logBan(player.getName(), check,
                    durationHours <= 0 ? "PERMANENT" : durationHours + "h", "BAN");
        }
    }
}
