package anticheat;

import org.bukkit.entity.Player;

/**
 * Exemptions in force for one movement tick: teleport, velocity and movement (flying, creative,
 * vehicle, bypass permission). Each is set when the caller forces it or the player's data says so.
 */
public record Exemption(long timestamp, boolean teleport, boolean velocity, boolean movement) {

    public static Exemption create(Player player, PlayerData data, long timestamp,
                                   boolean teleport, boolean velocity, boolean movement) {
        boolean dataTeleport = data != null && data.isTeleportExempt();
        boolean dataVelocity = data != null && data.isVelocityExempt();
        // Without data, only the movement exemption is looked up, from permissions. Teleport and
        // velocity then come only from the caller's flags.
        boolean dataMovement = data != null ? data.isMovementExempt()
                : player != null && ExemptionChecker.isPlayerExempt(player, ExemptionChecker.ExemptionType.MOVEMENT);
        // Caller flags and data flags are ORed, so either can grant an exemption and neither can
        // remove one.
        return new Exemption(timestamp, teleport || dataTeleport, velocity || dataVelocity, movement || dataMovement);
    }
}
