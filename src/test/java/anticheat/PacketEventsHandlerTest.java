/*
 * Builds client packets with PacketEvents wrappers and passes them straight to
 * PacketEventsHandler.onPacketReceive, for a user tied to a test player. Results are read back
 * from the player's PlayerData and from the alert names that RecordingMain collects. Each test
 * runs on a fresh instance, so x, main and the handler start over every time. Moves come from
 * step, which advances x by 0.2 for each flying packet. The Timer tests differ only in real time
 * between packets. The last test runs on the shared test server rather than on this handler.
 */
package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anticheat.CheckHarness.FlatWorld;
import anticheat.CheckHarness.RecordingMain;
import anticheat.CheckHarness.TestPlayer;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientAnimation;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientHeldItemChange;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUseItem;

import java.nio.file.Path;

import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Client packets handed to the packet handler reach the checks that take them. */
class PacketEventsHandlerTest {
    /**
     * A fresh folder for each test, given to main as its data folder.
     */
    @TempDir
    Path dataFolder;

    private final RecordingMain main = new RecordingMain();
    private final TestPlayer steve = new TestPlayer(new FlatWorld().at(0.5D, 64.0D, 0.5D));
    private final User user = new User(steve.player, new UserProfile(steve.id, "Steve"), ConnectionState.PLAY);
    private final PacketEventsHandler handler = new PacketEventsHandler(main);
    /**
     * The x of the last move sent; starts at 0.5.
     */
    private double x = 0.5D;

    @BeforeEach
    void setUp() {
        // main has to be initialised before any packet reaches the handler.
        main.init(null, new PluginDescriptionFile("NovaAC", "test", "com.alpha.novaac.Main"), dataFolder.toFile());
        main.withData = true;
    }

    private void receive(PacketWrapper<?> packet) {
        handler.onPacketReceive(new PacketReceiveEvent(user, steve.player, packet));
    }

    /** A walking step on the ground, as a client sends once a tick. */
    private void step() {
        x += 0.2D;
        // Position, rotation and on-ground are all marked set, so the packet carries a full
        // location at y 64 on the ground.
        receive(new WrapperPlayClientPlayerFlying(true, true, true, new Location(x, 64.0D, 0.5D, 0.0F, 0.0F)));
    }

    @Test
    void eachPacketReachesTheCheckThatTakesIt() {
        // Each packet type is sent once, and the field it should touch is read right after it.
        PlayerData data = main.getData(steve.player);
        receive(new WrapperPlayClientAnimation());
        assertTrue(data.getLastAnimationTime() > 0L, "arm swing");
        // A single attack on entity 42 is counted as one click per second.
        receive(new WrapperPlayClientInteractEntity(42, WrapperPlayClientInteractEntity.InteractAction.ATTACK));
        assertEquals(1, data.getCPS(), "attack");
        receive(new WrapperPlayClientUseItem());
        assertTrue(data.getLastUseItemTime() > 0L, "item use");
        receive(new WrapperPlayClientHeldItemChange(3));
        assertTrue(data.getLastItemSwitch() > 0L, "slot change");
        receive(new WrapperPlayClientPlayerDigging(DiggingAction.START_DIGGING, new Vector3i(0, 63, 1)));
        assertTrue(data.isDigging(), "digging");
        step();
        // After one step x is 0.7, and both the move count and the last flying x reflect that
        // single packet.
        assertEquals(1L, data.getMovePackets(), "a move is counted once");
        assertEquals(x, data.getLastFlyingX(), 1e-9);
    }

    @Test
    void aBurstOfMovesIsFlaggedByTheTimer() {
        // Ten moves arrive back to back with no time between them, far more than one per 50 ms
        // tick.
        for (int i = 0; i < 10; i++) step();
        assertTrue(main.alerts.contains("Timer"), main.alerts.toString());
    }

    @Test
    void movesOneTickApartAreNotFlagged() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            step();
            // 50 ms between moves is one tick per move, the rate a normal client sends.
            Thread.sleep(50L);
        }
        assertFalse(main.alerts.contains("Timer"), main.alerts.toString());
    }

    @Test
    void theKeysAClientDeclaresReachItsData() throws InterruptedException {
        StaffTestServer.start();
        // The input line declares sneak and sprint for KeyHolder, and both flags must show in that
        // player's data.
        StaffTestServer.run("join KeyHolder", "input KeyHolder sneak sprint");
        PlayerData data = StaffTestServer.plugin().getData(StaffTestServer.player("KeyHolder"));
        assertTrue(data.isLastDeclaredSneak() && data.isLastDeclaredSprint());
    }
}
