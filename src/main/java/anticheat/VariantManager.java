package anticheat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Per-player threshold variants: each player is put in one of three variants, picked from their
 * id so it stays the same across sessions, and punishment thresholds are multiplied by the
 * variant's modifier. The spread keeps thresholds from being probed exactly.
 */
public final class VariantManager {
    private static final double[] MODIFIERS = {1.0, 0.9, 1.1};

    private final Map<UUID, Double> modifiers = new ConcurrentHashMap<>();

    public void assignVariant(Player player) {
        // The first assignment stays; floorMod keeps the index non-negative for negative hash
        // codes.
        modifiers.computeIfAbsent(player.getUniqueId(),
                id -> MODIFIERS[Math.floorMod(id.hashCode(), MODIFIERS.length)]);
    }

    /** The player's modifier; 1.0 until a variant is assigned. */
    public double getThresholdModifier(Player player) {
        // Players never assigned, or not yet assigned, keep full thresholds.
        return modifiers.getOrDefault(player.getUniqueId(), 1.0);
    }
}
