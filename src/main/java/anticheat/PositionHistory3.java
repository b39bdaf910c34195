/*
 * Keeps a bounded, newest-first trail of cloned player locations, each with its tick, sneak flag,
 * ping and an age counter. record() adds samples at the front, and tickAges() ages every stored
 * sample by one. getHistoryForPing() then picks recent locations whose age fits within a window
 * derived from ping.
 */
package anticheat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.bukkit.Location;

public final class PositionHistory3 {

    /**
     * Once this many samples are stored, each record() drops the oldest ones from the back.
     */
    private static final int MAX_HISTORY_SIZE = 80;

    private final Deque<Sample> history = new ArrayDeque<>();

    public void record(int tick, Location location, boolean sneaking, int ping) {
        if (location == null) return;
        // The location is cloned so later changes to the caller's Location object cannot alter
        // stored history.
        history.addFirst(new Sample(tick, location.clone(), sneaking, ping));
        while (history.size() > MAX_HISTORY_SIZE) {
            history.removeLast();
        }
    }

    public List<Location> getHistoryForPing(int ping) {
        // Converts ping in milliseconds to whole 50 ms ticks. For example, a ping of 120 gives 2,
        // so samples aged up to 6 qualify.
        int targetTicks = Math.max(0, ping / 50);
        List<Location> result = new ArrayList<>();
        for (Sample s : history) {
            int age = s.ageCount;
            if (age <= targetTicks + 4) {
                result.add(s.savedLocation.clone());
            }
            // Returns at most 8 locations, taken in newest-first order.
            if (result.size() >= 8) break;
        }
        return result;
    }

    /**
     * Ages only increase here, and a new sample starts at age 0.
     */
    public void tickAges() {
        for (Sample s : history) {
            s.ageCount++;
        }
    }

    public void clear() { history.clear(); }

    public static final class Sample {
        private final int tick;
        private int ageCount;
        private final Location savedLocation;
        private final boolean wasSneaking;
        private final int ping;

        private Sample(int tick, Location location, boolean sneaking, int ping) {
            this.tick = tick;
            this.savedLocation = location;
            this.wasSneaking = sneaking;
            this.ping = ping;
        }

        public int tick() { return tick; }
        public int ageTicks() { return ageCount; }
        public Location location() { return savedLocation.clone(); }
        public boolean sneaking() { return wasSneaking; }
        public int ping() { return ping; }
    }
}
