package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * One prediction step. The predictor {@link DomainSelector} picks for the move (ground and air,
 * water, lava, elytra, riptide, vehicle) predicts it from the player's last client state, the
 * simulation's tolerance is added, and the result is assembled into the {@link PredictionContext}
 * the checks receive; the player's client and predicted states then move on to the end of the move.
 */
public final class PredictionProcessor {

    /** Farther than this from the last client state, the move starts where the server put the player. */
    private static final double SAME_POSITION = 1.0E-4D;

    private final Main plugin;

    public PredictionProcessor(Main plugin) {
        this.plugin = plugin;
    }

    public PredictionContext process(PlayerData data, MoveInput input, Location from, Location to, Exemption exemption) {
        // Without data or input, nothing is simulated and no player state changes; the context
        // carries only the input.
        if (data == null || input == null) return PredictionContext.builder().input(input).build();
        Player player = data.getPlayer();
        // startOf may clear rewindHistory after a teleport. It runs before this push, so the start
        // of this move survives the clear.
        HistorySnapshot before = startOf(data, from);
        data.rewindHistory().push(before);
        double dx = 0.0D;
        double dy = 0.0D;
        double dz = 0.0D;
        // The delta comes from the two locations. Without them it comes from the input against the
        // start state. With neither it stays zero.
        if (from != null && to != null) {
            dx = to.getX() - from.getX();
            dy = to.getY() - from.getY();
            dz = to.getZ() - from.getZ();
        } else if (before.initialized) {
            dx = input.x() - before.x;
            dy = input.y() - before.y;
            dz = input.z() - before.z;
        }
        DeviationResult result = predict(player, data, input, from, to, before, exemption, dx, dy, dz);
        PredictionContext context = assemble(input, before, dx, dy, dz, result,
                player != null && player.isSneaking(), player != null && player.isSprinting(),
                player != null && player.isSwimming(), data.uncertainty());
        // The client state moves to the end of this move, and the delta history records what the
        // client actually moved, before the next move is read.
        data.lastClient().resetFrom(context.afterRef());
        data.clientDeltaHistory().push(context.clientDx(), context.clientDy(), context.clientDz(), context.tickIndex(),
                context.transactionConfirmed());
        // The predicted state takes the client state after the move, then gets the position and
        // velocity the prediction alone gives from the start. E.g. before.x 10 and a predicted dx
        // of 0.2 give x 10.2, whatever the client claimed.
        HistorySnapshot predicted = data.predicted();
        predicted.resetFrom(context.afterRef());
        predicted.x = before.x + context.predictedDx();
        predicted.y = before.y + context.predictedDy();
        predicted.z = before.z + context.predictedDz();
        predicted.velX = context.predictedDx();
        predicted.velY = context.predictedDy();
        predicted.velZ = context.predictedDz();
        return context;
    }

    /**
     * The context of one predicted move: the client state after it (the client's position and
     * ground claim, its motion as the new velocity, what the prediction left unexplained as the
     * residual), the client and predicted motion, their offset, and the result's deviation,
     * tolerance and domain.
     */
    public static PredictionContext assemble(MoveInput input, HistorySnapshot before, double clientDx, double clientDy,
                                             double clientDz, DeviationResult result, boolean sneaking, boolean sprinting,
                                             boolean swimming, Uncertainty uncertainty) {
        // A null start becomes a fresh snapshot, so this also works for a player without history.
        HistorySnapshot start = before == null ? new HistorySnapshot() : before;
        HistorySnapshot after = start.copy();
        // With an input, the client's own position, look and ground claim are used. Without one,
        // the start is moved by the delta.
        if (input != null) {
            after.captureClient(input.x(), input.y(), input.z(), input.yaw(), input.pitch(), input.onGround());
            after.lastTransactionConfirmed = input.transactionAtReceive();
        } else {
            after.applyDelta(clientDx, clientDy, clientDz);
        }
        // The new velocity is the client's motion, not the predicted motion.
        after.velX = clientDx;
        after.velY = clientDy;
        after.velZ = clientDz;
        after.sneaking = sneaking;
        after.sprinting = sprinting;
        after.swimming = swimming;
        after.tickIndex = start.tickIndex + 1;
        // The offset is the client's motion minus the predicted motion on each axis. A null result
        // predicts zero, so all motion is offset. E.g. a client dy of 0.42 against 0.40 predicted
        // leaves 0.02.
        double offsetX = clientDx - (result == null ? 0.0D : result.predictedDx());
        double offsetY = clientDy - (result == null ? 0.0D : result.predictedDy());
        double offsetZ = clientDz - (result == null ? 0.0D : result.predictedDz());
        after.setResidual(offsetX, offsetY, offsetZ);
        return PredictionContext.builder()
                .input(input)
                .before(start)
                .after(after)
                .clientDelta(clientDx, clientDy, clientDz)
                .offset(offsetX, offsetY, offsetZ)
                .uncertainty(uncertainty)
                .fromResult(result)
                .transactionConfirmed(after.lastTransactionConfirmed)
                .tickIndex(after.tickIndex)
                .build();
    }

