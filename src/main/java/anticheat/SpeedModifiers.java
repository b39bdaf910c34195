package anticheat;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Computes a player's movement modifiers at a position: the speed attribute with the player's
 * effects and attribute modifiers ({@link MovementEffects2}), raised by Soul Speed boots on soul
 * sand or soul soil where the movement rules have that mechanic.
 */
public final class SpeedModifiers {

    private SpeedModifiers() {
    }

    public static final class Result extends ModifierCalculator.MovementModifiers {
        Result(double movementSpeed) {
            super(movementSpeed);
        }
    }

    public static Result compute(Player player, PlayerData data, Location at, FluidPhysics physics) {
        // A null player gets the base speed, with no effects and no soul speed.
        if (player == null) return new Result(MovementPhysics2.MOVEMENT_SPEED_BASE);
        double speed = MovementPhysics2.MOVEMENT_SPEED_BASE * MovementEffects2.movementSpeedMultiplier(player);
        // Null physics falls back to the modern rules.
        FluidPhysics rules = physics != null ? physics : FluidPhysics.MODERN;
        if (rules.soulSpeedMechanic && onSoulBlock(at)) {
            speed *= MovementBoosts.soulSpeedMultiplier(player, ElytraPhysics.profile(player, data));
        }
        return new Result(speed);
    }

    /** Whether the block that slows or speeds the feet at {@code at} (half a block down) is a soul block. */
    private static boolean onSoulBlock(Location at) {
        if (at == null || at.getWorld() == null) return false;
        // The tiny extra depth picks the block below when the feet are exactly half a block up.
        // For y = 64.0, floor(63.4999999) = 63. For y = 64.5 it is still 63, not 64.
        Material below = at.getWorld().getBlockAt(at.getBlockX(), (int) Math.floor(at.getY() - 0.5000001D), at.getBlockZ()).getType();
        return below == Material.SOUL_SAND || below == Material.SOUL_SOIL;
    }
}
