// Stand-in Minecraft server: the scheduler (org.bukkit.scheduler.BukkitScheduler, BukkitTask): sync tasks on the ticks, async ones on a pool.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Delays and periods are in ticks (50 ms); a sync task with delay 0 runs at the next tick. */
final class StandInScheduler implements BukkitScheduler {
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<Integer, Task> tasks = new ConcurrentSkipListMap<>();
    private final AtomicInteger threadNo = new AtomicInteger();
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread - " + threadNo.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;

    final class Task implements BukkitTask {
        private final int id = nextId.getAndIncrement();
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private final boolean sync;
        private long nextRun;
        private volatile boolean cancelled;
        private volatile ScheduledFuture<?> future;

        Task(Plugin plugin, Runnable runnable, long delay, long period, boolean sync) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.sync = sync;
            this.nextRun = currentTick + Math.max(0, delay);
        }

        public int getTaskId() { return id; }
        public boolean isCancelled() { return cancelled; }

        public void cancel() {
            cancelled = true;
            tasks.remove(id);
            if (future != null) future.cancel(false);
        }

        void run() {
            if (cancelled) return;
            try {
                runnable.run();
            } catch (Throwable t) {
                Logger.getLogger("Minecraft").log(Level.WARNING, "Task #" + id + " for " + plugin.getName() + " generated an exception", t);
            }
            if (period <= 0) tasks.remove(id);
        }
    }

    /**
     * There is no check here or in async that the plug-in is enabled, unlike CraftBukkit, which
     * throws IllegalPluginAccessException for a disabled plug-in's task.
     */
    private Task sync(Plugin plugin, Runnable r, long delay, long period) {
        Task t = new Task(plugin, r, delay, period, true);
        tasks.put(t.id, t);
        return t;
    }

    private Task async(Plugin plugin, Runnable r, long delay, long period) {
        Task t = new Task(plugin, r, delay, period, false);
        tasks.put(t.id, t);
        // Async timing is wall-clock milliseconds on the pool, not counted by the tick loop as in
        // CraftBukkit, so it can drift from ticks.
        long delayMs = Math.max(0, delay) * 50;
        t.future = period > 0 ? pool.scheduleAtFixedRate(t::run, delayMs, period * 50, TimeUnit.MILLISECONDS)
                : pool.schedule(t::run, delayMs, TimeUnit.MILLISECONDS);
        if (t.cancelled) t.future.cancel(false);
        return t;
    }

    /** Called by the main thread at each tick: runs the sync tasks that are due, in the order they were scheduled. */
    void tick(long tick) {
        currentTick = tick;
        List<Task> due = new ArrayList<>();
        for (Task t : tasks.values()) if (t.sync && t.nextRun <= tick) due.add(t);
        for (Task t : due) {
            if (t.cancelled) continue;
            t.run();
            if (t.period > 0) t.nextRun = tick + t.period;
        }
    }

    void shutdown() {
        for (Task t : tasks.values()) t.cancel();
        pool.shutdownNow();
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return sync(plugin, task, 0, 0); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return sync(plugin, task, delay, 0); }
    /**
     * A negative period also becomes 1 here, so the task repeats each tick; CraftBukkit turns only
     * 0 into 1 and runs a task with a negative period once.
     */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return sync(plugin, task, delay, Math.max(1, period)); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return async(plugin, task, 0, 0); }
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return async(plugin, task, delay, 0); }
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return async(plugin, task, delay, Math.max(1, period)); }

    public void cancelTask(int taskId) {
        Task t = tasks.get(taskId);
        if (t != null) t.cancel();
    }

    public void cancelTasks(Plugin plugin) {
        for (Task t : tasks.values()) if (t.plugin == plugin) t.cancel();
    }
}