    /**
     * The client state the move starts from: the last one, moved to the move's origin when the
     * server has put the player elsewhere since (a teleport or setback), with its velocity gone.
     */
    private static HistorySnapshot startOf(PlayerData data, Location from) {
        // A copy, so the stored client state changes only when process resets it after the move.
        HistorySnapshot before = data.lastClient().copy();
        if (from == null) return before;
        // An uninitialized state, or any axis more than 1.0E-4 from the origin, means the server
        // moved the player. The histories then no longer lead here and are cleared, and the
        // velocity starts at zero.
        if (!before.initialized || Math.abs(before.x - from.getX()) > SAME_POSITION
                || Math.abs(before.y - from.getY()) > SAME_POSITION || Math.abs(before.z - from.getZ()) > SAME_POSITION) {
            // The previous ground claim is kept.
            before.captureClient(from.getX(), from.getY(), from.getZ(), from.getYaw(), from.getPitch(), before.onGround);
            data.rewindHistory().clear();
            data.clientDeltaHistory().clear();
            before.velX = 0.0D;
            before.velY = 0.0D;
            before.velZ = 0.0D;
        }
        return before;
    }

    /**
     * Teleports and exempt movement (flight, creative, bypass) are taken as the client made them,
     * and so is a move no predictor covers; riding is exempt from the on-foot simulation only, so
     * the vehicle's move is still predicted.
     */
    private DeviationResult predict(Player player, PlayerData data, MoveInput input, Location from, Location to,
                                    HistorySnapshot before, Exemption exemption, double dx, double dy, double dz) {
        boolean riding = player != null && GameModes.inVehicle(player);
        // A teleport is taken as made even when riding; other exempt movement only when not
        // riding.
        if (exemption != null && (exemption.teleport() || exemption.movement() && !riding)) return asMade(dx, dy, dz);
        // Without a player or both locations, no world can be read.
        if (player == null || from == null || to == null) return DeviationResult.unknownWorld();
        CheckDomain domain = DomainSelector.select(player, data, input, before);
        PredictionCheck predictor = DomainSelector.specialized(domain, data);
        if (predictor == null || !predictor.accepts(player, data, input, before)) return asMade(dx, dy, dz);
        DeviationResult result;
        // The thread-local names the player only while the predictor runs. The finally removes it
        // even when the predictor throws, so it never carries over to the next move on this
        // thread.
        StreakEnforcer.CURRENT_PLAYER.set(player.getUniqueId());
        try {
            result = predictor.predict(player, data, from, to, before);
        } finally {
            StreakEnforcer.CURRENT_PLAYER.remove();
        }
        // A predictor returning null is treated like an unknown world.
        if (result == null) return DeviationResult.unknownWorld();
        // A ground or air move that VectorPredictor finds zero-tolerance eligible gets only the predictor's own tolerance.
        boolean zeroTolerance = domain == CheckDomain.GROUND_AIR
                && VectorPredictor.predict(player, data, from, to, result.uncertainty()).isZeroToleranceEligible;
        SimulationEngine engine = plugin == null ? null : plugin.getSimulationEngine();
        // Without an engine, or for a zero-tolerance move, the predictor's own tolerance stands
        // alone.
        if (engine == null || zeroTolerance) return result;
        // Only the tolerance changes; every other field is carried over as the predictor gave it.
        return new DeviationResult(result.deviation(), result.toleranceUsed() + engine.tolerance(data), result.mode(),
                result.uncertainty(), result.worldKnown(), result.predictedDx(), result.predictedDy(), result.predictedDz(),
                result.unprotected());
    }

    /**
     * A clean result whose prediction equals the client's motion, so its offset comes out zero.
     */
    private static DeviationResult asMade(double dx, double dy, double dz) {
        return DeviationResult.clean().withPredicted(dx, dy, dz);
    }
}
