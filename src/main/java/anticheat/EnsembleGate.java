package anticheat;

import com.alpha.novaac.Main;

import java.util.Locale;

import org.bukkit.entity.Player;

/**
 * Decides whether a flag counts, from the ensemble of the player's evidence: the flag's own
 * confidence, the same check repeating (through the {@link FalsePositiveFilter}), recent counted
 * alerts in the same domain and corroboration from other checks. Checks with heuristic evidence
 * only need a higher score than those with hard evidence.
 */
public final class EnsembleGate {

    /** The family of checks whose signals support each other. */
    public enum SignalDomain { MOVEMENT, COMBAT, WORLD, PACKET, BEDROCK, MISC }

    /** Whether the flag counts, the ensemble's score (on the confidence scale) and its domain. */
    public record GateResult(boolean allow, double score, SignalDomain domain) {}

    /**
     * Counted alerts of the same domain within this window add to the score, and only four of them
     * count.
     */
    private static final long DOMAIN_WINDOW_MS = 30_000L;
    private static final double REPEAT_WEIGHT = 0.5;
    private static final double DOMAIN_WEIGHT = 0.15;
    private static final double CROSS_CHECK_WEIGHT = 0.6;
    private static final double HARD_NEEDED = 1.0;
    private static final double HEURISTIC_NEEDED = 1.6;

    private EnsembleGate() {}

    /** info is not scored here; the caller scores its wording. */
    public static GateResult evaluate(Player player, PlayerData data, String category, String check,
                                      String info, double confidence) {
        SignalDomain domain = domainOf(category, check);
        long now = System.currentTimeMillis();
        Main plugin = Main.getInstance();
        FalsePositiveFilter filter = plugin == null ? null : plugin.getFalsePositiveFilter();
        String key = category + "." + check;
        // Without the filter the flag counts as the first of its kind, so it gets no repeat bonus
        // and is never held back.
        int repeats = filter == null ? 1 : filter.record(player, key, now);
        // The filter must also pass, so no score can override a held-back flag.
        boolean real = filter == null || filter.passes(player, key, confidence, repeats);

        // Example: confidence 0.6, three repeats, two domain signals and no cross-check bonus give
        // 0.6 + 0.5*2 + 0.15*2 = 1.9. That is enough for both hard (1.0) and heuristic (1.6)
        // checks. Repeats past four and signals past four add nothing more.
        double score = confidence + REPEAT_WEIGHT * Math.min(3, repeats - 1)
                + DOMAIN_WEIGHT * Math.min(4, data.countRecentSignals(
                        "ensemble-" + domain.name().toLowerCase(Locale.ROOT), now, DOMAIN_WINDOW_MS))
                + CROSS_CHECK_WEIGHT * data.getCrossCheckCorrelationBonus();
        CheckRegistry.CheckDefinition definition = CheckRegistry.definitionFor(category, check);
        // A check missing from the registry is scored as hard evidence and needs only 1.0.
        boolean heuristic = definition != null && "heuristic".equals(definition.evidence());
        return new GateResult(real && score >= (heuristic ? HEURISTIC_NEEDED : HARD_NEEDED), score, domain);
    }

    private static SignalDomain domainOf(String category, String check) {
        String cat = CheckRegistry.normalize(category);
        String name = CheckRegistry.normalize(check);
        switch (cat) {
            case "bedrock": return SignalDomain.BEDROCK;
            case "combat": return SignalDomain.COMBAT;
            case "block": return SignalDomain.WORLD;
            case "exploit": return SignalDomain.PACKET;
            case "movement":
                // These movement checks support packet signals, not movement ones.
                return name.equals("badpackets") || name.equals("timer") || name.equals("blink")
                        ? SignalDomain.PACKET : SignalDomain.MOVEMENT;
            default: return SignalDomain.MISC;
        }
    }
}
