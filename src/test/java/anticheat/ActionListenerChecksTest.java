/*
 * Drives the action-timing listeners directly with hand-built Bukkit events and a clock the test
 * moves, then compares the alert names the recording main collected against exactly the expected
 * list. Each test first runs the action at a pace that should pass and then at one that should
 * not, so an alert raised too early, too late or too often shows up as a wrong list. Every check
 * gets a supplier reading now[0], so time moves only where a test adds to it and nothing waits for
 * real time.
 */
package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import anticheat.CheckHarness.FlatWorld;
import anticheat.CheckHarness.RecordingMain;
import anticheat.CheckHarness.TestPlayer;

import java.util.HashSet;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** The listener checks that time a player's actions: eating, switching, anchors, beds, chat, effects. */
class ActionListenerChecksTest {

    private final RecordingMain main = new RecordingMain();
    private final FlatWorld world = new FlatWorld();
    private final TestPlayer steve = new TestPlayer(world.at(0.5D, 64.0D, 0.5D));
    /**
     * A one-element array, so the clock lambdas see every advance the tests make while the field
     * itself stays final.
     */
    private final long[] now = {0L};

    /**
     * Main-hand click; a null item means an empty hand, a click on nothing faces SELF and a click
     * on a block faces UP.
     */
    private PlayerInteractEvent click(Action action, Material item, Block block) {
        return new PlayerInteractEvent(steve.player, action, item == null ? null : new ItemStack(item), block,
                block == null ? BlockFace.SELF : BlockFace.UP, EquipmentSlot.HAND);
    }

    private PlayerItemConsumeEvent consume(Material item) {
        return new PlayerItemConsumeEvent(steve.player, new ItemStack(item), EquipmentSlot.HAND);
    }

    /**
     * Eating 850 ms after starting passes, eating 300 ms after starting flags, and the list holds
     * one alert naming the Use variant.
     */
    @Test
    void fastEatFlagsFoodEatenBeforeItsUseTime() {
        EatSpeedCheck check = new EatSpeedCheck(main, () -> now[0]);
        check.onUse(click(Action.RIGHT_CLICK_AIR, Material.DRIED_KELP, null));
        now[0] += 850L;
        check.onConsume(consume(Material.DRIED_KELP));
        check.onUse(click(Action.RIGHT_CLICK_AIR, Material.DRIED_KELP, null));
        now[0] += 300L;
        check.onConsume(consume(Material.DRIED_KELP));
        assertEquals(List.of("FastEat (Use)"), main.alerts);
    }

    @Test
    void fastEatFlagsFoodEatenTooSoonAfterTheLast() {
        // No use event comes before these bites, so only the gaps between consumes count: 850 ms
        // passes, 200 ms flags once.
        EatSpeedCheck2 check = new EatSpeedCheck2(main, () -> now[0]);
        check.onConsume(consume(Material.DRIED_KELP));
        now[0] += 850L;
        check.onConsume(consume(Material.DRIED_KELP));
        now[0] += 200L;
        check.onConsume(consume(Material.DRIED_KELP));
        assertEquals(List.of("FastEat (Interval)"), main.alerts);
    }

    @Test
    void autoSoupFlagsSoupUsedInTheTickOfTheSlotSwitch() {
        SoupSpeedCheck check = new SoupSpeedCheck(main, () -> now[0]);
        // Three rounds with 200 ms between switch and use stay quiet; the three rounds with no gap
        // together give one alert, not three; each round is followed by 300 ms.
        for (int gap : new int[] {200, 200, 200, 0, 0, 0}) {
            check.onSlotChange(new PlayerItemHeldEvent(steve.player, 0, 1));
            now[0] += gap;
            check.onUse(click(Action.RIGHT_CLICK_AIR, Material.MUSHROOM_STEW, null));
            now[0] += 300L;
        }
        assertEquals(List.of("AutoSoup"), main.alerts);
    }

