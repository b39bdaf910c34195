package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.BoundingBox;

public class NoClipCheck extends Check implements Listener {

    private static final double trapRangeSquared = 9.0; // 3.0 squared
    private final Main plugin;

    public NoClipCheck(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getCheckName() {
        return new String(decodeXor(""), StandardCharsets.UTF_8);
    }
    
    @Override
    public String getCategory() {
        return new String(decodeXor(""), StandardCharsets.UTF_8);
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
        
        if (!plugin.isCheckEnabled(new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8))) return;
        Player player = event.getPlayer();
        if (!GameModes.isSurvival(player)) return;
        PlayerData data = plugin.getData(player);
        if (data == null) return;

        Location to = event.getTo();
        Location from = event.getFrom();
        // Skip when the location did not change at all
        if (from.equals(to)) return;
        if (GameModes.inVehicle(player)) return;

        if (!data.isTeleportExempt() && !data.isVelocityExempt() && data.getTicksSinceVelocity() >= 35 && !PvpToolListener.hasRecentMovementExemption(player)) {
            // Large vertical and horizontal movement together is not counted as phasing.
            if (Math.abs(to.getY() - from.getY()) > 0.08 && Math.abs(Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ())) > 0.55) {
                data.decrementPhaseCounter();
                data.decrementBuffer(new String(decodeXor(""), StandardCharsets.UTF_8), 0.4);
                data.setNoClipLastToOverlap(true);
                return;
            }
            BoundingBox playerBox = player.getBoundingBox();
            BoundingBox box = playerBox.clone().expand(-0.06, -0.06, -0.06);
            boolean insideNow = collidesWithBlocks(box, to);
            if (!insideNow) {
                data.setNoClipTrapOrigin(null);
                BoundingBox box1 = box.clone();
                double x = to.getX();
                double d1 = x - from.getX();
                double d2 = to.getY() - from.getY();
                double z = to.getZ();
                BoundingBox toBox = box1.shift(d1, d2, z - from.getZ());
                data.setNoClipLastToOverlap(collidesWithBlocks(toBox, to));
                data.decrementPhaseCounter();
                data.decrementBuffer(new String(decodeXor(""), StandardCharsets.UTF_8), 0.1);
                return;
            }
            if (!data.isNoClipLastToOverlap()) {
                if (data.getNoClipTrapOrigin() == null) {
                    data.setNoClipTrapOrigin(from.clone());
                }
            }
            Location trapOrigin = data.getNoClipTrapOrigin();
            if (trapOrigin != null && trapOrigin.getWorld() == to.getWorld()) {
                if (trapOrigin.distanceSquared(to) <= trapRangeSquared) { data.setNoClipLastToOverlap(true); data.decrementPhaseCounter(); data.decrementBuffer(new String(decodeXor(""), StandardCharsets.UTF_8), 0.6); return; }
            }
            data.setNoClipLastToOverlap(true); data.incrementPhaseCounter();
            if (data.getPhaseCounter() > 6) { data.incrementBuffer(new String(decodeXor(""), StandardCharsets.UTF_8), 1.0);
                if (data.getBuffer(new String(decodeXor(""), StandardCharsets.UTF_8)) > 7.0) {
                    plugin.sendAlert(player, new String(decodeXor(""), StandardCharsets.UTF_8), String.format(new String(decodeXor(""), StandardCharsets.UTF_8), data.getPhaseCounter()), event);
                    data.setBuffer(new String(decodeXor(""), StandardCharsets.UTF_8), 2.0); event.setTo(from);
                }
            } return;
        }
        data.decrementPhaseCounter(); data.decrementBuffer(new String(decodeXor(""), StandardCharsets.UTF_8), 0.6);
        data.setNoClipLastToOverlap(true);
    }

    private boolean collidesWithBlocks(BoundingBox box, Location loc) {
        int minX = (int) Math.floor(box.getMinX());
        int maxX = (int) Math.ceil(box.getMaxX());
        int minY = (int) Math.floor(box.getMinY());
        int maxY = (int) Math.ceil(box.getMaxY());
        int minZ = (int) Math.floor(box.getMinZ());
        int maxZ = (int) Math.ceil(box.getMaxZ());

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block block = new Location(loc.getWorld(), x, y, z).getBlock();

                    if (block.getType().isAir()) continue;
                    if (isIgnoredMaterial(block.getType())) continue;
                    try {
                        Collection<BoundingBox> boxes = block.getCollisionShape().getBoundingBoxes();
                        if (!boxes.isEmpty()) {
                            boolean overlapsAny = false;
                            for (Iterator iterator = boxes.iterator(); iterator.hasNext(); ) {
                                BoundingBox blockBox = (BoundingBox) iterator.next();
                                BoundingBox worldBox = blockBox.shift(x, y, z);
                                if (box.overlaps(worldBox)) { overlapsAny = true; break; }
                            }
                            if (overlapsAny) return true;
                        }
                    } catch (Throwable noShapeMethod) {
                        // Fall back to a full block box for solid blocks
                        if (block.getType().isSolid() && !isIgnoredMaterial(block.getType())) {
                            BoundingBox blockBox = new BoundingBox(x, y, z, x + 1, y + 1, z + 1);
                            if (box.overlaps(blockBox)) return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean isIgnoredMaterial(Material block) {
        String name = block.name();
        return block == Material.SCAFFOLDING || name.contains(new String(decodeXor(""), StandardCharsets.UTF_8))
                || name.contains(new String(decodeXor(""), StandardCharsets.UTF_8))
                || name.contains(new String(decodeXor(""), StandardCharsets.UTF_8))
                || name.contains(new String(decodeXor(""), StandardCharsets.UTF_8));
    }

    @Override public void handleCheck(Player player, PlayerData data, Object caseObj) { // Required by Check
        // Not used for event-based check
    }

    // Base64-decodes the input and XORs it with a fixed 16-byte key.
    private static byte[] decodeXor(String d) { byte[] b = Base64.getDecoder().decode(d); byte[] k = new byte[]{(byte)197, 56, 11, (byte)96, (byte)199, (byte)177, 25, 95, (byte)245, 122, (byte)189, 50, (byte)207, (byte)144, (byte)255, (byte)197}; int n = b.length; for (int i = 0; i < n; ++i) { b[i] = (byte)(b[i] ^ k[i % 16]); } return b; }
    
}
