/*
 * Static helpers that turn boot enchantments and firework timing into scale factors for movement
 * prediction. The enchantment readers clamp levels to 0–3 and return 0 for a missing player,
 * missing boots or any thrown error, so the multiplier helpers fall back to a neutral 1.0 when
 * nothing applies.
 */
package anticheat;

import anticheat.ClientProfileResolver.ClientProfile;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class MovementBoosts {
    private MovementBoosts() {
    }

    public static int depthStrider(Player player) {
        if (player == null) {
            return 0;
        }
        try {
            final ItemStack boots = player.getInventory().getBoots();
            if (boots == null) {
                return 0;
            }
            return Math.max(0, Math.min(3, boots.getEnchantmentLevel(Enchantment.DEPTH_STRIDER)));
        } catch (final Throwable ignored) {
            return 0;
        }
    }

    public static int soulSpeed(final Player player, final ClientProfile profile) {
        if (player == null) {
            return 0;
        }
        // A known profile that lacks the mechanic disables the bonus, but a null profile does not.
        if (profile != null && !profile.supportsSoulSpeedMechanic) {
            return 0;
        }
        try {
            final ItemStack boots = player.getInventory().getBoots();
            if (boots == null) {
                return 0;
            }
            return Math.max(0, Math.min(3, boots.getEnchantmentLevel(Enchantment.SOUL_SPEED)));
        } catch (final Throwable ignored) {
            return 0;
        }
    }

    public static double soulSpeedMultiplier(final Player player, final ClientProfile profile) {
        final int level = soulSpeed(player, profile);
        if (level <= 0) {
            return 1.0D;
        }
        // Level 2 gives 1 + 0.21 + 0.03 = 1.24; the extra 0.03 is added only when some level is
        // present.
        return 1.0D + 0.105D * level + 0.03D;
    }

    public static double depthStriderHorizontalScale(final int level, final boolean inWater, final FluidPhysics profile) {
        final int clamped = Math.max(0, Math.min(3, level));
        if (clamped <= 0) {
            return 1.0D;
        }
        // At level 3 this gives 1.45 in water and about 2.0 otherwise.
        if (inWater) {
            return 1.0D + 0.15D * clamped;
        }
        return 1.0D + 0.33333334D * clamped;
    }

    public static double depthStriderDragRelief(final int level) {
        final int clamped = Math.max(0, Math.min(3, level));
        if (clamped <= 0) {
            return 1.0D;
        }
        // Level 3 leaves 1 − 0.45 = 0.55 of the drag.
        return 1.0D - 0.15D * clamped;
    }

    public static double fireworkBoostFactor(final long millisSinceBoost) {
        // Negative elapsed time gives no boost; otherwise the factor steps down by band, so 300 ms
        // falls in the 200–500 band and gives 0.75, and anything past 2500 ms gives 0.
        if (millisSinceBoost < 0L) {
            return 0.0D;
        }
        if (millisSinceBoost <= 50L) {
            return 1.5D;
        }
        if (millisSinceBoost <= 200L) {
            return 1.2D;
        }
        if (millisSinceBoost <= 500L) {
            return 0.75D;
        }
        if (millisSinceBoost <= 1200L) {
            return 0.35D;
        }
        if (millisSinceBoost <= 2500L) {
            return 0.15D;
        }
        return 0.0D;
    }

}
