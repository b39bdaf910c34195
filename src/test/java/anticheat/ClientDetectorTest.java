/*
 * Checks that ClientDetector reports a joining player's mod list to the online operators, naming
 * any listed cheat mod, and that it sends no second report when the same list arrives again. A
 * fake server whose only online player is an operator collects every String message in a list, and
 * the test reads and clears that list after each step.
 */
package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientDetectorTest {

    @Test
    void aModListWithAListedCheatModIsReportedToStaff(@TempDir File folder) {
        List<String> staffMessages = new ArrayList<>();
        // An operator proxy that keeps each String sent to it, so the reports can be read back.
        Player staff = CheckHarness.proxy(Player.class, (method, args) -> switch (method) {
            case "isOp" -> true;
            case "sendMessage" -> {
                if (args[0] instanceof String text) staffMessages.add(text);
                yield null;
            }
            default -> CheckHarness.UNSET;
        });
        Server server = CheckHarness.proxy(Server.class, (method, args) ->
                method.equals("getOnlinePlayers") ? List.of(staff) : CheckHarness.UNSET);
        CheckHarness.RecordingMain main = new CheckHarness.RecordingMain();
        // Initialised again with the fake server, so that staff messages go to the recording
        // operator.
        main.init(server, new PluginDescriptionFile("NovaAC", "test", "com.alpha.novaac.Main"), folder);
        ClientDetector detector = new ClientDetector(main);

        Player clean = BedrockDetectionTest.named("Alex");
        detector.onPlayerJoin(clean);
        // Even a list without cheat mods brings one report, and that report names the mods it
        // found.
        detector.analyzeFMLModList(clean, "minecraft:1.12.2,forge:14.23,jei:4.16");
        assertEquals(1, staffMessages.size(), "a mod list is reported: " + staffMessages);
        assertTrue(staffMessages.get(0).contains("jei"));
        assertTrue(staffMessages.stream().noneMatch(m -> m.contains("cheat")), "no cheat mod in it");

        staffMessages.clear();
        Player cheater = BedrockDetectionTest.named("Steve");
        detector.onPlayerJoin(cheater);
        detector.analyzeFMLModList(cheater, "jei:4.16,wurst:7.35");
        assertTrue(staffMessages.stream().anyMatch(m -> m.contains("cheat mods") && m.contains("wurst")
                && m.contains("Steve")), "the cheat mod is named to staff: " + staffMessages);

        staffMessages.clear();
        // The same list from the same player again: the detector must stay silent.
        detector.analyzeFMLModList(cheater, "jei:4.16,wurst:7.35");
        assertTrue(staffMessages.isEmpty(), "the same list sent again is not reported twice");
    }
}
