package anticheat;

import com.alpha.novaac.Main;

import java.util.List;

import org.bukkit.entity.Player;

/**
 * Bedrock movement jitter: the horizontal motion flips to the opposite direction from one move to
 * the next while fast both times. Friction and input acceleration cannot turn 0.15 blocks a tick
 * around within one tick, so repeated flips with no knockback or teleport are a jitter hack.
 */
public class BedrockJitterCheck extends Check {

    static final String NAME = "BedrockJitter";
    static final double ALERT_BUFFER = 4.0;
    private static final double MIN_SPEED = 0.15;
    /** Cosine of the angle between two moves at or below which they point opposite ways. */
    private static final double REVERSAL_COS = -0.5;
    private static final long MAX_GAP_MS = 150L;
    private static final int MIN_REVERSALS = 3;

    @Override public String getCheckName() { return "Jitter"; }
    @Override public String getCategory() { return "bedrock"; }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        Main plugin = Main.getInstance();
        BedrockSessionTracker.CombatSession session = BedrockSessionTracker.of(plugin, player);
        if (session == null || data == null) return;
        long now = System.currentTimeMillis();
        // The cursor advances before the exemption return, so moves made while exempt are never
        // scored later.
        long since = session.advance(NAME, now);
        // Knockback, teleports and these movement states reverse motion legally.
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.wasRecentlyDamaged()
                || player.isGliding() || player.isRiptiding() || player.isFlying() || player.isInsideVehicle()) {
            return;
        }

        List<BedrockSessionTracker.CombatSession.Move> moves = session.moves();
        int reversals = 0;
        for (int i = 1; i < moves.size(); i++) {
            BedrockSessionTracker.CombatSession.Move previous = moves.get(i - 1);
            BedrockSessionTracker.CombatSession.Move move = moves.get(i);
            // A pair counts only if the newer move is new since the last run and came within 150
            // ms of the one before.
            if (move.time() <= since || move.time() - previous.time() > MAX_GAP_MS) continue;
            double a = previous.horizontal();
            double b = move.horizontal();
            // Slow moves are skipped. This also keeps the division below away from near-zero
            // lengths.
            if (a < MIN_SPEED || b < MIN_SPEED) continue;
            // A cosine of -0.5 or less means the two moves differ by 120 degrees or more.
            double cos = (previous.dx() * move.dx() + previous.dz() * move.dz()) / (a * b);
            if (cos <= REVERSAL_COS) reversals++;
        }

        if (reversals >= MIN_REVERSALS) {
            // Half a point per reversal: four reversals add 2.0.
            data.incrementBuffer(NAME, reversals * 0.5);
            if (data.getBuffer(NAME) > ALERT_BUFFER) {
                plugin.sendAlert(player, NAME, "direction reversals=" + reversals + " (min " + MIN_REVERSALS + ")", null);
                data.setBuffer(NAME, 1.0);
            }
        } else {
            data.decrementBuffer(NAME, 0.25);
        }
    }
}
