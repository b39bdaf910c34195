package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
    void ticksPerSecondAreMeasuredFromTheTickClock() throws InterruptedException {
        TpsMonitor monitor = new TpsMonitor(null);
        assertEquals(20.0, monitor.getTPS(), "no measure yet counts as healthy");

        tick(monitor, 8, 20);
        assertEquals(20.0, monitor.getCurrentTPS(), "faster ticks are capped at 20");
        assertEquals(1.0, monitor.getScaleFactor());
        assertFalse(monitor.hadRecentStall(2000));

        // 100 ms per tick: 10 ticks per second over the last second
        tick(monitor, 21, 100);
        double current = monitor.getCurrentTPS();
        assertTrue(current > 8.5 && current <= 10.0, "current TPS " + current);
        double fiveSeconds = monitor.getTPS();
        assertTrue(fiveSeconds > current && fiveSeconds < 20.0, "5 s TPS " + fiveSeconds);
        assertEquals(Math.min(2.0, 20.0 / fiveSeconds), monitor.getScaleFactor(), 1e-9);
        assertFalse(monitor.hadRecentStall(2000), "100 ms between ticks is slow, not a stall");

        tick(monitor, 1, 300);
        assertTrue(monitor.hadRecentStall(2000));
    }
}
