package anticheat;

/**
 * Immutable work budget for one movement packet: a candidate limit and a depth limit
 * (each at least 1) and a {@link System#nanoTime()} deadline.
 */
public final class MovementBudget {

    private final int candidateLimit;
    private final int depthLimit;
    private final long deadlineNanos;

    public MovementBudget(int maxCandidates, int maxDepth, long deadlineNanos) {
        // Limits are clamped to at least 1, so a zero or negative request still allows one
        // candidate and one level.
        this.candidateLimit = Math.max(1, maxCandidates);
        this.depthLimit = Math.max(1, maxDepth);
        this.deadlineNanos = deadlineNanos;
    }

    public static MovementBudget of(int maxCandidates) {
        // The deadline is 50,000 ns (50 microseconds) after creation, with a fixed depth of 4.
        return new MovementBudget(maxCandidates, 4, System.nanoTime() + 50_000L);
    }

    public static MovementBudget unlimited() {
        // nanoTime can never exceed Long.MAX_VALUE, so this budget never expires.
        return new MovementBudget(96, 8, Long.MAX_VALUE);
    }

    public int maxCandidates() {
        return candidateLimit;
    }

    public int maxDepth() {
        return depthLimit;
    }

    public boolean expired() {
        return System.nanoTime() > deadlineNanos;
    }

    public int remainingCandidates(int used) {
        // This is never negative, even when used exceeds the limit.
        return Math.max(0, candidateLimit - used);
    }
}
