// Stand-in for the Bukkit API (org.bukkit.entity.Player): only the members this project calls.
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/** An online player. */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    @Override
    String getName();

    boolean isSneaking();
    boolean isSprinting();
    boolean isFlying();
    boolean getAllowFlight();
    float getWalkSpeed();
    Input getCurrentInput();
    int getPing();
    int getStatistic(Statistic statistic);
    void sendMessage(BaseComponent component);
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void sendPluginMessage(Plugin source, String channel, byte[] message);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void kickPlayer(String message);
    void chat(String msg);
    boolean performCommand(String command);
    void updateInventory();
    void hidePlayer(Plugin plugin, Player player);
    void showPlayer(Plugin plugin, Player player);
    Spigot spigot();

    /** Chat-component messaging; the server's players subclass it. */
    class Spigot {
        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
