package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Safe-location rollback. A flagged player is sent back to a place they can stand: their last
 * safe spot when it is near (the end of their last move that no check flagged and that left them
 * standing), else the spot asked for when it is safe (then remembered as their last safe spot),
 * else the ground below. The player keeps their view direction, and the player data is told the
 * teleport is an internal setback so the checks do not judge it. A setback can hold the player on
 * the spot for a few ticks, pulling them back each tick they step off it.
 */
public final class MovementRollbackManager {

    private static final double MAX_REUSE_DISTANCE = 16.0D;
    private static final int MAX_DROP = 16;
    private static final double HOLD_RADIUS = 0.5D;

    private final Main plugin;
    private final Map<UUID, Location> safeLocations = new ConcurrentHashMap<>();
    /** Each player's violation sequence at their last move. */
    private final Map<UUID, Long> seenViolations = new ConcurrentHashMap<>();
    /** Scheduler handles of the running holds. */
    private final Map<UUID, Object> holds = new ConcurrentHashMap<>();
    private volatile boolean stopped;

    /** The movement processor Main passes is not needed here: the setback state lives in the player data. */
    public MovementRollbackManager(Main plugin, MovementProcessor movementProcessor) {
        this.plugin = plugin;
    }

    /** A move that stands: where it ends is the last safe spot when no violation came in since the move before. */
    public void recordMove(Player player, PlayerData data, Location to) {
        UUID id = player.getUniqueId();
        long sequence = data.getViolationSequence();
        Long seen = seenViolations.put(id, sequence);
        if ((seen == null || seen == sequence) && standable(to)) safeLocations.put(id, to.clone());
    }

    /** Rolls a flagged move back by pointing it at the safe spot for where it started. */
    public void applyMovementRollback(Player player, PlayerData data, Cancellable event) {
        if (stopped) return;
        if (!(event instanceof PlayerMoveEvent move)) {
            teleportToSafeLocation(player, data, player.getLocation());
            return;
        }
        Location dest = resolveSafeRollback(player, data, move.getFrom());
        Location to = move.getTo();
        if (to == null || !WorldComparison.sameWorld(dest, to)) {
            event.setCancelled(true);
            return;
        }
        dest.setYaw(to.getYaw());
        dest.setPitch(to.getPitch());
        markSetback(data, dest);
        move.setTo(dest);
    }

    public void teleportToSafeLocation(Player player, PlayerData data, Location target) {
        teleportToSafeLocation(player, data, target, 0);
    }

    /** Sends the player to the safe spot for {@code target} and holds them there for {@code holdTicks} ticks. */
    public void teleportToSafeLocation(Player player, PlayerData data, Location target, int holdTicks) {
        if (stopped || player == null || data == null) return;
        UUID id = player.getUniqueId();
        Location dest = resolveSafeRollback(player, data, target);
        release(id);
        setBack(player, data, dest);
        if (holdTicks <= 0) return;
        int[] left = {holdTicks};
        holds.put(id, FoliaScheduler.runForEntityTimer(plugin, player, () -> {
            if (stopped || !player.isOnline() || left[0]-- <= 0) {
                release(id);
                return;
            }
            Location at = player.getLocation();
            if (!WorldComparison.sameWorld(at, dest) || at.distanceSquared(dest) > HOLD_RADIUS * HOLD_RADIUS) {
                setBack(player, data, dest);
            }
        }, 1L, 1L));
    }

    /** The safe spot for a rollback from {@code from} (the player's location when null). */
    public Location resolveSafeRollback(Player player, PlayerData data, Location from) {
        Location origin = from != null && from.getWorld() != null ? from : player.getLocation();
        if (origin.getWorld() == null) return origin.clone();
        UUID id = player.getUniqueId();
        Location last = safeLocations.get(id);
        if (last != null && WorldComparison.sameWorld(last, origin)
                && last.distanceSquared(origin) <= MAX_REUSE_DISTANCE * MAX_REUSE_DISTANCE) {
            return last.clone();
        }
        if (standable(origin)) {
            safeLocations.put(id, origin.clone());
            return origin.clone();
        }
        Location ground = groundBelow(origin);
        return ground != null ? ground : origin.clone();
    }

    public void cleanup(Player player) {
        UUID id = player.getUniqueId();
        release(id);
        safeLocations.remove(id);
        seenViolations.remove(id);
    }

    /** Stops every hold and forgets all safe spots; later calls do nothing. */
    public void shutdown() {
        stopped = true;
        for (UUID id : holds.keySet()) release(id);
        safeLocations.clear();
        seenViolations.clear();
    }

    private void setBack(Player player, PlayerData data, Location dest) {
        Location look = player.getLocation();
        Location to = dest.clone();
        to.setYaw(look.getYaw());
        to.setPitch(look.getPitch());
        markSetback(data, to);
        FoliaScheduler.teleport(player, to, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    private static void markSetback(PlayerData data, Location to) {
        data.markInternalSetbackTeleport();
        data.syncPredictedSetback(to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
        data.setLastTpBackTime(System.currentTimeMillis());
    }

    private void release(UUID id) {
        Object task = holds.remove(id);
        if (task != null) FoliaScheduler.cancel(task);
    }

    /** Standing on something (a slab, stair or path block too) with the head in a passable block. */
    private static boolean standable(Location feet) {
        return BlockSupport.hasSupportBelow(feet)
                && feet.getWorld().getBlockAt(feet.getBlockX(), feet.getBlockY() + 1, feet.getBlockZ()).isPassable();
    }

    /** The first spot straight below where a player can stand, or null within the drop limit. */
    private static Location groundBelow(Location from) {
        World world = from.getWorld();
        int x = from.getBlockX();
        int z = from.getBlockZ();
        for (int y = from.getBlockY(); y > from.getBlockY() - MAX_DROP; y--) {
            if (!world.getBlockAt(x, y - 1, z).isPassable() && world.getBlockAt(x, y, z).isPassable()
                    && world.getBlockAt(x, y + 1, z).isPassable()) {
                return new Location(world, from.getX(), y, from.getZ(), from.getYaw(), from.getPitch());
            }
        }
        return null;
    }
}
