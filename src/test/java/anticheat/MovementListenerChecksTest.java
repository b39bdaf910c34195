/*
 * Each test builds one movement check on a RecordingMain that records alert names and drives it
 * with PlayerMoveEvents from move, which offsets from the player's current location and then moves
 * the player there. Between runs the test changes the player's state, such as ground contact,
 * sneaking, sprinting, food, gliding and potion effects, or edits the world. Most tests play a
 * legal run and assert no alerts, then a cheating run and assert the exact alert list, so a check
 * that flags once per run or in a set order is what they expect. The fields belong to each test
 * instance, so every test starts at the centre of block (0, 0) at y 64 with no alerts.
 */
package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anticheat.CheckHarness.FlatWorld;
import anticheat.CheckHarness.RecordingMain;
import anticheat.CheckHarness.TestPlayer;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** The listener checks that judge single moves or runs of moves. */
class MovementListenerChecksTest {

    private final RecordingMain main = new RecordingMain();
    private final FlatWorld world = new FlatWorld();
    private final TestPlayer steve = new TestPlayer(world.at(0.5D, 64.0D, 0.5D));

    /** Moves the player by the given offset through the handler and returns the event. */
    private PlayerMoveEvent move(Consumer<PlayerMoveEvent> handler, double dx, double dy, double dz) {
        // A clone, so updating the player's location afterwards leaves the event's from untouched.
        Location from = steve.location.clone();
        Location to = from.clone().add(dx, dy, dz);
        PlayerMoveEvent event = new PlayerMoveEvent(steve.player, from, to);
        handler.accept(event);
        // The player is moved only after the handler returns, so during the handler it still
        // stands at from.
        steve.location = to;
        return event;
    }

    /**
     * One hop of seven moves: a 0.42 rise leaving the ground, five level moves in the air, then a
     * 0.42 drop back onto the ground, each carrying the given speed along x.
     */
    private void hop(BunnyHopCheck check, double speed) {
        steve.onGround = false;
        move(check::onMove, speed, 0.42D, 0.0D);
        for (int i = 0; i < 5; i++) move(check::onMove, speed, 0.0D, 0.0D);
        steve.onGround = true;
        move(check::onMove, speed, -0.42D, 0.0D);
    }

    @Test
    void bunnyHopFlagsHopsFasterThanSprintJumping() {
        BunnyHopCheck check = new BunnyHopCheck(main);
        // Three hops at 0.35 per move raise nothing.
        for (int i = 0; i < 3; i++) hop(check, 0.35D);
        assertEquals(List.of(), main.alerts);
        // Three hops at 0.65 per move give a single BunnyHop alert.
        for (int i = 0; i < 3; i++) hop(check, 0.65D);
        assertEquals(List.of("BunnyHop"), main.alerts);
    }

    @Test
    void sneakFlagsFullSpeedWhileSneaking() {
        SneakListener check = new SneakListener(main);
        steve.sneaking = true;
        // Five sneaking moves of 0.06 pass.
        for (int i = 0; i < 5; i++) move(check::onMove, 0.06D, 0.0D, 0.0D);
        assertEquals(List.of(), main.alerts);
        // Sneaking at 0.28 per move is flagged once over five moves.
        for (int i = 0; i < 5; i++) move(check::onMove, 0.28D, 0.0D, 0.0D);
        assertEquals(List.of("Sneak"), main.alerts);
    }

    @Test
    void invalidSprintFlagsSprintingWhileStarving() {
        SprintListener check = new SprintListener(main);
        steve.sprinting = true;
        // Sprinting at 0.28 with the player's starting food passes.
        for (int i = 0; i < 3; i++) move(check::onMove, 0.28D, 0.0D, 0.0D);
        assertEquals(List.of(), main.alerts);
        // With food set to 6, the same sprinting moves raise a single InvalidSprint alert.
        steve.food = 6;
        for (int i = 0; i < 3; i++) move(check::onMove, 0.28D, 0.0D, 0.0D);
        assertEquals(List.of("InvalidSprint"), main.alerts);
    }

