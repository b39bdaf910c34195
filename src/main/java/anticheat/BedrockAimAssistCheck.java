package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.entity.Player;

/**
 * Bedrock aim assist: while fighting, the view stays locked on the target's centre even as the
 * player turns. A person aims somewhere on the hitbox and drifts; an aim bot keeps the offset
 * near zero turn after turn.
 */
public class BedrockAimAssistCheck extends Check {

    static final String NAME = "BedrockAimAssist";
    static final double ALERT_BUFFER = 3.0;
    /** Only samples where the view turned at least this much (degrees) show tracking. */
    private static final double MIN_TURN = 2.0;
    /**
     * A sample with an offset under 1.5 degrees from the target's centre counts as locked.
     */
    private static final double LOCK_OFFSET = 1.5;
    private static final int MIN_SAMPLES = 8;
    /** Turning samples are counted over this window (ms); the checks run every 5 ticks. */
    private static final long WINDOW_MS = 1000L;
    /**
     * The comparison is int against double, so 10 turning samples need 9 locked, since 8.5 is
     * rounded up.
     */
    private static final double LOCK_SHARE = 0.85;

    @Override public String getCheckName() { return "AimAssist"; }
    @Override public String getCategory() { return "bedrock"; }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        Main plugin = Main.getInstance();
        BedrockSessionTracker.CombatSession session = BedrockSessionTracker.of(plugin, player);
        if (session == null || data == null) return;
        long now = System.currentTimeMillis();
        // The one-second window overlaps earlier runs and its samples are counted again. Only
        // fresh requires a sample newer than the last run.
        long since = session.advance(NAME, now);

        int turning = 0;
        int fresh = 0;
        int locked = 0;
        double offsetSum = 0.0;
        for (BedrockSessionTracker.CombatSession.Aim aim : session.aims()) {
            // A view that barely turned stays on a target trivially, so only turning samples
            // count.
            if (now - aim.time() > WINDOW_MS || aim.turn() < MIN_TURN) continue;
            turning++;
            if (aim.time() > since) fresh++;
            offsetSum += aim.offset();
            if (aim.offset() < LOCK_OFFSET) locked++;
        }
        // With too few turning samples or nothing new, the buffer only decays slowly.
        if (turning < MIN_SAMPLES || fresh == 0) {
            data.decrementBuffer(NAME, 0.05);
            return;
        }
        if (locked >= turning * LOCK_SHARE) {
            data.incrementBuffer(NAME, 1.0);
            if (data.getBuffer(NAME) > ALERT_BUFFER) {
                plugin.sendAlert(player, NAME, String.format("locked %d/%d turns, mean offset=%.2f",
                        locked, turning, offsetSum / turning), null);
                // From 1.0, three more locked runs are needed to pass 3.0 again.
                data.setBuffer(NAME, 1.0);
            }
        } else {
            data.decrementBuffer(NAME, 0.5);
        }
    }
}
