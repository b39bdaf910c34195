package anticheat;

import com.alpha.novaac.Main;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Flags a likely alt account: a player who joins within five minutes of a punished player's
 * session ending, on the same client (the same brand, Bedrock or not) and with a ping within 40
 * ms, is reported to staff once per pair. The comparison waits six seconds after the join, the
 * time the client brand is given to arrive.
 */
public final class AltCorrelator {

    private static final long WINDOW_MS = 300_000L;
    /**
     * 120 ticks is six seconds at 20 ticks a second.
     */
    private static final long DELAY_TICKS = 120L;
    private static final int PING_TOLERANCE_MS = 40;

    private final Main plugin;
    private final BaselineManager sessions;
    private final Map<UUID, Set<UUID>> reported = new ConcurrentHashMap<>();

    public AltCorrelator(Main plugin, BaselineManager sessions) {
        this.plugin = plugin;
        this.sessions = sessions;
    }

    public void onPlayerJoin(Player player) {
        // Runs on the player's own scheduler; the player may have left by then, which correlate
        // checks.
        FoliaScheduler.runForEntityLater(plugin, player, () -> correlate(player), DELAY_TICKS);
    }

    private void correlate(Player player) {
        if (!player.isOnline() || sessions == null) return;
        PlayerData data = plugin.getData(player);
        if (data == null) return;
        long now = System.currentTimeMillis();
        // A null or blank client type on either side becomes "unknown", so two sessions without a
        // brand count as the same client.
        String client = normalise(data.getClientType());
        int ping = data.getPing();
        for (BaselineManager.Session session : sessions.recentlyEnded(now)) {
            // The player's own earlier session never matches, and neither does a session that
            // ended more than five minutes ago.
            if (session.id().equals(player.getUniqueId()) || !session.punished() || now - session.end() > WINDOW_MS
                    || session.bedrock() != data.isBedrockPlayer() || !Objects.equals(normalise(session.client()), client)
                    || Math.abs(session.ping() - ping) > PING_TOLERANCE_MS) continue;
            Set<UUID> pairs = reported.computeIfAbsent(player.getUniqueId(), id -> ConcurrentHashMap.newKeySet());
            // add returns false for a pair already reported, so each pair alerts once until
            // cleanup drops the joining player's entry.
            if (!pairs.add(session.id())) continue;
            // A session that ended 125,400 ms ago is shown as 125 s.
            long secondsAgo = (now - session.end()) / 1000L;
            ClientDetector.notifyStaff(plugin, "§e" + player.getName() + " may be an alt of §f" + session.name()
                    + "§e (punished, left " + secondsAgo + " s ago; same client " + client + ", ping " + ping + " ms)");
            plugin.getLogger().info("[AltCorrelator] " + player.getName() + " may be an alt of " + session.name());
        }
    }

    private static String normalise(String client) {
        return client == null || client.isBlank() ? "unknown" : client.trim().toLowerCase(Locale.ROOT);
    }

    public void cleanup(UUID id) {
        if (id != null) reported.remove(id);
    }
}
