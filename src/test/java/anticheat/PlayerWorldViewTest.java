/*
 * Tests PlayerWorldView, a per-player copy of world blocks that reads through to the shared
 * ChunkCache. Blocks are stored as packed ints of a material code, a shape kind and data bits. A
 * collision box comes back as {minX, minY, minZ, maxX, maxY, maxZ}, or null for no box.
 * CollisionUtil and CollisionHelper read the view to decide standing and resolve a fall. Blocks
 * put straight into the view belong to that player alone and hide the cache's state until their
 * chunk is removed. The last test runs on the live server and asks the view from the main thread.
 */
package anticheat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class PlayerWorldViewTest {
    /**
     * STONE and AIR are bare material codes. SLAB packs the bottom-slab shape onto its material.
     */
    private static final int STONE = MaterialCodec.encode(Material.STONE);
    private static final int AIR = MaterialCodec.encode(Material.AIR);
    private static final int SLAB =
            CollisionShapes.pack(MaterialCodec.encode(Material.STONE_SLAB), CollisionShapes.BOTTOM_SLAB, 0);

    /**
     * Shared by this view and the cache calls below, so cache changes for this world reach the
     * view.
     */
    private final UUID world = UUID.randomUUID();
    private final PlayerWorldView view = new PlayerWorldView(UUID.randomUUID(), world);

    @Test
    void fullBlockIsACubeThatHoldsThePlayerOnItsTop() {
        view.updateBlock(0, 63, 0, STONE);
        assertArrayEquals(new double[]{0, 63, 0, 1, 64, 1}, view.getCollisionBox(0, 63, 0));
        assertTrue(CollisionUtil.isOnGround(view, 0.5, 64.0, 0.5));
        // The player's footprint is 0.6 wide. At x 1.25 it spans 0.95 to 1.55 and overlaps the
        // block top, which ends at 1. At 1.3 it spans 1.0 to 1.6 and only meets the edge.
        assertTrue(CollisionUtil.isOnGround(view, 1.25, 64.0, 0.5), "footprint over the edge");
        assertFalse(CollisionUtil.isOnGround(view, 1.3, 64.0, 0.5), "footprint only touching the side");
        // Standing 0.2 above the top is not on the ground.
        assertFalse(CollisionUtil.isOnGround(view, 0.5, 64.2, 0.5));
    }

    @Test
    void slabHoldsThePlayerHalfWayUp() {
        view.updateBlock(5, 63, 5, SLAB);
        // A bottom slab's top is at 63.5, so the player stands there and not at 64.
        assertArrayEquals(new double[]{5, 63, 5, 6, 63.5, 6}, view.getCollisionBox(5, 63, 5));
        assertTrue(CollisionUtil.isOnGround(view, 5.5, 63.5, 5.5));
        assertFalse(CollisionUtil.isOnGround(view, 5.5, 64.0, 5.5));
    }

    @Test
    void closedDoorsAndGatesBlockOnTheSideTheirFacingNames() {
        // Facing ids: 2 north, 3 south, 4 west, 5 east; a gate keeps its facing in bits 1-2
        view.updateBlock(0, 64, 0, CollisionShapes.pack(STONE, CollisionShapes.DOOR, 2));
        // Facing 2 gives a slab 0.1875 thick at the high-z side, z 0.8125 to 1.
        assertArrayEquals(new double[]{0, 64, 0.8125, 1, 65, 1}, view.getCollisionBox(0, 64, 0));
        view.updateBlock(2, 64, 0, CollisionShapes.pack(STONE, CollisionShapes.DOOR, 5));
        // Facing 5 gives the same thickness at the low-x side, x 2 to 2.1875.
        assertArrayEquals(new double[]{2, 64, 0, 2.1875, 65, 1}, view.getCollisionBox(2, 64, 0));
        view.updateBlock(4, 64, 0, CollisionShapes.pack(STONE, CollisionShapes.GATE, 2 << 1));
        // Facing 2 shifted into bits 1-2 (value 4) gives a thin box from z 0.375 to 0.625 that
        // rises to 65.5, 1.5 high.
        assertArrayEquals(new double[]{4, 64, 0.375, 5, 65.5, 0.625}, view.getCollisionBox(4, 64, 0));
    }

    @Test
    void aPlayerStandingOnAFenceTopStaysThere() {
        view.updateBlock(30, 63, 30, CollisionShapes.pack(STONE, CollisionShapes.FENCE, 0));
        // From y 64.5, a step down of 0.0784 is stopped at 64.5, the fence's top, and reported on
        // the ground.
        CollisionHelper.MovementResult fall = CollisionHelper.resolveMovement(view, 30.5, 64.5, 30.5, 0, -0.0784, 0, 1.8, false);
        assertEquals(64.5, fall.y, 1e-9);
        assertTrue(fall.onGround);
    }

    @Test
    void airHasNoBoxAndHoldsNothing() {
        view.updateBlock(10, 63, 10, AIR);
        // Air has no box and is not solid, so nothing holds the player above it.
        assertNull(view.getCollisionBox(10, 63, 10));
        assertFalse(view.isSolid(10, 63, 10));
        assertFalse(CollisionUtil.isOnGround(view, 10.5, 64.0, 10.5));
    }

    @Test
    void blockChangesReachTheView() {
        // ChunkCache is a single shared instance, so what it holds for this world id shows through
        // every view of that world.
        ChunkCache cache = ChunkCache.getInstance();
        cache.updateBlock(null, world, 20, 63, 20, STONE);
        assertTrue(CollisionUtil.isOnGround(view, 20.5, 64.0, 20.5));

        // The block is broken on the server: every cached copy of the chunk takes the change.
        cache.updateWorldBlock(List.of(), world, 20, 63, 20, AIR);
        // updateWorldBlock changes the block for every view reading the cache, so this view now
        // sees air.
        assertEquals(Material.AIR, view.getBlockType(20, 63, 20));
        assertFalse(CollisionUtil.isOnGround(view, 20.5, 64.0, 20.5));

        // A block only this player was sent is theirs alone, and unconfirmed by the server.
        view.updateBlock(20, 63, 20, SLAB);
        assertEquals(Material.STONE_SLAB, view.getBlockType(20, 63, 20));
        // The slab exists only in this view and is marked as a ghost risk; another view of the
        // same world still sees air.
        assertTrue(view.isGhostRisk(20, 63, 20));
        assertEquals(Material.AIR, new PlayerWorldView(UUID.randomUUID(), world).getBlockType(20, 63, 20));

        // Once the chunk unloads for the player, the server's state shows again.
        view.removeChunk(1, 1);
        // Block 20 lies in chunk 1 on both x and z (20 >> 4), so removing chunk (1, 1) brings back
        // the cache's air.
        assertEquals(Material.AIR, view.getBlockType(20, 63, 20));
    }

    @Test
    void aLoadedChunkOfTheLiveWorldIsKnownOnTheMainThread() throws Exception {
        StaffTestServer.start();
        UUID live = Bukkit.getServer().getWorlds().get(0).getUID();
        PlayerWorldView lateJoiner = new PlayerWorldView(UUID.randomUUID(), live);
        CompletableFuture<Boolean> known = new CompletableFuture<>();
        // The query runs as a scheduler task on the main thread and reports back through the
        // future; the test waits up to 20 s for it.
        Bukkit.getScheduler().runTask(StaffTestServer.plugin(),
                () -> known.complete(lateJoiner.isKnownMovement(5000, 5000, 5040, 5000)));
        assertTrue(known.get(20, TimeUnit.SECONDS));
    }
}