    @Test
    void autoToolFlagsTheRightToolPickedAsDiggingStarts() {
        ToolSwitchCheck check = new ToolSwitchCheck(main, () -> now[0]);
        Block stone = world.block(1, 63, 0);
        // Same pattern for digging: 250 ms between switch and dig start passes, three zero-gap
        // rounds give a single AutoTool alert.
        for (int gap : new int[] {250, 250, 250, 0, 0, 0}) {
            check.onSlotChange(new PlayerItemHeldEvent(steve.player, 0, 1));
            now[0] += gap;
            check.onDigStart(click(Action.LEFT_CLICK_BLOCK, Material.DIAMOND_PICKAXE, stone));
            now[0] += 1000L;
        }
        assertEquals(List.of("AutoTool"), main.alerts);
    }

    @Test
    void anchorAuraFlagsAnchorsSetOffRightAfterCharging() {
        AnchorListener check = new AnchorListener(main, () -> now[0]);
        world.set(2, 64, 0, Material.RESPAWN_ANCHOR);
        Block anchor = world.block(2, 64, 0);
        // Charging then setting off the anchor 300 ms later passes twice; the two rounds done in
        // the same instant give one alert.
        for (int gap : new int[] {300, 300, 0, 0}) {
            check.onAnchorUse(click(Action.RIGHT_CLICK_BLOCK, Material.GLOWSTONE, anchor));
            now[0] += gap;
            check.onAnchorUse(click(Action.RIGHT_CLICK_BLOCK, null, anchor));
            now[0] += 1000L;
        }
        assertEquals(List.of("AnchorAura"), main.alerts);
    }

    @Test
    void bedAuraFlagsBedsUsedRightAfterPlacing() {
        BedPlacementListener check = new BedPlacementListener(main, () -> now[0]);
        world.set(3, 64, 0, Material.RED_BED);
        Block bed = world.block(3, 64, 0);
        // Using the bed 300 ms after placing it passes twice; the two zero-gap rounds give one
        // alert.
        for (int gap : new int[] {300, 300, 0, 0}) {
            check.onBedPlace(new BlockPlaceEvent(bed, null, world.block(3, 63, 0), new ItemStack(Material.RED_BED),
                    steve.player, true, EquipmentSlot.HAND));
            now[0] += gap;
            check.onBedUse(click(Action.RIGHT_CLICK_BLOCK, null, bed));
            now[0] += 1000L;
        }
        assertEquals(List.of("BedAura"), main.alerts);
    }

    @Test
    void spammerFlagsTheSameMessageRepeated() {
        TextInputListener check = new TextInputListener(main, () -> now[0]);
        // Messages come a second apart; the last three differ only in case and a trailing space,
        // and they raise exactly one Spammer alert.
        for (String text : new String[] {"hi", "anyone selling iron?", "hi all", "buy my shop", "BUY my shop", "buy my shop "}) {
            check.onChat(new AsyncPlayerChatEvent(false, steve.player, text, new HashSet<>()));
            now[0] += 1000L;
        }
        assertEquals(List.of("Spammer"), main.alerts);
    }

    @Test
    void potionSpoofFlagsAnEffectAboveWhatTheGameGivesOnEachCycle() {
        main.withData = true;
        // Speed amplifier 1 raises nothing; amplifier 9 then flags on each of two calls, so the
        // alert repeats every cycle instead of firing once.
        steve.effects.put(PotionEffectType.SPEED, new PotionEffect(PotionEffectType.SPEED, 600, 1));
        PotionCheck.check(main, steve.player);
        assertEquals(List.of(), main.alerts);
        steve.effects.put(PotionEffectType.SPEED, new PotionEffect(PotionEffectType.SPEED, 600, 9));
        PotionCheck.check(main, steve.player);
        PotionCheck.check(main, steve.player);
        assertEquals(List.of("PotionSpoof", "PotionSpoof"), main.alerts);
    }
}
