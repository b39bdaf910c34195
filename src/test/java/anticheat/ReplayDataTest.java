/*
 * Checks that ReplayData.save and loadArcFile keep a session's identity, frames, item arrays and
 * actions. On the live test server, it also checks that the replay recorder writes a player's item
 * actions in the order they happen. flagSegment saves the file while the test waits, so the test
 * polls the replay folder until a readable file appears. A file that is not a replay must fail
 * with an IOException.
 */
package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import anticheat.ReplayData.ReplayAction;
import anticheat.ReplayData.ReplayFrame;
import anticheat.ReplayData.ReplaySession;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReplayDataTest {
    @TempDir
    Path dir;

    @Test
    void aSavedSegmentLoadsBackWithTheSameFramesAndActions() throws IOException {
        UUID player = UUID.randomUUID();
        UUID world = UUID.randomUUID();
        ReplaySession session = new ReplaySession(player, "Cheater", "Reach VL=3", world);
        // Null slots are mixed with real items so the round trip must keep both the nulls and the
        // positions.
        ItemStack[] armor = {null, null, new ItemStack(Material.IRON_CHESTPLATE, 1), new ItemStack(Material.IRON_HELMET, 1)};
        ItemStack[] held = {new ItemStack(Material.DIAMOND_SWORD, 1), null};
        for (int i = 0; i < 3; i++) {
            // Position and yaw change per frame, and the middle frame is off the ground, so a
            // mix-up between frames would show.
            session.addFrame(new ReplayFrame(new Location(null, 0.5 + i * 0.2, 64.0 + i * 0.1, 0.5, 90.0f + i, -10.0f),
                    new Vector(0.2, 0.1, 0.0), i != 1, false, true, 1000L + i * 100, held, armor));
        }
        // The details string, pipes and all, must come back exactly as written.
        session.addAction(new ReplayAction(1100L, "alert", "reach|3|0.9|distance=4.10"));
        session.addAction(new ReplayAction(1200L, "dropped", ""));

        File file = dir.resolve("Cheater_test.replay").toFile();
        ReplayData.save(file, session);
        ReplaySession loaded = ReplayData.loadArcFile(file);

        assertEquals(player, loaded.getUuid());
        assertEquals("Cheater", loaded.getPlayerName());
        assertEquals(world, loaded.getWorld());
        assertEquals(3, loaded.getFrames().size());
        for (int i = 0; i < 3; i++) {
            ReplayFrame expected = session.getFrames().get(i);
            ReplayFrame actual = loaded.getFrames().get(i);
            assertEquals(expected.x, actual.x);
            assertEquals(expected.y, actual.y);
            assertEquals(expected.z, actual.z);
            assertEquals(expected.yaw, actual.yaw);
            assertEquals(expected.pitch, actual.pitch);
            assertEquals(expected.ground, actual.ground);
            assertEquals(expected.time, actual.time);
            // Armor slot 0 was null in every frame and must still be null after loading.
            assertNull(actual.getArmorItems()[0]);
            assertEquals(Material.IRON_HELMET, actual.getArmorItems()[3].getType());
        }
        assertEquals(2, loaded.getActions().size());
        ReplayAction alert = loaded.getActions().get(0);
        assertEquals(1100L, alert.time);
        assertEquals("alert", alert.type);
        assertEquals("reach|3|0.9|distance=4.10", alert.details);
        assertEquals("dropped", loaded.getActions().get(1).type);
    }

    @Test
    void theItemActionsOfARecordedPlayerAreSavedInOrder() throws Exception {
        StaffTestServer.start();
        StaffTestServer.run("join Eater", "give Eater MUSHROOM_STEW", "give Eater IRON_HELMET", "give Eater STICK", "food Eater 10",
                "eat Eater 0", "click Eater 37", "click Eater 5", "click Eater 5", "click Eater 37", "hold Eater 2", "drop Eater",
                "wait 0", "wait 0");
        // The two ticks after the join let the recorder sample a frame: a segment without frames is not saved.
        Player eater = StaffTestServer.player("Eater");
        // The stick lies at spawn: gone before anyone there can pick it up.
        for (Entity e : eater.getWorld().getEntities()) if (e instanceof Item) e.remove();
        // The delay after a flag is set to 0 only around flagSegment, then restored, so the shared
        // config is left as it was.
        FileConfiguration config = StaffTestServer.plugin().getConfig();
        int post = config.getInt("replay.post_flag_seconds");
        config.set("replay.post_flag_seconds", 0);
        StaffTestServer.plugin().getReplayRecorder().flagSegment(eater, "test");
        config.set("replay.post_flag_seconds", post);

        File folder = new File(StaffTestServer.plugin().getDataFolder(), PluginFiles.REPLAYS_DIR);
        ReplaySession saved = null;
        // Polls every 50 ms for up to 20 s until a file of Eater's replay loads.
        for (long end = System.currentTimeMillis() + 20_000L; saved == null && System.currentTimeMillis() < end; Thread.sleep(50L)) {
            File[] files = folder.listFiles((d, name) -> name.startsWith("Eater_"));
            try {
                if (files != null && files.length > 0) saved = ReplayData.loadArcFile(files[0]);
            } catch (IOException stillBeingWritten) {
                // read again on the next round
            }
        }
        assertNotNull(saved, "no replay of Eater saved");
        List<String> actions = saved.getActions().stream().map(a -> a.type + " " + a.details).toList();
        // Each recorded action in order: eating, putting the helmet on, taking it off, and
        // dropping the stick.
        assertEquals(List.of("consume MUSHROOM_STEW", "equip IRON_HELMET", "unequip IRON_HELMET", "drop 1 STICK"), actions);
    }

    @Test
    void aFileThatIsNoReplayIsRefused() throws IOException {
        File file = dir.resolve("other.replay").toFile();
        // Plain text in place of a saved replay.
        Files.writeString(file.toPath(), "not a replay");
        assertThrows(IOException.class, () -> ReplayData.loadArcFile(file));
    }
}
