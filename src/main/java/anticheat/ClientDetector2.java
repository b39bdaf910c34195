package anticheat;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * The input device of a Bedrock player as the Floodgate plug-in (the Geyser proxy's login bridge)
 * reports it. Floodgate's input modes are the names of {@link InputMode}; without Floodgate, or
 * for a Java player, the answer is UNKNOWN. Floodgate is reached by reflection, as it is an
 * optional plug-in.
 */
public final class ClientDetector2 {

    private static final String API_CLASS = "org.geysermc.floodgate.api.FloodgateApi";
    private static final String PLAYER_CLASS = "org.geysermc.floodgate.api.player.FloodgatePlayer";

    /**
     * Written only inside the synchronized resolve(); detect always calls resolve() first, so
     * taking that lock makes these writes visible to it.
     */
    private static Method getInstance;
    private static Method getPlayer;
    private static Method getInputMode;
    private static boolean resolved;

    private ClientDetector2() {}

    public static InputMode detect(Player player) {
        if (player == null || !resolve()) return InputMode.UNKNOWN;
        try {
            Object api = getInstance.invoke(null);
            // Floodgate gives no player for a Java player, which ends as UNKNOWN.
            Object bedrock = api == null ? null : getPlayer.invoke(api, player.getUniqueId());
            Object mode = bedrock == null ? null : getInputMode.invoke(bedrock);
            // A mode name InputMode lacks throws IllegalArgumentException, caught below as
            // UNKNOWN.
            return mode instanceof Enum<?> e ? InputMode.valueOf(e.name()) : InputMode.UNKNOWN;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            return InputMode.UNKNOWN;
        }
    }

    /** Looks Floodgate's API up once; true when it is there. */
    private static synchronized boolean resolve() {
        if (!resolved) {
            // Set before the attempt, so a failed look-up is never retried, even if Floodgate
            // appears later.
            resolved = true;
            try {
                Class<?> api = Class.forName(API_CLASS);
                getInstance = api.getMethod("getInstance");
                getPlayer = api.getMethod("getPlayer", UUID.class);
                getInputMode = Class.forName(PLAYER_CLASS).getMethod("getInputMode");
            } catch (ReflectiveOperationException | LinkageError absent) {
                // getInputMode alone marks success, so a failure after the first look-ups still
                // counts as absent.
                getInputMode = null;
            }
        }
        return getInputMode != null;
    }
}
