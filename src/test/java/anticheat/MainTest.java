package anticheat;

import static anticheat.StaffTestServer.player;
import static anticheat.StaffTestServer.plugin;
import static anticheat.StaffTestServer.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The plug-in on the stand-in server: alerts logged, VL thresholds punished. */
class MainTest {

    @BeforeAll
    static void start() throws InterruptedException {
        StaffTestServer.start();
        // The re-arm passes after enable (up to 120 ticks) reset the movement state of online players.
        run("join Cheater", "join Repeater", "wait 120");
    }

    /** Two blatant speed moves after a normal one, one move a tick. */
    private static List<String> cheat(String name, double x) throws InterruptedException {
        // Each "wait 0" puts the next move in its own tick. Eight blocks in one tick is far past
        // walking.
        return run("move " + name + " " + x + " 64 0.5 ground", "wait 0", "move " + name + " " + (x + 8) + " 64 0.5 ground", "wait 0",
                "move " + name + " " + (x + 16) + " 64 0.5 ground", "wait 5");
    }

    @Test
    void anAlertIsWrittenToTheViolationLog() throws Exception {
        // A block check's blatant alert is not held for lag; the TPS pause, judged by real time, is off while it is sent.
        plugin().getConfig().set("tps-pause.enabled", false);
        try {
            // Scheduled as a task, so the alert is sent on the server thread.
            Bukkit.getScheduler().runTask(plugin(), () -> plugin().sendAlert(player("Cheater"), "Nuker", "blatant: 9 blocks in a tick", null));
            run("wait 1");
        } finally {
            plugin().getConfig().set("tps-pause.enabled", true);
        }
        File log = new File(plugin().getDataFolder(), "violation_history.log");
        // The log is written off the main thread.
        for (int i = 0; i < 40 && !(log.isFile() && Files.readString(log.toPath()).contains("Cheater\tNuker")); i++) Thread.sleep(50);
        // Fields are tab separated, starting with the player name and the check name.
        assertTrue(Files.readString(log.toPath()).contains("Cheater\tNuker\t1\t"));
    }

    @Test
    void reachingTheVlTriggerKicksThePlayer() throws InterruptedException {
        plugin().setPunishmentValue("enabled", true);
        plugin().setPunishmentValue("type", "KICK");
        // Two violations are enough to trigger the KICK punishment.
        plugin().setPunishmentValue("vl_trigger", 2);
        boolean kicked = false;
        // Each round starts 20 blocks further along. Up to six rounds are allowed before the test
        // gives up on a kick.
        for (int i = 0; i < 6 && !kicked; i++) {
            kicked = cheat("Repeater", 20.0 + 20 * i).stream().anyMatch(l -> l.startsWith("[to Repeater] kick:"));
        }
        assertTrue(kicked);
    }
}
