/*
 * Runs a prediction for a player's move, with or without locations and an exemption.
 */
package anticheat;

import org.bukkit.Location;

public interface PhysicsRunner {
    public PredictionContext run(PlayerData data, MoveInput input);

    public PredictionContext run(PlayerData data, MoveInput input, Location from, Location to, Exemption exemption);
}
