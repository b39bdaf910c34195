package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import anticheat.ReplayData.ReplayAction;
import anticheat.ReplayData.ReplayFrame;
import anticheat.ReplayData.ReplaySession;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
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
        ItemStack[] armor = {null, null, new ItemStack(Material.IRON_CHESTPLATE, 1), new ItemStack(Material.IRON_HELMET, 1)};
        ItemStack[] held = {new ItemStack(Material.DIAMOND_SWORD, 1), null};
        for (int i = 0; i < 3; i++) {
            session.addFrame(new ReplayFrame(new Location(null, 0.5 + i * 0.2, 64.0 + i * 0.1, 0.5, 90.0f + i, -10.0f),
                    new Vector(0.2, 0.1, 0.0), i != 1, false, true, 1000L + i * 100, held, armor));
        }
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
    void aFileThatIsNoReplayIsRefused() throws IOException {
        File file = dir.resolve("other.replay").toFile();
        Files.writeString(file.toPath(), "not a replay");
        assertThrows(IOException.class, () -> ReplayData.loadArcFile(file));
    }
}
