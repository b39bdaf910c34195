package anticheat;

import java.util.List;

/**
 * Emits yaw-variant branches around a scenario step. The primary candidate
 * uses the context's computed base yaw; when the player's from-location yaw
 * differs from it by at least half a degree, a second candidate with the
 * from-location yaw is emitted as well.
 */
public final class YawBranch implements BranchStrategy {

    @Override
    public void branch(MovementContext context, MovementSnapshot base, List<MovementSnapshot> out) {
        if (base == null || out == null) {
            return;
        }
        // Without a context, the base snapshot's own yaw is kept.
        float yaw = (context != null) ? context.baseYaw : base.yaw;

        int maxCandidates;
        // Values below 1 are clamped to 1, which suppresses the alternate candidate; with no
        // context the limit is 2.
        maxCandidates = (context != null) ? Math.max(1, context.maxYawCandidates) : 2;

        if (context != null && context.from != null && maxCandidates > 1) {
            float real = context.from.getYaw();
            // The negated less-than also treats a NaN difference as differing, so the alternate is
            // emitted.
            if (!(Math.abs(normalizeYaw(real - yaw)) < 0.5F)) {
                MovementSnapshot primary = new MovementSnapshot();
                primary.copyFrom(base);
                primary.yaw = yaw;
                out.add(primary);

                MovementSnapshot alt = new MovementSnapshot();
                alt.copyFrom(base);
                alt.yaw = context.from.getYaw();
                out.add(alt);
                return;
            }
        }

        MovementSnapshot primary = new MovementSnapshot();
        primary.copyFrom(base);
        primary.yaw = yaw;
        out.add(primary);
    }

    private static float normalizeYaw(float yaw) {
        // Java's % keeps the sign of the dividend, so both bounds are needed: -350 becomes 10, and
        // 190 becomes -170.
        float value = yaw % 360.0F;
        if (value >= 180.0F) {
            value -= 360.0F;
        }
        if (value < -180.0F) {
            value += 360.0F;
        }
        return value;
    }
}
