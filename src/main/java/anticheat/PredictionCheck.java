package anticheat;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * The predictor of one movement domain ({@link DomainSelector#specialized}): whether it covers a
 * move, and its prediction of that move from the player's last client state.
 */
public interface PredictionCheck {

    CheckDomain domain();

    /**
     * When this is false, the move is taken as the client made it.
     */
    boolean accepts(Player player, PlayerData data, MoveInput input, HistorySnapshot state);

    /** The predicted move and how far the move from {@code from} to {@code to} lies beyond it. */
    DeviationResult predict(Player player, PlayerData data, Location from, Location to, HistorySnapshot before);
}
