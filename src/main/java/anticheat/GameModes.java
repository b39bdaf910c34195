package anticheat;

import org.bukkit.GameMode;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** Null-safe game mode and vehicle queries on a player; a null player has no mode and no vehicle. */
public class GameModes {
    /**
     * Holds only static methods; the protected constructor limits instances to subclasses and this
     * package.
     */
    protected GameModes() { }

    public static GameMode gameMode(Player player) {
        return player == null ? null : player.getGameMode();
    }

    /** Survival only; adventure does not count. */
    public static boolean isSurvival(Player player) {
        return gameMode(player) == GameMode.SURVIVAL;
    }

    /**
     * A null player gives a null mode, which matches neither constant, so the result is false.
     */
    public static boolean isCreativeOrSpectator(Player player) {
        GameMode mode = gameMode(player);
        return mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
    }

    public static boolean inVehicle(Player player) {
        return player != null && player.isInsideVehicle();
    }

    public static Entity vehicle(Player player) {
        return player == null ? null : player.getVehicle();
    }
}
