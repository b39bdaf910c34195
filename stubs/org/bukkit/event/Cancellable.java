// Stand-in for the Bukkit API (org.bukkit.event.Cancellable).
package org.bukkit.event;

/** An event whose action the server skips or undoes when cancelled. */
public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
