/*
 * Queues hits in PacketReachQueueEngine and judges them later with resolveDue, against the target
 * positions stored in PositionHistory2. resolveDue takes the current time and returns a verdict
 * for each hit it flags. A hit is not judged at once: the first test shows it held at 1020 and
 * judged at 1050. hitOnTargetAt fixes the attacker's eyes at (0, 65.62, 0), the time at 1000 and
 * the box at 0.6 by 1.8, so each test varies only x and the history.
 */
package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

class PacketReachQueueEngineTest {
    private final UUID attacker = UUID.randomUUID();
    private final UUID target = UUID.randomUUID();

    /** A hit at time 1000 from eyes at (0, 65.62, 0) on a player-sized target now standing at x. */
    private PacketReachQueueEngine.PendingHit hitOnTargetAt(double x) {
        return new PacketReachQueueEngine.PendingHit(attacker, target, 1000L, 200L, 0.0, 65.62, 0.0,
                x, 64.0, 0.0, 0.6, 1.8, PacketReachQueueEngine.MAX_REACH);
    }

    @Test
    void aHitBeyondReachOfEveryRecordedPositionIsFlagged() {
        PositionHistory2 history = new PositionHistory2();
        for (long t = 700; t <= 1000; t += 50) history.record(target, t, new Location(null, 5.5, 64.0, 0.0));
        PacketReachQueueEngine engine = new PacketReachQueueEngine(null);
        engine.enqueue(hitOnTargetAt(5.5));

        // At 1020 nothing is judged yet; at 1050 the same hit is.
        assertTrue(engine.resolveDue(1020L, history).isEmpty(), "judged before its positions settled");
        List<PacketReachQueueEngine.Verdict> flagged = engine.resolveDue(1050L, history);
        assertEquals(1, flagged.size());
        assertEquals(attacker, flagged.get(0).attacker());
        // Every position recorded from 700 to 1000 has the target at x 5.5, and the verdict gives
        // a distance of 5.1.
        assertEquals(5.1, flagged.get(0).distance(), 1e-6);
    }

    @Test
    void aHitOnWhereTheTargetWasWithinTheLatencyWindowIsNotFlagged() {
        PositionHistory2 history = new PositionHistory2();
        history.record(target, 850L, new Location(null, 2.5, 64.0, 0.0));
        // The record at 850, 150 ms before the hit, has the target at x 2.5, close enough to clear
        // it. This holds even though the target later stands at 5.5 and then 9.0.
        history.record(target, 980L, new Location(null, 5.5, 64.0, 0.0));
        history.record(target, 1400L, new Location(null, 9.0, 64.0, 0.0));
        PacketReachQueueEngine engine = new PacketReachQueueEngine(null);
        engine.enqueue(hitOnTargetAt(5.5));
        assertTrue(engine.resolveDue(1100L, history).isEmpty());
    }

    @Test
    void aSmallExcessFlagsOnlyWhenItRepeats() {
        PositionHistory2 history = new PositionHistory2();
        PacketReachQueueEngine engine = new PacketReachQueueEngine(null);
        engine.enqueue(hitOnTargetAt(3.7));
        // With no positions recorded, the first hit at 3.7 gives no verdict and the identical
        // second one gives exactly one.
        assertTrue(engine.resolveDue(2000L, history).isEmpty());
        engine.enqueue(hitOnTargetAt(3.7));
        assertEquals(1, engine.resolveDue(2000L, history).size());
    }
}
