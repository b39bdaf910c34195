// Stand-in for the Bukkit API (org.bukkit.event.HandlerList): one static registry of listeners for all event types.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** Listeners by the event class they were registered for. */
public final class HandlerList {
    private static final Map<Class<? extends Event>, List<RegisteredListener>> BY_TYPE = new ConcurrentHashMap<>();
    /** Events that, as in Bukkit, have their own list: listeners of their superclass do not receive them. */
    private static final Set<Class<?>> OWN_LIST = Set.of(PlayerTeleportEvent.class);

    private HandlerList() {}

    /**
     * Any class is accepted, and its listeners reach subclass events. Bukkit rejects a class
     * without a static getHandlerList.
     */
    public static void register(Class<? extends Event> type, RegisteredListener listener) {
        BY_TYPE.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** Listeners of the event's class and its superclasses, LOWEST first, registration order within a priority. */
    public static List<RegisteredListener> handlersFor(Event event) {
        List<RegisteredListener> result = new ArrayList<>();
        for (Class<?> c = event.getClass(); c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            List<RegisteredListener> list = BY_TYPE.get(c);
            if (list != null) result.addAll(list);
            if (OWN_LIST.contains(c)) break;
        }
        result.sort(Comparator.comparing(RegisteredListener::getPriority));
        return result;
    }

    public static void unregisterAll(Listener listener) {
        for (List<RegisteredListener> list : BY_TYPE.values()) list.removeIf(l -> l.getListener() == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        for (List<RegisteredListener> list : BY_TYPE.values()) list.removeIf(l -> l.getPlugin() == plugin);
    }
}
