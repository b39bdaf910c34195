package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.entity.Player;

/**
 * Whether a player plays Bedrock Edition (joined through a Geyser proxy): the name starts with one
 * of the prefixes the proxy gives Bedrock names ({@code client-brand.bedrock-name-prefixes}), or a
 * Bedrock input device is known for the player (detected now by {@link ClientDetector2}, or
 * already recorded as touch on the player's data).
 */
public final class BedrockDetection {

    private static final String PREFIXES_KEY = "client-brand.bedrock-name-prefixes";

    private BedrockDetection() {}

    public static boolean isBedrockPlayer(Player player, PlayerData data) {
        // A null player is never Bedrock.
        if (player == null) return false;
        String name = player.getName();
        Main plugin = Main.getInstance();
        if (name != null && plugin != null) {
            // The list is read from the config on every call. An empty list leaves only the device
            // tests.
            for (String prefix : plugin.getConfig().getStringList(PREFIXES_KEY)) {
                // Empty prefixes are skipped because an empty prefix would match every name.
                if (prefix != null && !prefix.isEmpty() && name.startsWith(prefix)) return true;
            }
        }
        // Touch recorded earlier on the data counts even when the detector now reports UNKNOWN.
        if (data != null && data.isMobile()) return true;
        return ClientDetector2.detect(player) != InputMode.UNKNOWN;
    }
}