    @Test
    void bedLeaveCancelsMovesMadeInBed() {
        BedLeaveCheck check = new BedLeaveCheck(main);
        check.onEnter(new PlayerBedEnterEvent(steve.player, world.block(0, 64, 0)));
        // A one-block move made while in the bed is cancelled.
        assertTrue(move(check::onMove, 1.0D, 0.0D, 0.0D).isCancelled());
        check.onLeave(new PlayerBedLeaveEvent(steve.player, world.block(0, 64, 0), true));
        move(check::onMove, 1.0D, 0.0D, 0.0D);
        // By the end exactly one BedLeave alert has been raised.
        assertEquals(List.of("BedLeave"), main.alerts);
    }

    @Test
    void invalidPitchAndBadPacketsRejectImpossibleValues() {
        RotationCheck rotation = new RotationCheck(main);
        MovementCheck protocol = new MovementCheck(main);
        Location from = steve.location.clone();
        Location lookUp = from.clone();
        // -90 is the end of the legal pitch range and must pass.
        lookUp.setPitch(-90.0F);
        Location overTurned = from.clone();
        // 95 lies beyond the legal ±90 range.
        overTurned.setPitch(95.0F);
        rotation.onMove(new PlayerMoveEvent(steve.player, from, lookUp));
        PlayerMoveEvent pitch = new PlayerMoveEvent(steve.player, from, overTurned);
        rotation.onMove(pitch);
        // A normal 0.3 move first, so the NaN move below follows a valid one.
        protocol.onMove(new PlayerMoveEvent(steve.player, from, from.clone().add(0.3D, 0.0D, 0.0D)));
        PlayerMoveEvent nan = new PlayerMoveEvent(steve.player, from, world.at(Double.NaN, 64.0D, 0.5D));
        protocol.onMove(nan);
        assertTrue(pitch.isCancelled() && nan.isCancelled());
        // The order matches the order the handlers were called: pitch first, then the NaN
        // position.
        assertEquals(List.of("InvalidPitch", "BadPackets"), main.alerts);
    }

    @Test
    void stepFlagsARiseAboveStepHeightFromGroundToGround() {
        MovementCheck2 check = new MovementCheck2(main);
        // A rise of 0.5 between two ground moves passes.
        move(check::onMove, 0.2D, 0.5D, 0.0D);
        assertEquals(List.of(), main.alerts);
        // A rise of a full block from ground to ground raises one Step alert.
        move(check::onMove, 0.2D, 1.0D, 0.0D);
        assertEquals(List.of("Step"), main.alerts);
    }

    @Test
    void pathingFlagsBlockCentreHops() {
        MovementCheck3 check = new MovementCheck3(main);
        // From (0.37, 0.61), one-block moves never land on a block centre.
        steve.location = world.at(0.37D, 64.0D, 0.61D);
        for (int i = 0; i < 4; i++) move(check::onMove, 1.0D, 0.0D, 0.0D);
        assertEquals(List.of(), main.alerts);
        // From the centre, each of the four one-block moves lands exactly on the next centre,
        // which is flagged once.
        steve.location = world.at(0.5D, 64.0D, 0.5D);
        for (int i = 0; i < 4; i++) move(check::onMove, 1.0D, 0.0D, 0.0D);
        assertEquals(List.of("Pathing"), main.alerts);
    }

    @Test
    void fastClimbFlagsRisingFastOnALadder() {
        MovementCheck4 check = new MovementCheck4(main);
        // A ladder column at (0, 0) from y 64 up to 79, above the player's whole climb.
        for (int y = 64; y < 80; y++) world.set(0, y, 0, Material.LADDER);
        steve.onGround = false;
        // Climbing 0.1176 per move for five moves passes.
        for (int i = 0; i < 5; i++) move(check::onMove, 0.0D, 0.1176D, 0.0D);
        assertEquals(List.of(), main.alerts);
        // Climbing 0.4 per move gives one FastClimb alert.
        for (int i = 0; i < 5; i++) move(check::onMove, 0.0D, 0.4D, 0.0D);
        assertEquals(List.of("FastClimb"), main.alerts);
    }

