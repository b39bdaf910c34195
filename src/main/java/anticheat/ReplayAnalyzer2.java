/*
 * Replays a recorded movement sequence through a freshly built default check set and collects
 * summary numbers for it. The capture overload hands its arrays to the array overload. That
 * overload builds one prediction context per consecutive pair of samples from the position deltas
 * and dispatches it to the checks. It then chains that context's after-state into the next pair.
 * Yaw and pitch deltas gathered along the way feed a single aim score computed once at the end.
 */
package anticheat;

import java.util.ArrayList;
import java.util.List;

public final class ReplayAnalyzer2 {

    private ReplayAnalyzer2() { }

    /**
     * Mutable result whose numeric fields start at zero, so null or too-short input yields all
     * zeros.
     */
    public static final class ReplayStats {
        public int ticks;
        public int records;
        public double maxHorizontalOffset;
        public double maxVerticalOffset;
        public double aimScore;
        public String fixtureName;
    }

    public static ReplayStats run(MovementCapture capture) {
        ReplayStats stats = new ReplayStats();
        if (capture == null) return stats;
        int len = capture.length();
        // With fewer than two samples there is no pair to replay, but the fixture name is still
        // carried over.
        if (len < 2) {
            stats.fixtureName = capture.name;
            return stats;
        }
        stats = run(capture.x, capture.y, capture.z, capture.yaw, capture.pitch, capture.time, capture.onGround);
        stats.fixtureName = capture.name;
        return stats;
    }

    public static ReplayStats run(double[] x, double[] y, double[] z,
                                   float[] yaw, float[] pitch, long[] time) {
        return run(x, y, z, yaw, pitch, time, null);
    }

    public static ReplayStats run(double[] x, double[] y, double[] z,
                                   float[] yaw, float[] pitch, long[] time,
                                   boolean[] onGround) {
        ReplayStats stats = new ReplayStats();
        if (x == null || y == null || z == null || yaw == null || pitch == null || time == null) return stats;
        // The shortest array bounds the replay, so arrays of mismatched length are truncated
        // rather than rejected.
        int n = Math.min(x.length, Math.min(y.length, Math.min(z.length, Math.min(yaw.length, Math.min(pitch.length, time.length)))));
        if (onGround != null) {
            n = Math.min(n, onGround.length);
        }
        if (n < 2) return stats;

        HistorySnapshot before = new HistorySnapshot();
        CheckSet manager = new CheckSet(null);
        manager.registerDefaults();
        List<Float> yawDeltas = new ArrayList<>();
        List<Float> pitchDeltas = new ArrayList<>();

        // Sample 0 only serves as the baseline, so n samples give n-1 ticks; five samples, for
        // example, end with ticks and records both at 4.
        for (int i = 1; i < n; i++) {
            // Without an onGround array every tick is replayed as airborne.
            boolean ground = onGround != null && onGround[i];
            MoveInput input = new MoveInput(x[i], y[i], z[i], yaw[i], pitch[i], ground, true, true, time[i], 0, 0, false);
            double dx = x[i] - x[i - 1];
            double dy = y[i] - y[i - 1];
            double dz = z[i] - z[i - 1];
            PredictionContext ctx = PredictionProcessor.assemble(input, before, dx, dy, dz, DeviationResult.unknownWorld(), false, false, false, null);
            manager.dispatchPostPrediction(ctx);
            manager.dispatchRotation(ctx);
            StateTracker.from(ctx);
            stats.ticks++;
            stats.records++;
            // Horizontal offset is the Euclidean length of the x and z offsets, so offsets of 3
            // and 4 record 5.
            stats.maxHorizontalOffset = Math.max(stats.maxHorizontalOffset, Math.hypot(ctx.offsetX(), ctx.offsetZ()));
            // The signed vertical offset is used, so downward offsets never raise this maximum
            // above zero.
            stats.maxVerticalOffset = Math.max(stats.maxVerticalOffset, ctx.offsetY());
            // The yaw difference is wrapped so that crossing the seam counts as a short turn: 179
            // to -179 gives -358, which wraps to 2.
            yawDeltas.add((float) Math.abs(normalizeAngle(yaw[i] - yaw[i - 1])));
            pitchDeltas.add(Math.abs(pitch[i] - pitch[i - 1]));
            // The after-state becomes the history for the next tick, so every tick sees the state
            // left by its predecessor.
            before = ctx.after();
        }

        stats.aimScore = AimScorer.scoreReplay(yawDeltas, pitchDeltas);
        return stats;
    }

    /**
     * Maps into [-180, 180). Java's % keeps the dividend's sign, so 190 becomes -170 and -370
     * becomes -10.
     */
    private static double normalizeAngle(double angle) {
        angle %= 360.0;
        if (angle >= 180.0) angle -= 360.0;
        if (angle < -180.0) angle += 360.0;
        return angle;
    }
}
