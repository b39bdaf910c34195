package anticheat;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Scheduling for the plug-in's background passes: a pass runs on the global (main) thread and
 * hands each player's share of the work to that player's own scheduler. Delays and periods are
 * in ticks; both go through {@link FoliaScheduler}.
 */
public final class AsyncTasks {
    /**
     * No instances. Each method returns FoliaScheduler's task handle as it is.
     */
    private AsyncTasks() {}

    public static Object runLater(Plugin plugin, Runnable task, long delay) {
        return FoliaScheduler.runLater(plugin, task, delay);
    }

    public static Object runTimer(Plugin plugin, Runnable task, long delay, long period) {
        return FoliaScheduler.runTimer(plugin, task, delay, period);
    }

    /**
     * For work that touches this player, run on that player's scheduler.
     */
    public static Object runForEntity(Plugin plugin, Player player, Runnable task) {
        return FoliaScheduler.runForEntity(plugin, player, task);
    }

    public static Object runForEntityLater(Plugin plugin, Player player, Runnable task, long delay) {
        return FoliaScheduler.runForEntityLater(plugin, player, task, delay);
    }
}
