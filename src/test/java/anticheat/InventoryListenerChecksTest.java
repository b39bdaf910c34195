/*
 * Tests two inventory-click checks against a RecordingMain that collects alert names, using a
 * chest view built with CheckHarness.proxy and a clock held in the array now that each check reads
 * through a supplier. Tests advance that clock by hand, so the gap between clicks is exact. Each
 * test runs a paced sequence that must stay silent, then a fast or sprinting sequence that must
 * raise exactly one alert.
 */
package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import anticheat.CheckHarness.FlatWorld;
import anticheat.CheckHarness.RecordingMain;
import anticheat.CheckHarness.TestPlayer;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The listener checks on inventory clicks: chest stealing and clicking while running. */
class InventoryListenerChecksTest {

    private final RecordingMain main = new RecordingMain();
    private final FlatWorld world = new FlatWorld();
    private final TestPlayer steve = new TestPlayer(world.at(0.5D, 64.0D, 0.5D));
    /**
     * A one-element array so the clock lambdas can read it while the tests move it forward; it
     * starts at 0.
     */
    private final long[] now = {0L};

    /** A view of a chest (slots 0-26) over the player's inventory, every slot holding an item. */
    private final InventoryView chestView = CheckHarness.proxy(InventoryView.class, (method, args) -> switch (method) {
        // Both inventories of the view answer as a 27-slot chest.
        case "getTopInventory", "getBottomInventory" -> chest();
        case "getPlayer" -> steve.player;
        // Every slot reports an item, so each click has something to take.
        case "getItem" -> new ItemStack(Material.DIAMOND_ORE);
        case "getTitle" -> "Chest";
        default -> CheckHarness.UNSET;
    });

    /**
     * Builds a new inventory on each call.
     */
    private static Inventory chest() {
        return CheckHarness.proxy(Inventory.class, (method, args) -> switch (method) {
            case "getType" -> InventoryType.CHEST;
            case "getSize" -> 27;
            case "getItem" -> new ItemStack(Material.DIAMOND_ORE);
            default -> CheckHarness.UNSET;
        });
    }

    private InventoryClickEvent click(int slot) {
        // A shift-left click on a container slot moving the item to the other inventory, the
        // action of taking it out of the chest.
        return new InventoryClickEvent(chestView, InventoryType.SlotType.CONTAINER, slot,
                ClickType.SHIFT_LEFT, InventoryAction.MOVE_TO_OTHER_INVENTORY);
    }

    @Test
    void chestStealerFlagsItemsTakenFasterThanClicking() {
        InventoryClickCheck2 check = new InventoryClickCheck2(main, () -> now[0]);
        // Opening the chest comes before the clicks that are timed against it; it is opened again
        // before the fast run.
        check.onOpen(new InventoryOpenEvent(chestView));
        for (int slot = 0; slot < 5; slot++) {
            // Five takes 150 ms apart raise nothing.
            now[0] += 150L;
            check.handleCheck(steve.player, null, click(slot));
        }
        assertEquals(List.of(), main.alerts);
        check.onOpen(new InventoryOpenEvent(chestView));
        for (int slot = 0; slot < 5; slot++) {
            // Five takes 10 ms apart, 50 ms in all, raise a single ChestStealer alert rather than
            // one per click.
            now[0] += 10L;
            check.handleCheck(steve.player, null, click(slot));
        }
        assertEquals(List.of("ChestStealer"), main.alerts);
    }

    @Test
    void inventoryMoveFlagsClicksWhileSprintingOn() {
        InventoryClickCheck check = new InventoryClickCheck(main, () -> now[0]);
        Location from = steve.location.clone();
        // A 0.28 walking step made while not sprinting.
        check.onMove(new PlayerMoveEvent(steve.player, from, from.clone().add(0.28D, 0.0D, 0.0D)));
        now[0] += 300L;
        // Three clicks at the same instant 300 ms later raise nothing while the player is not
        // sprinting.
        for (int i = 0; i < 3; i++) check.onClick(click(30 + i));
        assertEquals(List.of(), main.alerts);
        steve.sprinting = true;
        // Each round is a sprinting move then a click, with the clock moving 50 ms after each
        // round.
        for (int i = 0; i < 3; i++, now[0] += 50L) {
            check.onMove(new PlayerMoveEvent(steve.player, from, from.clone().add(0.28D, 0.0D, 0.0D)));
            check.onClick(click(30 + i));
        }
        // Three clicks while sprinting give exactly one GuiMove alert.
        assertEquals(List.of("GuiMove"), main.alerts);
    }
}
