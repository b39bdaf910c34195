package anticheat;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Scores how machine-like a series of rotation changes is, from 0 (human) to 1: turning with a
 * pitch that never moves, turning in steps of the same size again and again, and large snaps.
 * The weights, the sample minimum and the flag threshold can be set in {@code aim.yml} in the
 * data folder.
 */
public final class AimScorer {
    /** Yaw changes below this (degrees) are not counted as turning. */
    private static final float TURNING = 0.5f;
    /**
     * A turn of at least this many degrees of yaw counts as a snap.
     */
    private static final float SNAP = 40.0f;

    private static volatile double flatPitchWeight = 0.4;
    private static volatile double repeatWeight = 0.4;
    private static volatile double snapWeight = 0.2;
    private static volatile int minSamples = 20;
    private static volatile double threshold = 0.7;

    private AimScorer() {
    }

    public static void loadConfig(File dataFolder) {
        File file = new File(dataFolder, "aim.yml");
        // Without the file every setting keeps its current value, and a key missing from the file
        // keeps its current value too.
        if (!file.isFile()) return;
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        flatPitchWeight = config.getDouble("weights.flat-pitch", flatPitchWeight);
        repeatWeight = config.getDouble("weights.repeated-step", repeatWeight);
        snapWeight = config.getDouble("weights.snap", snapWeight);
        // At least 2, so that turns - 1 in the score is never zero.
        minSamples = Math.max(2, config.getInt("min-samples", minSamples));
        threshold = config.getDouble("flag-threshold", threshold);
    }

    /** The score at or above which a series counts as aim assistance. */
    public static double threshold() {
        return threshold;
    }

    /**
     * Scores absolute yaw and pitch changes of consecutive ticks (same length, same order); 0 when
     * fewer than the minimum of them are turns.
     */
    public static double scoreReplay(List<Float> yawDeltas, List<Float> pitchDeltas) {
        int size = Math.min(yawDeltas.size(), pitchDeltas.size());
        int turns = 0;
        int flatPitch = 0;
        int repeated = 0;
        int snaps = 0;
        // Turns are absolute values, so -1 means that no turn has been seen yet.
        float previousTurn = -1.0f;
        for (int i = 0; i < size; i++) {
            float yaw = Math.abs(yawDeltas.get(i));
            if (yaw < TURNING) continue;
            turns++;
            if (pitchDeltas.get(i) == 0.0f) flatPitch++;
            if (yaw >= SNAP) snaps++;
            // Compared with the previous turn only; ticks below the turning limit in between are
            // skipped, not counted as a break.
            if (previousTurn >= 0.0f && Math.abs(yaw - previousTurn) < 0.01f) repeated++;
            previousTurn = yaw;
        }
        if (turns < minSamples) return 0.0;
        // With 20 turns, 10 of them flat, 19 repeats and 2 snaps: 0.4 * 10/20 + 0.4 * 19/19 + 0.2
        // * 2/20 = 0.62. Configured weights may add up to more than 1, hence the clamp below.
        double score = flatPitchWeight * flatPitch / turns
                + repeatWeight * repeated / (turns - 1)
                + snapWeight * snaps / turns;
        return Math.max(0.0, Math.min(1.0, score));
    }
}
