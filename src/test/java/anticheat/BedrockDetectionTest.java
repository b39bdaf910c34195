package anticheat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BedrockDetectionTest {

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
        main.getConfig().set("client-brand.bedrock-name-prefixes", List.of(".", "*"));

        assertTrue(BedrockDetection.isBedrockPlayer(named(".Steve"), null));
        assertTrue(BedrockDetection.isBedrockPlayer(named("*Alex"), null));
        assertFalse(BedrockDetection.isBedrockPlayer(named("Steve"), null));
        assertFalse(BedrockDetection.isBedrockPlayer(named("Ste.ve"), null), "the prefix must start the name");

        main.getConfig().set("client-brand.bedrock-name-prefixes", List.of("BE_"));
        assertFalse(BedrockDetection.isBedrockPlayer(named(".Steve"), null), "prefixes follow the config");
        assertTrue(BedrockDetection.isBedrockPlayer(named("BE_Steve"), null));
    }
}
