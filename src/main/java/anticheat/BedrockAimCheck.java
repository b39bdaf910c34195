/*
 * Scores a Bedrock player's melee hits from the shared combat session. Each newly recorded hit
 * whose view-to-target angle exceeds the limit adds 1 to the buffer. Three distinct targets hit
 * within the last second add 1.5 on each run that saw new hits. Runs with no new hits decay the
 * buffer slowly and clean runs decay it faster; above 3.0 the check alerts and drops the buffer to
 * 1.0.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Bedrock kill aura: hits landed on targets well outside the player's view (a touch screen lets
 * a player tap anything on screen, so touch players get the wider limit), and hits on three or
 * more different targets within one second.
 */
public class BedrockAimCheck extends Check {

    /**
     * This is also the buffer key and the session cursor name, and the aggregator reads this
     * buffer against ALERT_BUFFER.
     */
    static final String NAME = "BedrockKillAura";
    static final double ALERT_BUFFER = 3.0;
    private static final double MAX_ANGLE = 75.0;
    private static final double MAX_ANGLE_TOUCH = 110.0;
    private static final long MULTI_WINDOW_MS = 1000L;
    private static final int MULTI_TARGETS = 3;

    @Override public String getCheckName() { return "KillAura"; }
    @Override public String getCategory() { return "bedrock"; }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        Main plugin = Main.getInstance();
        BedrockSessionTracker.CombatSession session = BedrockSessionTracker.of(plugin, player);
        if (session == null || data == null) return;
        long now = System.currentTimeMillis();
        // Hits stamped at or before the previous run's time were already scored.
        long since = session.advance(NAME, now);
        List<BedrockSessionTracker.CombatSession.Hit> hits = session.hits();

        double limit = data.isMobile() ? MAX_ANGLE_TOUCH : MAX_ANGLE;
        double worstAngle = 0.0;
        boolean fresh = false;
        Set<UUID> recentTargets = new HashSet<>();
        for (BedrockSessionTracker.CombatSession.Hit hit : hits) {
            // Target counting uses every hit in the last second, scored or not, so one cluster of
            // targets can add 1.5 on several runs.
            if (now - hit.time() <= MULTI_WINDOW_MS) recentTargets.add(hit.target());
            if (hit.time() <= since) continue;
            fresh = true;
            if (hit.angle() > limit) {
                worstAngle = Math.max(worstAngle, hit.angle());
                data.incrementBuffer(NAME, 1.0);
            }
        }
        if (!fresh) {
            data.decrementBuffer(NAME, 0.05);
            return;
        }
        if (recentTargets.size() >= MULTI_TARGETS) data.incrementBuffer(NAME, 1.5);
        // A wide angle is always above 75, so 0.0 here means no wide hit this run.
        if (worstAngle == 0.0 && recentTargets.size() < MULTI_TARGETS) data.decrementBuffer(NAME, 0.5);

        if (data.getBuffer(NAME) > ALERT_BUFFER) {
            plugin.sendAlert(player, NAME, String.format("angle=%.1f (max %.0f), targets/s=%d",
                    worstAngle, limit, recentTargets.size()), null);
            data.setBuffer(NAME, 1.0);
        }
    }
}
