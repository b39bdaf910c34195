/*
 * Turns a movement packet into inputs for prediction. The two-argument run builds the current
 * location from the MoveInput and the previous one from the last client state, creates an
 * Exemption, and passes them to the five-argument run. That run forwards to one
 * PredictionProcessor, built with the plugin in the constructor and reused for every call.
 */
package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Movement {@link PhysicsRunner} that delegates all prediction work to
 * {@link PredictionProcessor}.
 */
public final class PlayerMovementCheck implements PhysicsRunner {

    private final Main plugin;
    private final PredictionProcessor processor;

    public PlayerMovementCheck(Main plugin) {
        this.plugin = plugin;
        this.processor = new PredictionProcessor(plugin);
    }

    /**
     * Builds the previous client location (when one is known) and the current location
     * from {@link MoveInput}, then delegates to {@link PredictionProcessor}.
     */
    @Override
    public PredictionContext run(PlayerData data, MoveInput input) {
        // Missing data or input yields an empty built context instead of an exception.
        if (data == null || input == null) return PredictionContext.builder().build();
        Player player = data.getPlayer();
        // Without a player or world both locations stay null, so the processor receives null
        // locations.
        Location to = player != null && player.getWorld() != null
            ? new Location(player.getWorld(), input.x(), input.y(), input.z(), input.yaw(), input.pitch())
            : null;
        // Until the last client state is initialized, from equals to, so the first packet shows
        // zero displacement.
        Location from = to;
        if (data.lastClient().initialized && to != null) {
            from = new Location(to.getWorld(), data.lastClient().x, data.lastClient().y, data.lastClient().z,
                data.lastClient().yaw, data.lastClient().pitch);
        }
        // With no player, the exemption passed on is null.
        Exemption exemption = player != null
            ? Exemption.create(player, data, input.timestampPacket(), false, false, false)
            : null;
        return run(data, input, from, to, exemption);
    }

    @Override
    public PredictionContext run(PlayerData data, MoveInput input, Location from, Location to, Exemption exemption) {
        return processor.process(data, input, from, to, exemption);
    }

    /** Delegates to {@link PredictionProcessor#assemble}. */
    public static PredictionContext assemble(MoveInput input, HistorySnapshot before, double clientDx, double clientDy, double clientDz, DeviationResult result, boolean sneaking, boolean sprinting, boolean swimming, Uncertainty uncertainty) {
        return PredictionProcessor.assemble(input, before, clientDx, clientDy, clientDz, result, sneaking, sprinting, swimming, uncertainty);
    }
}
