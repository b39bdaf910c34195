/*
 * Tests Bedrock player recognition and the aim-assist check that runs for Bedrock players. The
 * first test gives the plug-in a list of name prefixes, then swaps that list between assertions,
 * so detection must read the config on every call. The second test drives the staff test server: a
 * player whose name has the prefix circles another player, keeps its view on him and attacks him
 * now and then, and the printed output must hold a first-violation aim-assist alert.
 */
package anticheat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BedrockDetectionTest {

    /**
     * Answers only the name and one fixed random UUID, and leaves every other call to the harness
     * defaults; ClientDetectorTest reuses it.
     */
    static Player named(String name) {
        UUID id = UUID.randomUUID();
        return CheckHarness.proxy(Player.class, (method, args) -> switch (method) {
            case "getName" -> name;
            case "getUniqueId" -> id;
            default -> CheckHarness.UNSET;
        });
    }

    @Test
    void aNameWithAConfiguredBedrockPrefixIsABedrockPlayerAndAJavaNameIsNot(@TempDir File folder) {
        CheckHarness.RecordingMain main = new CheckHarness.RecordingMain();
        main.init(null, new PluginDescriptionFile("NovaAC", "test", "com.alpha.novaac.Main"), folder);
        // A "." or "*" at the start of the name marks a Bedrock player; the assertions below check
        // that a match is by prefix only, not anywhere in the name.
        main.getConfig().set("client-brand.bedrock-name-prefixes", List.of(".", "*"));

        assertTrue(BedrockDetection.isBedrockPlayer(named(".Steve"), null));
        assertTrue(BedrockDetection.isBedrockPlayer(named("*Alex"), null));
        assertFalse(BedrockDetection.isBedrockPlayer(named("Steve"), null));
        assertFalse(BedrockDetection.isBedrockPlayer(named("Ste.ve"), null), "the prefix must start the name");

        main.getConfig().set("client-brand.bedrock-name-prefixes", List.of("BE_"));
        assertFalse(BedrockDetection.isBedrockPlayer(named(".Steve"), null), "prefixes follow the config");
        assertTrue(BedrockDetection.isBedrockPlayer(named("BE_Steve"), null));
    }

    @Test
    void aBedrockPlayerCirclingHisTargetWithTheViewLockedOnItAtOneMoveATickGetsAimAssist() throws InterruptedException {
        StaffTestServer.start();
        List<String> lines = new ArrayList<>(List.of("join Overseer op", "join Circled", "join .Circler", "wait 60"));
        // 120 moves of 4 degrees each turn 480 degrees, more than one full circle, and an attack
        // every 12 moves gives 10 attacks in all.
        for (int i = 0; i < 120; i++) {
            // Radius 3 around the target, 4 degrees a tick, looking at its centre
            double angle = Math.toRadians(4 * i);
            // (dx, dz) points from the circler to the centre, so the yaw atan2(-dx, dz) faces it;
            // at i = 0, dx = -3 and dz = 0, so the circler stands at x = 3.5 with yaw 90. The
            // pitch atan2(0.72, 3), about 13.5 degrees, tilts the view downward across the 3-block
            // radius.
            double dx = -3 * Math.cos(angle);
            double dz = -3 * Math.sin(angle);
            lines.add(String.format(Locale.ROOT, "move .Circler %.4f 64 %.4f %.3f %.3f", 0.5 - dx, 0.5 - dz,
                    Math.toDegrees(Math.atan2(-dx, dz)), Math.toDegrees(Math.atan2(0.72, 3))));
            if (i % 12 == 0) lines.add("attack .Circler Circled");
            lines.add("wait 0");
        }
        List<String> out = StaffTestServer.run(lines.toArray(new String[0]));
        assertTrue(StaffTestServer.printed(out, "Bedrock AimAssist | VL=1 | locked"), "no aim assist alert in " + out);
    }
}
