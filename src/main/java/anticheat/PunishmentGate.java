package anticheat;

import org.bukkit.entity.Player;

/**
 * The two gates an alert passes: whether a flag counts at all (the ensemble of the player's
 * signals decides, see {@link EnsembleGate}), and whether a counted violation may be punished.
 */
public final class PunishmentGate {
    private PunishmentGate() {}

    /** Whether the flag is recorded, with the ensemble's score and domain. */
    public static EnsembleGate.GateResult gate(Player player, PlayerData data, String category, String check,
                                               String info, double confidence) {
        return EnsembleGate.evaluate(player, data, category, check, info, confidence);
    }

    /**
     * A violation may be punished once its VL reaches the threshold; a check with heuristic
     * evidence only also needs corroboration from other checks.
     */
    public static boolean allowPunishment(PlayerData data, String category, String check, int vl, int threshold,
                                          boolean heuristicOnly, boolean heuristicCorroborated) {
        // Without data there is never punishment. A VL equal to the threshold is enough, e.g. VL
        // 10 at threshold 10.
        if (data == null || vl < threshold) return false;
        // Checks that are not heuristic-only pass on VL alone.
        return !heuristicOnly || heuristicCorroborated;
    }
}
