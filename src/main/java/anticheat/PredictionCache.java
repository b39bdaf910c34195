package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * The last predicted move of each player. A move can reach the prediction from more than one place
 * (a vehicle move from the player's checks and from the vehicle listener); since predicting a move
 * advances the player's simulation state, it is predicted once and every caller of that move gets
 * the same context.
 */
public final class PredictionCache {

    /** Two calls for the same move come within this time. */
    private static final long SAME_MOVE_MS = 50L;
    private static final Map<UUID, Entry> LAST = new ConcurrentHashMap<>();

    private PredictionCache() {
    }

    /** The prediction of the move from {@code from} to {@code to}; null without the plug-in's prediction runner. */
    public static PredictionContext process(Player player, PlayerData data, Location from, Location to) {
        if (player == null || data == null || from == null || to == null) return null;
        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        Entry last = LAST.get(id);
        // The same endpoints within 50 ms count as the same move. The cached context is returned,
        // so the simulation is not advanced twice.
        if (last != null && now - last.time <= SAME_MOVE_MS && last.from.equals(from) && last.to.equals(to)) {
            return last.context;
        }
        Main plugin = Main.getInstance();
        PhysicsRunner runner = plugin == null ? null : plugin.getPredictionRunner();
        // Nothing is cached without a runner, so a later call for the same move tries again.
        if (runner == null) return null;
        MoveInput input = MoveInput.fromLocations(from, to, data, now);
        PredictionContext context = runner.run(data, input, from, to, Exemption.create(player, data, now, false, false, false));
        // Clones, so a caller changing its Locations afterwards cannot alter the key of the cached
        // move.
        LAST.put(id, new Entry(from.clone(), to.clone(), now, context));
        return context;
    }

    public static void cleanup(UUID id) {
        if (id != null) LAST.remove(id);
    }

    private record Entry(Location from, Location to, long time, PredictionContext context) {
    }
}
