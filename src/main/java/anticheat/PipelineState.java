package anticheat;

import com.alpha.novaac.Main;

/**
 * The movement pipeline's switches, as the plug-in's detection settings hold them.
 */
public final class PipelineState {

    private PipelineState() {
    }

    /** The legacy movement heuristics run while movement detection and their own switch are both on. */
    public static boolean legacyMovementHeuristicsEnabled(Main plugin) {
        // A missing plug-in or missing settings reads as switched off, so callers need no null
        // checks of their own.
        if (plugin == null) return false;
        DetectionSettings flags = plugin.pipelineFlags();
        return flags != null && flags.movement && flags.legacyMovementHeuristics;
    }
}
