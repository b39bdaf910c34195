package anticheat;

import static anticheat.StaffTestServer.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Moves on the stand-in server, through the movement pipeline and the player's checks, to an operator's alerts. */
class MovementProcessorTest {

    @BeforeAll
    static void start() throws InterruptedException {
        StaffTestServer.start();
        // The join's teleport grace (20 ticks) runs out before the moves.
        run("join Watcher op", "join Walker", "join Runner", "wait 30");
    }

    /** An alert about the player shown to the operator. */
    private static boolean alerted(List<String> out, String player, String check) {
        // Only lines sent to Watcher count, and every check name contains the empty string, so
        // passing "" asks whether any alert about the player was shown at all.
        return out.stream().anyMatch(l -> l.startsWith("[to Watcher]") && l.contains(player) && l.contains("HACK")
                && l.contains(check));
    }

    @Test
    void aWalkOnFlatGroundRaisesNoAlert() throws InterruptedException {
        List<String> lines = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            // X runs from 0.7 to 2.9 in steps of 0.2 at y 64, one step a tick, which is a walking
            // pace on flat ground.
            lines.add(String.format(Locale.ROOT, "move Walker %.2f 64 0.5 ground", 0.5 + 0.2 * i));
            // One move a tick, as a client sends them (a longer gap is not judged by the speed rules).
            lines.add("wait 0");
        }
        // Five more ticks pass before the output is read, so alerts raised by the last moves are
        // in it.
        lines.add("wait 5");
        assertFalse(alerted(run(lines.toArray(new String[0])), "Walker", ""));
    }

    @Test
    void aMoveFarBeyondThePredictionRaisesTheSpeedAlert() throws InterruptedException {
        // Each move is 8 blocks in one tick, far more than a step could predict.
        List<String> out = run("move Runner 0.7 64 0.5 ground", "wait 0", "move Runner 8.7 64 0.5 ground", "wait 0",
                "move Runner 16.7 64 0.5 ground", "wait 5");
        assertTrue(alerted(out, "Runner", "SPEED"), "no speed alert in " + out);
    }
}
