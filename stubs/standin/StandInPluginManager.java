// Stand-in Minecraft server: the plug-in manager (org.bukkit.plugin.PluginManager): plug-in list, listeners and events.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

/** Listeners are found by their @EventHandler methods and kept in {@link HandlerList}; events run them LOWEST to MONITOR. */
final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    StandInPluginManager(StandInServer server) { this.server = server; }

    synchronized void add(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    public synchronized Plugin getPlugin(String name) { return name == null ? null : plugins.get(name.replace(' ', '_')); }

    public synchronized Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    /** Registers each public or declared method that carries @EventHandler and takes one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // A listener of a disabled plug-in is refused here with IllegalStateException, where
        // Bukkit throws IllegalPluginAccessException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + m.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> type = m.getParameterTypes()[0].asSubclass(Event.class);
            m.setAccessible(true);
            HandlerList.register(type, new RegisteredListener(listener, plugin, eh.priority(), eh.ignoreCancelled(), (l, e) -> {
                if (!type.isInstance(e)) return;
                try {
                    m.invoke(l, e);
                } catch (InvocationTargetException ex) {
                    throw ex.getCause() instanceof Exception c ? c : new RuntimeException(ex.getCause());
                }
            }));
        }
    }

    /** Runs the listeners in order; one that throws is logged and the others still run. */
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener rl : HandlerList.handlersFor(event)) {
            if (!rl.getPlugin().isEnabled()) continue;
            try {
                rl.callEvent(event);
            } catch (Throwable t) {
                Logger.getLogger("Minecraft").log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + rl.getPlugin().getName() + " v" + rl.getPlugin().getDescription().getVersion(), t);
            }
        }
    }

    /** Disables the plug-in, then drops its tasks, listeners and channels. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        Logger.getLogger("Minecraft").info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        // No PluginDisableEvent is called and no services are unregistered here, while Bukkit's
        // loader calls that event before disabling and its manager unregisters the plug-in's
        // services.
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Error occurred (in the plugin loader) while disabling " + plugin.getName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
        server.messenger().unregisterAll(plugin);
    }
}
