package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Exemptions from groups of checks, granted by permission: {@code novaac.bypass} exempts from
 * every type, {@code novaac.bypass.<type>} (e.g. {@code novaac.bypass.block}) from one type.
 * Answers are cached per player and type for a few seconds, since checks ask on every event.
 */
public final class ExemptionChecker {
    /** Group of checks an exemption covers. */
    public enum ExemptionType { BLOCK, MOVEMENT, ALL }

    private static final String BYPASS = "novaac.bypass";
    private static final long CACHE_MS = 5000L;
    private static final Map<UUID, Map<ExemptionType, Cached>> CACHE = new ConcurrentHashMap<>();

    private record Cached(boolean exempt, long expiresAt) { }

    private ExemptionChecker() { }

    /** Starts from an empty cache, so permissions changed while disabled are read again. */
    public static void init(Main plugin) {
        CACHE.clear();
    }

    public static boolean isPlayerExempt(Player player, ExemptionType type) {
        if (player == null || type == null) return false;
        long now = System.currentTimeMillis();
        // The per-player map is made on first ask and stays until cleanupExpired or forget removes
        // it.
        Map<ExemptionType, Cached> perType = CACHE.computeIfAbsent(player.getUniqueId(), id -> new ConcurrentHashMap<>());
        Cached cached = perType.get(type);
        // A permission change is not seen until the cached answer expires, up to five seconds
        // later.
        if (cached != null && cached.expiresAt() > now) return cached.exempt();
        boolean exempt = player.hasPermission(BYPASS)
                || (type != ExemptionType.ALL && player.hasPermission(BYPASS + "." + type.name().toLowerCase()));
        perType.put(type, new Cached(exempt, now + CACHE_MS));
        return exempt;
    }

    /** Drops cached answers that have run out, and players left with none. */
    public static void cleanupExpired() {
        long now = System.currentTimeMillis();
        CACHE.values().forEach(perType -> perType.values().removeIf(c -> c.expiresAt() <= now));
        // This runs after the per-type pass, so players whose entries all expired are dropped in
        // the same call.
        CACHE.values().removeIf(Map::isEmpty);
    }

    /** Forgets every cached answer for one player. */
    static void forget(UUID playerId) {
        if (playerId != null) CACHE.remove(playerId);
    }
}
