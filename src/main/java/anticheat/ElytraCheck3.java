package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Elytra fly (hover): a gliding player stays in place, neither moving on nor sinking; an elytra
 * always loses height without speed. Fed by {@link MoveListener}; the state is kept per player
 * until {@link #cleanup(UUID)}.
 */
public final class ElytraCheck3 {

    private static final double HOVER_HORIZONTAL = 0.1D;
    private static final double HOVER_VERTICAL = 0.05D;
    private static final int STREAK_LIMIT = 10;

    private static final Map<UUID, Integer> HOVER_STREAKS = new ConcurrentHashMap<>();

    private ElytraCheck3() {
    }

    static void check(Main plugin, Player player, Location from, Location to, Cancellable event) {
        UUID id = player.getUniqueId();
        if (!player.isGliding() || player.isInWater() || player.isRiptiding() || GameModes.isCreativeOrSpectator(player)) {
            HOVER_STREAKS.remove(id);
            return;
        }
        double horizontal = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        double vertical = to.getY() - from.getY();
        if (horizontal >= HOVER_HORIZONTAL || Math.abs(vertical) >= HOVER_VERTICAL
                || !plugin.isCheckEnabled("movement", "elytrafly")) {
            HOVER_STREAKS.remove(id);
            return;
        }
        int streak = HOVER_STREAKS.merge(id, 1, Integer::sum);
        if (streak >= STREAK_LIMIT) {
            plugin.sendAlert(player, "ElytraFly (Hover)", String.format("gliding in place for %d moves (h=%.3f dy=%.3f)",
                    streak, horizontal, vertical), event);
            HOVER_STREAKS.remove(id);
        }
    }

    public static void cleanup(UUID uuid) {
        HOVER_STREAKS.remove(uuid);
    }
}
