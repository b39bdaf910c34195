package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * The risk of each player from the evidence the simulation checks hand in: hard evidence weighs
 * more than soft, and the risk halves every few seconds without new evidence. The risk decides
 * the action: none, a log entry, or a setback to a safe location. A teleport or a setback starts
 * the risk again.
 */
public final class RiskEngine {

    public enum RiskAction { NONE, LOG, SETBACK }

    private static final RiskEngine INSTANCE = new RiskEngine();
    private static final double HARD_WEIGHT = 1.0D;
    private static final double SOFT_WEIGHT = 0.4D;
    private static final double HALF_LIFE_MS = 5000.0D;
    private static final double LOG_AT = 1.0D;
    private static final double SETBACK_AT = 3.0D;

    private final Map<String, Risk> risks = new ConcurrentHashMap<>();

    private RiskEngine() {
    }

    public static RiskEngine instance() {
        return INSTANCE;
    }

    /** Adds the evidence to the player's risk and returns the action the risk now calls for. */
    public RiskAction decide(String playerId, Evidence evidence) {
        if (playerId == null || evidence == null) return RiskAction.NONE;
        long now = System.currentTimeMillis();
        double weight = evidence == Evidence.HARD ? HARD_WEIGHT : SOFT_WEIGHT;
        double score = risks.compute(playerId, (id, risk) -> (risk == null ? new Risk() : risk).add(weight, now)).score;
        if (score >= SETBACK_AT) return RiskAction.SETBACK;
        return score >= LOG_AT ? RiskAction.LOG : RiskAction.NONE;
    }

    /** A setback sends the player to the safe location for {@code location} when rollback is on; the other actions only inform. */
    public void apply(RiskAction action, Player player, PlayerData data, Location location) {
        Main plugin = Main.getInstance();
        if (action != RiskAction.SETBACK || player == null || data == null || plugin == null
                || !plugin.isRollbackEnabled() || plugin.getRollbackManager() == null) {
            return;
        }
        plugin.getRollbackManager().teleportToSafeLocation(player, data, location != null ? location : player.getLocation());
        risks.remove(player.getUniqueId().toString());
    }

    public void onTeleport(String playerId) {
        if (playerId != null) risks.remove(playerId);
    }

    private static final class Risk {
        double score;
        long updated;

        Risk add(double weight, long now) {
            if (updated > 0L && now > updated) score *= Math.pow(0.5D, (now - updated) / HALF_LIFE_MS);
            score += weight;
            updated = now;
            return this;
        }
    }
}
