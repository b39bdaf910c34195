/*
 * Drives the /nova command tree through scripted lines on the shared test server and searches the
 * printed output with printed. Admin joins as an operator and Steve without rights, and both stay
 * for every test. A test that opens a menu for Admin closes it again, because later show lines
 * read whatever Admin has open. The replay audit test writes its file straight into the plug-in's
 * replay folder before asking for it. The inspect test has a third player quit first, so the views
 * must read what was stored for someone offline.
 */
package anticheat;

import static anticheat.StaffTestServer.player;
import static anticheat.StaffTestServer.plugin;
import static anticheat.StaffTestServer.printed;
import static anticheat.StaffTestServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The /nova routes, run as console lines on the stand-in server with the plug-in enabled. */
class NovaCommandTest {

    @BeforeAll
    static void start() throws Exception {
        StaffTestServer.start();
        // Admin starts each test with no inventory open.
        run("join Admin op", "join Steve", "close Admin");
    }

    @Test
    void staffGetMainMenu() throws Exception {
        List<String> out = run("cmd Admin nova", "show Admin");
        assertTrue(printed(out, "open inventory: §b§lNovaAC §fMain Menu"), out.toString());
        // Closes the menu so it is not still open when a later test shows Admin's inventory.
        run("close Admin");
    }

    @Test
    void nonStaffAndConsoleAreRefused() throws Exception {
        // The console sends reload and gets the same refusal as a player without rights. Showing
        // Steve's inventory confirms no menu opened for him.
        List<String> out = run("cmd Steve nova", "cmd console nova reload", "show Steve");
        assertTrue(printed(out, "[to Steve] No permission."), out.toString());
        assertTrue(printed(out, "[to console] No permission."), out.toString());
        assertTrue(printed(out, "[show Steve] no open inventory"), out.toString());
    }

    @Test
    void missingArgumentGivesUsage() throws Exception {
        // Two sub-commands are sent with no argument, and one names a player who is not online.
        List<String> out = run("cmd Admin nova spectate", "cmd Admin nova replayaudit", "cmd Admin nova spectate Nobody");
        assertTrue(printed(out, "Usage: /nova spectate <player>"), out.toString());
        assertTrue(printed(out, "Usage: /nova replayaudit <file>"), out.toString());
        assertTrue(printed(out, "Player not found."), out.toString());
    }

    @Test
    void replayAuditReportsTheSavedMovement() throws Exception {
        // A file missing from the replay folder is named back in the message.
        assertTrue(printed(run("cmd Admin nova replayaudit nothing.replay"), "Replay not found: nothing.replay"));
        ReplayData.ReplaySession session = new ReplayData.ReplaySession(UUID.randomUUID(), "Steve", "test", null);
        // Five frames with times from 1000 to 1200 ms in 50 ms steps and x rising 0.2 each; the
        // audit reports 4 ticks for them.
        for (int i = 0; i < 5; i++) {
            session.addFrame(new ReplayData.ReplayFrame(new Location(null, 0.5 + 0.2 * i, 64, 0.5), new Vector(0, 0, 0),
                    true, false, false, 1000L + 50L * i, new ItemStack[0], new ItemStack[0]));
        }
        // The file goes where the command looks for it: the replays folder inside the plug-in's
        // data folder.
        File folder = new File(plugin().getDataFolder(), PluginFiles.REPLAYS_DIR);
        folder.mkdirs();
        ReplayData.save(new File(folder, "audit_test.replay"), session);
        List<String> out = run("cmd Admin nova replayaudit audit_test.replay");
        assertTrue(printed(out, "Replay audit: audit_test.replay (Steve)"), out.toString());
        assertTrue(printed(out, "Ticks: 4"), out.toString());
    }

    @Test
    void spectateThenUnspectateRestoresTheStaffMember() throws Exception {
        // Three emeralds show whether Admin's own items are taken away while spectating and handed
        // back afterwards.
        run("give Admin EMERALD 3");
        Player admin = player("Admin");
        GameMode before = admin.getGameMode();

        run("cmd Admin nova spectate Steve");
        assertEquals(player("Steve"), plugin().getData(admin).getSpectatingTarget());
        assertEquals(GameMode.CREATIVE, admin.getGameMode());
        // Slot 8 holds a barrier item while spectating, in place of Admin's own items.
        assertEquals(Material.BARRIER, admin.getInventory().getItem(8).getType());
        assertFalse(hasEmeralds(admin));

        // Sent through the novaac label, then two ticks pass before the state is read.
        run("cmd Admin novaac unspectate", "wait 2");
        assertNull(plugin().getData(admin).getSpectatingTarget());
        assertEquals(before, admin.getGameMode());
        assertTrue(hasEmeralds(admin));
        // A second unspectate finds no target and says so.
        assertTrue(printed(run("cmd Admin nova unspectate"), "You are not spectating anyone."));
    }

    @Test
    void offlineInspectShowsWhatAPlayerLeftWith() throws Exception {
        // With the ender chest open, the two clicks move the gold nuggets into its first slot.
        // Wren then quits, so every view below has to read stored data.
        run("join Wren", "give Wren FEATHER 3", "give Wren GOLD_NUGGET 7", "open Wren enderchest", "click Wren 55", "click Wren 0",
                "close Wren", "quit Wren");
        List<String> out = run("cmd Admin nova inspect Wren", "show Admin", "cmd Admin invsee Wren", "show Admin",
                "cmd Admin ecsee Wren", "show Admin", "close Admin");
        // Each show prints the slots of whatever Admin has open. The feathers appear at slot 36 in
        // one view and at slot 0 in another, and the nuggets at slot 0.
        assertTrue(printed(out, "[show Admin]   slot 36: FEATHER x3"), out.toString());
        assertTrue(printed(out, "[show Admin]   slot 0: FEATHER x3"), out.toString());
        assertTrue(printed(out, "[show Admin]   slot 0: GOLD_NUGGET x7"), out.toString());
    }

    @Test
    void tabCompletesSubCommandsForStaffOnly() throws Exception {
        assertTrue(printed(run("tab Admin nova sp"), "[to Admin] tab: spectate"));
        // Steve's completion line comes back empty.
        assertTrue(printed(run("tab Steve nova sp"), "[to Steve] tab: "));
        assertFalse(printed(run("tab Steve nova sp"), "spectate"));
    }

    /**
     * True only for a single stack of exactly three emeralds, the amount given in the spectate
     * test.
     */
    private static boolean hasEmeralds(Player p) {
        return Arrays.stream(p.getInventory().getContents())
                .anyMatch(i -> i != null && i.getType() == Material.EMERALD && i.getAmount() == 3);
    }
}
