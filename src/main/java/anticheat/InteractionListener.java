package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Interaction check: the player clicks a face of a block that faces away from their eyes, which
 * cannot be seen or aimed at (for example the underside of a block they stand above).
 */
public final class InteractionListener implements Listener {

    /** How far behind a face's plane the eyes may be, for the move still on its way. */
    private static final double TOLERANCE = 0.1D;
    private static final double BUFFER_LIMIT = 2.0D;

    private final Main plugin;
    private final Map<UUID, Double> buffers = new ConcurrentHashMap<>();

    public InteractionListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        Action action = event.getAction();
        Block block = event.getClickedBlock();
        BlockFace face = event.getBlockFace();
        if (action != Action.RIGHT_CLICK_BLOCK && action != Action.LEFT_CLICK_BLOCK) return;
        // Off-hand events are skipped so a click that fires for both hands counts once.
        if (block == null || face == null || face == BlockFace.SELF || event.getHand() == EquipmentSlot.OFF_HAND) return;
        if (!plugin.isCheckEnabled("block", "interact")) return;
        Player player = event.getPlayer();
        Location eye = player.getEyeLocation();
        UUID id = player.getUniqueId();
        // Coordinates are only compared within one world.
        if (!WorldComparison.sameWorld(eye, block.getLocation())) return;
        if (facesEye(face, block, eye)) {
            // Each click on a visible face takes 0.1 off; a buffer of 0.1 or less drops the entry,
            // so a buffer of 1.0 clears after about ten such clicks.
            buffers.computeIfPresent(id, (k, b) -> b > 0.1D ? b - 0.1D : null);
            return;
        }
        // Each wrong-side click adds 1. Two in a row alert, but 1.0, then one visible click to
        // 0.9, then 1.9 stays below the limit.
        double buffer = buffers.merge(id, 1.0D, Double::sum);
        if (buffer >= BUFFER_LIMIT) {
            plugin.sendAlert(player, "Interact (Face)", String.format("clicked the %s face of %s from %.2f %.2f %.2f",
                    face.name(), block.getType().name(), eye.getX(), eye.getY(), eye.getZ()), event);
            buffers.remove(id);
        }
    }

    /**
     * Drops the player's buffer; otherwise it stays in the map.
     */
    public void cleanup(UUID uuid) {
        buffers.remove(uuid);
    }

    /** Whether the eyes are on the outer side of the clicked face's plane. */
    private static boolean facesEye(BlockFace face, Block block, Location eye) {
        // Every axis the face points along must pass; axes it does not point along always pass.
        return outside(face.getModX(), block.getX(), eye.getX())
                && outside(face.getModY(), block.getY(), eye.getY())
                && outside(face.getModZ(), block.getZ(), eye.getZ());
    }

    /**
     * For an UP face on a block at y = 64, the eyes need y >= 64.9; for DOWN, y <= 64.1.
     */
    private static boolean outside(int direction, int blockCoordinate, double eyeCoordinate) {
        if (direction > 0) return eyeCoordinate >= blockCoordinate + 1 - TOLERANCE;
        if (direction < 0) return eyeCoordinate <= blockCoordinate + TOLERANCE;
        return true;
    }
}
