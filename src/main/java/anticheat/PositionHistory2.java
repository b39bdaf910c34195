package anticheat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;

/**
 * Past positions of each entity over the last second, so a hit can be judged against where the
 * target was when the attacker saw it. A change of world drops the entity's older positions.
 */
public final class PositionHistory2 {
    private static final long KEEP_MS = 1000L;
    private static final int MAX_SAMPLES = 60;

    private final Map<UUID, Deque<Sample>> history = new ConcurrentHashMap<>();

    public void record(UUID entity, long time, Location location) {
        // The world is null when the location has none; it then matches only another null.
        UUID world = location.getWorld() == null ? null : location.getWorld().getUID();
        Deque<Sample> samples = history.computeIfAbsent(entity, id -> new ArrayDeque<>());
        // Each entity's deque is its own lock; between takes the same lock to read it.
        synchronized (samples) {
            Sample last = samples.peekLast();
            // A change of world, including to or from no world, drops every older sample, so one
            // list never mixes positions of two worlds.
            if (last != null && (last.world() == null ? world != null : !last.world().equals(world))) {
                samples.clear();
            }
            samples.addLast(new Sample(time, world, location.getX(), location.getY(), location.getZ()));
            // Trims from the oldest end to at most 60 samples, none older than 1000 ms before this
            // one. The sample just added always survives, so peekFirst never returns null here.
            while (samples.size() > MAX_SAMPLES || samples.peekFirst().time() < time - KEEP_MS) {
                samples.removeFirst();
            }
        }
    }

    /**
     * The positions the entity held from {@code from} to {@code to}: the samples taken in that
     * span and the one already in force at {@code from}.
     */
    public List<Sample> between(UUID entity, long from, long to) {
        List<Sample> result = new ArrayList<>();
        Deque<Sample> samples = history.get(entity);
        if (samples == null) return result;
        synchronized (samples) {
            Sample before = null;
            for (Sample sample : samples) {
                // Relies on samples being appended in time order: each later sample at or before
                // from replaces the last, so before ends as the one in force at from.
                if (sample.time() <= from) {
                    before = sample;
                } else if (sample.time() <= to) {
                    result.add(sample);
                }
            }
            // The sample in force at from goes first, so the result stays in time order.
            if (before != null) result.add(0, before);
        }
        return result;
    }

    public void clear(UUID entity) {
        history.remove(entity);
    }

    /** A position (feet) of an entity at a time (ms). */
    public record Sample(long time, UUID world, double x, double y, double z) {
    }
}
