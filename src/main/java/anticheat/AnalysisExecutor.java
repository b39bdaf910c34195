package anticheat;

import com.alpha.novaac.Main;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread pool for heavy async analysis tasks.
 * Uses between 4 and 12 threads depending on the available cores.
 * Uses bounded queue with CallerRunsPolicy for graceful backpressure.
 */
public class AnalysisExecutor {

    private final ThreadPoolExecutor executor;

    public AnalysisExecutor(Main plugin) {
        int cores = Runtime.getRuntime().availableProcessors();
        int threadCount = Math.max(4, Math.min(cores, 12));

        AtomicInteger threadNumber = new AtomicInteger(0);

        this.executor = new ThreadPoolExecutor(
            threadCount,
            threadCount,
            60L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(2048),
            runnable -> {
                Thread thread = new Thread(runnable, "NovaAC-Analysis-" + threadNumber.incrementAndGet());
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            },
            new ThreadPoolExecutor.CallerRunsPolicy()
        );

        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Submit a heavy analysis task to the pool.
     */
    public void submitHeavyCheck(Runnable task) {
        if (!executor.isShutdown()) {
            executor.execute(task);
        }
    }

    public void shutdown() {
        if (!executor.isShutdown()) {
            executor.shutdownNow();
            executor.getQueue().clear();
        }
    }

    public int getActiveCount() {
        return executor.getActiveCount();
    }

    public int getQueueSize() {
        return executor.getQueue().size();
    }
}
