package anticheat;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Scheduling and teleport helpers for the replay viewer (the viewer's timer, the viewer and the
 * replay stand); they go through {@link FoliaScheduler}.
 */
public final class SchedulerUtil {
    private SchedulerUtil() {}

    public static Object runForEntityTimer(Plugin plugin, Player player, Runnable task, long delay, long period) {
        return FoliaScheduler.runForEntityTimer(plugin, player, task, delay, period);
    }

    public static void cancel(Object task) {
        FoliaScheduler.cancel(task);
    }

    public static void teleport(Entity entity, Location location) {
        if (entity instanceof Player player) FoliaScheduler.teleport(player, location);
        else entity.teleport(location);
    }
}
