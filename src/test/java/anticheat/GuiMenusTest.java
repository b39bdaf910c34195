/*
 * Drives the plugin's menus on the shared test server with scripted lines passed to run, such as
 * "cmd", "click <slot>", "show" and "close", and then checks the config, the player's data or the
 * printed output. Each test asserts against the state it read before acting, so the outcome holds
 * whatever the starting config is. Tests that flip a toggle flip it back at the end, keeping the
 * server in the same state for later tests.
 */
package anticheat;

import static anticheat.StaffTestServer.player;
import static anticheat.StaffTestServer.plugin;
import static anticheat.StaffTestServer.printed;
import static anticheat.StaffTestServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Menu clicks on the stand-in server change the setting the click handler names. */
class GuiMenusTest {

    @BeforeAll
    static void start() throws Exception {
        StaffTestServer.start();
        // Closing right after joining means every test starts with no menu open.
        run("join Admin op", "close Admin");
    }

    @Test
    void alertFrequencyClickIsSavedToTheConfig() throws Exception {
        // The same default of 5 is used when reading after the clicks, so a missing key compares
        // like with like.
        int before = plugin().getConfig().getInt("alerts_frequency", 5);
        run("cmd Admin nova", "click Admin 31", "click Admin 22", "close Admin");
        assertEquals(before + 1, plugin().getConfig().getInt("alerts_frequency", 5));
        File saved = new File(plugin().getDataFolder(), "config.yml");
        // Reading config.yml back from disk shows the change was saved, not only set in memory.
        assertEquals(before + 1, YamlConfiguration.loadConfiguration(saved).getInt("alerts_frequency"));
    }

    @Test
    void checkItemClickTogglesThatCheck() throws Exception {
        // Read first, so the test works whichever way the check starts.
        boolean before = plugin().isCheckEnabled("combat", "killaura");
        run("cmd Admin nova", "click Admin 20", "click Admin 11", "click Admin 10", "click Admin 10");
        assertEquals(!before, plugin().isCheckEnabled("combat", "killaura"));
        // One more click on the same slot flips the check back, restoring it for other tests.
        run("click Admin 10", "close Admin");
        assertEquals(before, plugin().isCheckEnabled("combat", "killaura"));
    }

    @Test
    void displayModeIsKeptInTheStaffPreferences() throws Exception {
        Player admin = player("Admin");
        run("cmd Admin nova", "click Admin 31", "click Admin 20", "click Admin 11", "close Admin");
        assertEquals(PlayerData.AlertDisplayMode.COMPACT, plugin().getData(admin).getAlertDisplayMode());
        // Only the in-memory value changes here; loading the staff preferences must bring back
        // COMPACT, which shows the mode was stored.
        plugin().getData(admin).setAlertDisplayMode(PlayerData.AlertDisplayMode.DEBUG);
        plugin().getGuiManager().loadStaffPrefs(admin);
        assertEquals(PlayerData.AlertDisplayMode.COMPACT, plugin().getData(admin).getAlertDisplayMode());
    }

    @Test
    void warnLogsStillListAPlayerWhoLeft() throws Exception {
        run("join Juno");
        // A warning entry stamped now for check "Speed", so the warn log has a row for Juno.
        plugin().getData(player("Juno")).addWarnEntry(new WarnEntry(System.currentTimeMillis(), "Speed", 10, "", "Juno"));
        // Juno quits before the menu opens, so the list is built for a player who is offline.
        List<String> out = run("quit Juno", "cmd Admin nova", "click Admin 22", "click Admin 13", "show Admin", "close Admin");
        // The shown menu must hold one player head named Juno.
        assertTrue(printed(out, "PLAYER_HEAD x1 \"Juno\""), out.toString());
    }

    @Test
    void punishmentAndEngineAdvancedMenusAreReachable() throws Exception {
        List<String> out = run("cmd Admin nova", "click Admin 24", "click Admin 24", "show Admin");
        // The title constant on Main is compared against the "open inventory:" line the server
        // prints.
        assertTrue(printed(out, "open inventory: " + com.alpha.novaac.Main.GUI_TITLE_PUNISHMENT), out.toString());
        out = run("click Admin 40", "click Admin 13", "click Admin 24", "show Admin", "close Admin");
        assertTrue(printed(out, "open inventory: " + com.alpha.novaac.Main.GUI_TITLE_ENGINE_ADV), out.toString());
    }

    @Test
    void spyToggleSurvivesALoad() throws Exception {
        Player admin = player("Admin");
        boolean before = plugin().getGuiManager().hasSpyEnabled(admin);
        run("cmd Admin spy");
        // A new GuiMenus that loads the stored toggles shows the spy state outlives the live
        // manager.
        GuiMenus reloaded = new GuiMenus(plugin());
        reloaded.loadSpyToggles();
        assertEquals(!before, reloaded.hasSpyEnabled(admin));
        // A second spy command restores the original state on the live manager.
        run("cmd Admin spy");
        assertTrue(before == plugin().getGuiManager().hasSpyEnabled(admin));
    }
}
