// Stand-in for the Bukkit API (org.bukkit.event.Event): listeners are kept in HandlerList, with no per-event boilerplate.
package org.bukkit.event;

/** Something that happened, which listeners are told about. */
public abstract class Event {
    private final boolean async;

    protected Event() { this(false); }

    protected Event(boolean isAsync) { this.async = isAsync; }

    public String getEventName() { return getClass().getSimpleName(); }

    public final boolean isAsynchronous() { return async; }
}
