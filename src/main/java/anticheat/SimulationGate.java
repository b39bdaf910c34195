package anticheat;

import com.alpha.novaac.Main;

/**
 * Whether the simulation checks may judge movement: the anticheat and its movement detection are
 * on, and the runtime mode does not leave movement to another anticheat (AUTOMATIC).
 */
public final class SimulationGate {

    private SimulationGate() {
    }

    /**
     * A null plugin, a disabled anticheat or missing settings all answer false, so simulation
     * never runs without detection settings.
     */
    public static boolean simulationAllowed(Main plugin) {
        if (plugin == null || !plugin.isAnticheatEnabled()) return false;
        DetectionSettings flags = plugin.pipelineFlags();
        return flags != null && flags.movement && !plugin.isAutomaticRuntime();
    }
}
