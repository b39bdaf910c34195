/*
 * Feeds hand-built place, break and interact events on the harness's flat world to the block
 * listener checks and reads back the check names each one alerts. A shared clock array stands in
 * for the time source of the rate checks, so a test can place or break many blocks at a single
 * instant. Placing, breaking and clicking are each judged from the block types that the world
 * holds when the event is built.
 */
package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anticheat.CheckHarness.FlatWorld;
import anticheat.CheckHarness.RecordingMain;
import anticheat.CheckHarness.TestPlayer;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The listener checks on placing, breaking and clicking blocks. */
class BlockListenerChecksTest {

    private final RecordingMain main = new RecordingMain();
    private final FlatWorld world = new FlatWorld();
    private final TestPlayer steve = new TestPlayer(world.at(0.5D, 64.0D, 0.5D));
    /**
     * A one-element array, so the clock lambdas handed to the rate checks see each step the test
     * takes.
     */
    private final long[] now = {0L};

    private BlockPlaceEvent place(int x, int y, int z, Material type, Block against) {
        // The block is set before the event is built, so the placed block already has its new
        // type, as it does on the server once a block is placed.
        world.set(x, y, z, type);
        return new BlockPlaceEvent(world.block(x, y, z), null, against, new ItemStack(type), steve.player, true, EquipmentSlot.HAND);
    }

    @Test
    void airPlaceFlagsABlockPlacedAgainstAir() {
        BlockInteractCheck check = new BlockInteractCheck(main);
        // Below y 64 the flat world is stone, so (1, 63, 0) is solid support; (1, 71, 0) is still
        // air, and placing against it should raise AirPlace.
        check.onPlace(place(1, 64, 0, Material.STONE, world.block(1, 63, 0)));
        assertEquals(List.of(), main.alerts);
        check.onPlace(place(1, 70, 0, Material.STONE, world.block(1, 71, 0)));
        assertEquals(List.of("AirPlace"), main.alerts);
    }

    @Test
    void scaffoldListenerRecordsTheRunOfBlocksPlacedUnderTheFeet() {
        // The scaffold run is counted in PlayerData, which the recording main hands out only when
        // asked.
        main.withData = true;
        BlockBreakCheck check = new BlockBreakCheck(main);
        // For z = 0, 1 and 2 the player stands over each new block at y 63 and places it against
        // the block behind it; at z = 0 that block is (0, 63, -1), which is stone.
        for (int z = 0; z < 3; z++) {
            steve.location = world.at(0.5D, 64.0D, z + 0.5D);
            check.onPlace(place(0, 63, z, Material.STONE, world.block(0, 63, z - 1)));
        }
        PlayerData data = main.getData(steve.player);
        assertEquals(3, data.getScaffoldConsecutive());
        // The player is still at z = 2.5 and this block goes at y 64 and z 4, away from his feet,
        // so the run resets to zero.
        check.onPlace(place(0, 64, 4, Material.STONE, world.block(0, 63, 4)));
        assertEquals(0, data.getScaffoldConsecutive());
    }

    @Test
    void buildRateLimitCancelsPlacementsOverTheLimit() {
        BuildSpeedCheck check = new BuildSpeedCheck(main, () -> now[0]);
        // 16 placements 100 ms apart, ten a second, are all allowed; the next 16 come at one
        // instant (the clock stays at 1600 ms), and the last of them is cancelled.
        for (int i = 0; i < 16; i++, now[0] += 100L) {
            BlockPlaceEvent event = place(i, 64, 0, Material.STONE, world.block(i, 63, 0));
            check.onPlace(event);
            assertFalse(event.isCancelled());
        }
        BlockPlaceEvent last = null;
        for (int i = 0; i < 16; i++) {
            last = place(i, 65, 0, Material.STONE, world.block(i, 64, 0));
            check.onPlace(last);
        }
        assertTrue(last.isCancelled());
        assertEquals(List.of("FastPlace"), main.alerts);
    }

    private void mine(OreXrayCheck check, int x, int y, int z, Material type) {
        world.set(x, y, z, type);
        check.onBreak(new BlockBreakEvent(world.block(x, y, z), steve.player));
    }

    @Test
    void xrayFlagsVeinsFoundWithLittleStone() {
        // Each vein costs 30 stone blocks before its single ore, a normal mining ratio, so there
        // is no alert. The second check has a fresh count and finds two ores after only 3 stone
        // blocks, over three veins.
        OreXrayCheck blind = new OreXrayCheck(main);
        for (int vein = 0; vein < 3; vein++) {
            for (int i = 0; i < 30; i++) mine(blind, i, 20, vein, Material.STONE);
            mine(blind, vein * 10, 15, 5, Material.DIAMOND_ORE);
        }
        assertEquals(List.of(), main.alerts);
        OreXrayCheck xray = new OreXrayCheck(main);
        for (int vein = 0; vein < 3; vein++) {
            for (int i = 0; i < 3; i++) mine(xray, i, 20, vein, Material.STONE);
            mine(xray, vein * 10, 12, 9, Material.DIAMOND_ORE);
            mine(xray, vein * 10 + 1, 12, 9, Material.DIAMOND_ORE);
        }
        assertEquals(List.of("XRay"), main.alerts);
    }

    @Test
    void nukerCancelsBreaksFasterThanInstantMining() {
        BlockBreakListener check = new BlockBreakListener(main, () -> now[0]);
        // 13 breaks 50 ms apart pass; 13 more at one instant get the last of them cancelled as
        // Nuker.
        for (int i = 0; i < 13; i++, now[0] += 50L) check.onBreak(new BlockBreakEvent(world.block(i, 63, 0), steve.player));
        assertEquals(List.of(), main.alerts);
        BlockBreakEvent last = null;
        for (int i = 0; i < 13; i++) {
            last = new BlockBreakEvent(world.block(i, 62, 0), steve.player);
            check.onBreak(last);
        }
        assertTrue(last.isCancelled());
        assertEquals(List.of("Nuker"), main.alerts);
    }

    @Test
    void interactionFlagsClicksOnFacesTurnedAwayFromTheEyes() {
        InteractionListener check = new InteractionListener(main);
        // The player's eyes are at y 65.62, above this ground block. Its UP face turns toward them
        // and its DOWN face away, so only the clicks on the DOWN face raise an alert.
        Block ground = world.block(0, 63, 1);
        for (int i = 0; i < 3; i++) check.onInteract(new PlayerInteractEvent(steve.player, Action.RIGHT_CLICK_BLOCK, null, ground, BlockFace.UP, EquipmentSlot.HAND));
        assertEquals(List.of(), main.alerts);
        for (int i = 0; i < 2; i++) check.onInteract(new PlayerInteractEvent(steve.player, Action.RIGHT_CLICK_BLOCK, null, ground, BlockFace.DOWN, EquipmentSlot.HAND));
        assertEquals(List.of("Interact (Face)"), main.alerts);
    }
}