    @Test
    void antiLevitationFlagsNoRiseUnderLevitation() {
        MovementCheck8 check = new MovementCheck8(main);
        // Levitation at amplifier 0 for 200 ticks.
        steve.effects.put(PotionEffectType.LEVITATION, new PotionEffect(PotionEffectType.LEVITATION, 200, 0));
        steve.onGround = false;
        // Rising 0.05 per move under levitation passes.
        for (int i = 0; i < 10; i++) move(check::onMove, 0.1D, 0.05D, 0.0D);
        assertEquals(List.of(), main.alerts);
        // Ten moves with no rise at all raise one AntiLevitation alert.
        for (int i = 0; i < 10; i++) move(check::onMove, 0.1D, 0.0D, 0.0D);
        assertEquals(List.of("AntiLevitation"), main.alerts);
    }

    @Test
    void groundSpoofFlagsGroundClaimedInTheAir() {
        MovementListener check = new MovementListener(main);
        // Level moves at y 64 while on the ground pass.
        for (int i = 0; i < 3; i++) move(check::onMove, 0.2D, 0.0D, 0.0D);
        assertEquals(List.of(), main.alerts);
        // The player is lifted to y 70 while onGround stays true, so each move claims ground in
        // mid-air.
        steve.location = world.at(0.5D, 70.0D, 0.5D);
        for (int i = 0; i < 3; i++) move(check::onMove, 0.2D, -0.1D, 0.0D);
        assertEquals(List.of("GroundSpoof"), main.alerts);
    }

    @Test
    void groundSpoofCountsAMoveHandedOverTwiceOnce() {
        MovementListener check = new MovementListener(main);
        steve.location = world.at(0.5D, 70.0D, 0.5D);
        for (int i = 0; i < 2; i++) {
            PlayerMoveEvent event = move(check::onMove, 0.2D, -0.1D, 0.0D);
            // Each move goes through onMove and then through handle with the same from and to; two
            // moves here stay silent, where three distinct moves above raise an alert.
            check.handle(steve.player, null, event.getFrom(), event.getTo());
        }
        assertEquals(List.of(), main.alerts);
    }

    @Test
    void clickTpCancelsAMoveLongerThanAnyTick() {
        MovementListener2 check = new MovementListener2(main);
        // A 0.3 move is left alone.
        assertTrue(!move(check::onMove, 0.3D, 0.0D, 0.0D).isCancelled());
        // A 20-block jump in one move is cancelled.
        assertTrue(move(check::onMove, 20.0D, 0.0D, 0.0D).isCancelled());
        assertEquals(List.of("ClickTP"), main.alerts);
    }

    @Test
    void elytraHoverFlagsGlidingInPlace() {
        MoveListener check = new MoveListener(main);
        steve.gliding = true;
        steve.onGround = false;
        // Gliding 1.2 forward and 0.3 down per move passes.
        for (int i = 0; i < 10; i++) move(check::onMove, 1.2D, -0.3D, 0.0D);
        assertEquals(List.of(), main.alerts);
        // Ten near-still moves of 0.01 while gliding give one hover alert.
        for (int i = 0; i < 10; i++) move(check::onMove, 0.01D, 0.0D, 0.0D);
        assertEquals(List.of("ElytraFly (Hover)"), main.alerts);
        // ElytraCheck3 keeps its state by player id through a static call, so it is cleared here
        // for later tests.
        ElytraCheck3.cleanup(steve.id);
    }

    @Test
    void strafeFlagsTurningInTheAirAtFullSpeed() {
        SupplementaryListener check = new SupplementaryListener(main);
        steve.onGround = false;
        double speed = 0.3D;
        // Air speed shrinks by 0.91 each move: 0.3, 0.273, 0.2484, 0.2261, a straight run that
        // passes.
        for (int i = 0; i < 4; i++, speed *= 0.91D) move(check::onMove, speed, 0.0D, 0.0D);
        assertEquals(List.of(), main.alerts);
        // Four moves at a full 0.3 turning 90 degrees each time: +x, +z, -x, -z.
        double[][] turns = {{0.3D, 0.0D}, {0.0D, 0.3D}, {-0.3D, 0.0D}, {0.0D, -0.3D}};
        for (double[] turn : turns) move(check::onMove, turn[0], 0.0D, turn[1]);
        assertEquals(List.of("Strafe"), main.alerts);
    }
}
