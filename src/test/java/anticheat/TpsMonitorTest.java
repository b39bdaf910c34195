package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TpsMonitorTest {

    /** Runs ticks of the monitor's clock, each after the given pause. */
    private static void tick(TpsMonitor monitor, int ticks, long pauseMillis) throws InterruptedException {
        for (int i = 0; i < ticks; i++) {
            Thread.sleep(pauseMillis);
            monitor.run();
        }
    }

    @Test
    void ticksPerSecondAreMeasuredOnceTheFiveSecondWindowIsFilled() throws InterruptedException {
        // Null is passed because the test drives the monitor only through run.
        TpsMonitor monitor = new TpsMonitor(null);
        tick(monitor, 2, 300);
        // With fewer ticks than the window holds, even 300 ms gaps read as 20.
        assertEquals(20.0, monitor.getTPS(), "a stall among the first ticks reads as full speed");
        assertEquals(20.0, monitor.getCurrentTPS());
        // The 300 ms gaps count as a stall within the last 2 s.
        assertTrue(monitor.hadRecentStall(2000));

        // The 100th tick fills the window, 5 s after the one before: 99 ticks in more than 5 s.
        tick(monitor, 97, 0);
        tick(monitor, 1, 5000);
        double fiveSeconds = monitor.getTPS();
        assertTrue(fiveSeconds < 19.8, "5 s TPS " + fiveSeconds);
        // The single 5 s gap alone pulls the current rate below 4.
        assertTrue(monitor.getCurrentTPS() < 4.0, "current TPS " + monitor.getCurrentTPS());
    }
}
