package anticheat;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Scheduling and teleport helpers. Work is handed to the server's Bukkit scheduler: sync tasks
 * run on the main thread, which owns every entity and location, and async tasks on the
 * scheduler's thread pool. Delays and periods are in ticks. Each method returns the task handle
 * as an Object, which {@link #cancel(Object)} accepts. {@link #isFolia()} tells whether the
 * server has the regionised scheduler classes.
 */
public final class FoliaScheduler {
    /**
     * This is checked once at class load and only reported by isFolia. The methods below use the
     * Bukkit scheduler either way.
     */
    private static final boolean FOLIA = classExists("io.papermc.paper.threadedregions.RegionizedServer");

    private FoliaScheduler() {}

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isFolia() {
        return FOLIA;
    }

    public static Object run(Plugin plugin, Runnable task) {
        return Bukkit.getScheduler().runTask(plugin, task);
    }

    public static Object runAsync(Plugin plugin, Runnable task) {
        return Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    public static Object runLater(Plugin plugin, Runnable task, long delay) {
        return Bukkit.getScheduler().runTaskLater(plugin, task, delay);
    }

    public static Object runTimer(Plugin plugin, Runnable task, long delay, long period) {
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period);
    }

    public static Object runAsyncTimer(Plugin plugin, Runnable task, long delay, long period) {
        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delay, period);
    }

    /** The main thread owns every location, so the task runs there on the next tick. */
    public static Object runAtLocation(Plugin plugin, Location location, Runnable task) {
        return run(plugin, task);
    }

    public static Object runAtLocationTimer(Plugin plugin, Location location, Runnable task, long delay, long period) {
        // The location is not used, so the timer runs on the main thread like any sync timer.
        return runTimer(plugin, task, delay, period);
    }

    /** The main thread owns every entity, so the task runs there on the next tick. */
    public static Object runForEntity(Plugin plugin, Player player, Runnable task) {
        return run(plugin, task);
    }

    public static Object runForEntityLater(Plugin plugin, Player player, Runnable task, long delay) {
        // The player is not used, so the task runs after delay ticks even if the player has left.
        return runLater(plugin, task, delay);
    }

    public static Object runForEntityTimer(Plugin plugin, Player player, Runnable task, long delay, long period) {
        return runTimer(plugin, task, delay, period);
    }

    /** Cancels a handle returned by this class; null and unknown handles are ignored. */
    public static void cancel(Object task) {
        if (task instanceof BukkitTask bukkitTask) bukkitTask.cancel();
    }

    public static void cancelAll(Plugin plugin) {
        // This cancels every task of the plugin, including those not made through this class.
        Bukkit.getScheduler().cancelTasks(plugin);
    }

    public static boolean isOwnedByCurrentRegion(Player player) {
        // The player is not consulted. On the main thread every entity counts as owned, and on any
        // other thread none does.
        return Bukkit.isPrimaryThread();
    }

    public static boolean isOwnedByCurrentRegion(Location location) {
        return Bukkit.isPrimaryThread();
    }

    public static void teleport(Player player, Location location) {
        // The teleport runs right away, so the caller must be on the thread isOwnedByCurrentRegion
        // reports as owning the player.
        player.teleport(location);
    }

    public static void teleport(Player player, Location location, PlayerTeleportEvent.TeleportCause cause) {
        // The cause is passed on to the teleport event, where listeners can read it.
        player.teleport(location, cause);
    }
}
