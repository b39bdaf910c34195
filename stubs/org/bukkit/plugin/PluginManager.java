// Stand-in for the Bukkit API (org.bukkit.plugin.PluginManager): the members this project and the stand-in server call.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Loaded plug-ins and event dispatch. */
public interface PluginManager {
    Plugin getPlugin(String name);
    Plugin[] getPlugins();
    boolean isPluginEnabled(String name);

    /** Registers every @EventHandler method of listener (see HandlerList). */
    void registerEvents(Listener listener, Plugin plugin);

    /** Runs the event's listeners (HandlerList.handlersFor) in order. */
    void callEvent(Event event);
}
