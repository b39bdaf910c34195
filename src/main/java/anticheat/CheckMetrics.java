package anticheat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Counters of the check framework: the alerts of each check, and for the checks that run a
 * shadow (facade) decision beside their own, how often the two agree on whether a move stayed
 * inside the legal space.
 */
public final class CheckMetrics {

    /**
     * Keys are normalized, so "Reach" and " reach" count together, and a null name counts under
     * "".
     */
    private static final Map<String, LongAdder> ALERTS = new ConcurrentHashMap<>();
    private static final Map<String, Shadow> SHADOWS = new ConcurrentHashMap<>();

    private CheckMetrics() {
    }

    public static void recordAlert(String check) {
        ALERTS.computeIfAbsent(CheckRegistry.normalize(check), k -> new LongAdder()).increment();
    }

    /** One decision of both: the check's own ({@code local}) and the shadow's ({@code facade}). */
    public static void recordFacadeShadow(String check, boolean localInsideLegalSpace, boolean facadeInsideLegalSpace) {
        Shadow shadow = SHADOWS.computeIfAbsent(CheckRegistry.normalize(check), k -> new Shadow());
        // The two counters are raised separately, so a read between them can see a decision
        // without its disagreement.
        shadow.decisions.increment();
        // A disagreement in either direction counts once.
        if (localInsideLegalSpace != facadeInsideLegalSpace) shadow.disagreements.increment();
    }

    private static final class Shadow {
        final LongAdder decisions = new LongAdder();
        final LongAdder disagreements = new LongAdder();
    }
}
