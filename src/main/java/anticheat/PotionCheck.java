package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;

/**
 * Potion spoof: once a second, every player's active effects are compared with what the game
 * gives without commands or plug-ins (level II from brewing, a few higher ones listed below).
 * An effect above that which no trusted source gave the player (see Main's potion-effect
 * handler) is flagged on each cycle while it lasts.
 */
public final class PotionCheck {

    /** Highest amplifier the game itself gives, where it is above the brewing maximum of 1. */
    private static final Map<String, Integer> VANILLA_MAX = Map.of(
            "slowness", 5, "resistance", 3, "absorption", 3, "mining_fatigue", 2,
            "bad_omen", 4, "hero_of_the_village", 4);
    private static final int BREWING_MAX = 1;

    private PotionCheck() {
    }

    public static void runCycle(Main plugin) {
        if (!plugin.isCheckEnabled("combat", "potionspoof")) return;
        for (Player player : Bukkit.getOnlinePlayers()) check(plugin, player);
    }

    static void check(Main plugin, Player player) {
        PlayerData data = plugin.getData(player);
        // Players without data, and those in creative or spectator, are skipped.
        if (data == null || GameModes.isCreativeOrSpectator(player)) return;
        for (PotionEffect effect : player.getActivePotionEffects()) {
            // The key without its namespace, e.g. "slowness", which is how VANILLA_MAX is keyed.
            String name = effect.getType().getKey().getKey();
            int amplifier = effect.getAmplifier();
            // The amplifier is zero-based, so level II is 1. An unlisted effect at level III
            // (amplifier 2) is above the brewing maximum and is flagged unless a trusted source
            // gave it.
            if (amplifier <= VANILLA_MAX.getOrDefault(name, BREWING_MAX)
                    || data.isTrustedEffect(effect.getType(), amplifier)) continue;
            // Shown as the game's level, the amplifier plus one.
            plugin.sendAlert(player, "PotionSpoof", String.format("%s level %d from no trusted source",
                    name, amplifier + 1), null);
        }
    }
}
