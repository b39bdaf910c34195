// Stand-in for PacketEvents (com.github.retrooper.packetevents.PacketEventsAPI): only the members this project calls.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.manager.player.PlayerManager;
import com.github.retrooper.packetevents.manager.player.PlayerManagerImpl;

import org.bukkit.Bukkit;

/**
 * The API object: listener registration and the connected users. It counts as loaded while the
 * server lists the {@code packetevents} plug-in and as initialized while that plug-in is enabled,
 * as the real library is set up by its own plug-in.
 */
public final class PacketEventsAPI<T> {
    private static final String PLUGIN_NAME = "packetevents";

    private final EventManager eventManager = new EventManager();
    private final PlayerManagerImpl playerManager = new PlayerManagerImpl(eventManager);

    PacketEventsAPI() {}

    public EventManager getEventManager() {
        return eventManager;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }

    public boolean isLoaded() {
        return Bukkit.getServer() != null && Bukkit.getPluginManager().getPlugin(PLUGIN_NAME) != null;
    }

    public boolean isInitialized() {
        return Bukkit.getServer() != null && Bukkit.getPluginManager().isPluginEnabled(PLUGIN_NAME);
    }
}
