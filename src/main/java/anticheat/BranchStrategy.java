package anticheat;

import java.util.List;

/**
 * Emits branch variants around a scenario step.
 */
public interface BranchStrategy {
    /**
     * Implementations append zero or more variants to out and never clear it.
     */
    void branch(MovementContext context, MovementSnapshot base,
                List<MovementSnapshot> out);

    default boolean deferTruncation() { return false; }
}
