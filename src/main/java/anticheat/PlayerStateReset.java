package anticheat;

import org.bukkit.entity.Player;

/** Clears the per-player state the shared static helpers keep, when a player's session ends. */
public final class PlayerStateReset {
    private PlayerStateReset() { }

    /**
     * A null player is ignored; this clears only the exemption state ExemptionChecker keeps for
     * the player.
     */
    public static void cleanup(Player player) {
        if (player == null) return;
        ExemptionChecker.forget(player.getUniqueId());
    }
}
