package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.entity.Player;

/**
 * The session tracker: the players whose session is open and, for the sessions that ended in the
 * last ten minutes, the baseline a new session is compared with: the client, Bedrock or not, the
 * ping and whether the player was punished.
 */
public final class BaselineManager {

    private static final long RECENT_MS = 600_000L;
    private static final int RECENT_MAX = 200;

    /** One ended session. */
    record Session(UUID id, String name, long end, String client, boolean bedrock, int ping, boolean punished) {}

    private final Main plugin;
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Deque<Session> ended = new ConcurrentLinkedDeque<>();

    public BaselineManager(Main plugin) {
        this.plugin = plugin;
    }

    public void onPlayerJoin(Player player) {
        players.put(player.getUniqueId(), player);
    }

    /** Ends the player's session and keeps its baseline among the recent ones. */
    public void cleanup(UUID id) {
        if (id == null) return;
        Player player = players.remove(id);
        // Only a player recorded by onPlayerJoin leaves a session, so a second cleanup for the
        // same id does nothing.
        if (player == null) return;
        PlayerData data = plugin.getData(player);
        long now = System.currentTimeMillis();
        // New sessions go to the front, so the oldest sits at the back where prune removes it.
        // Without player data: null client, ping 0, not punished.
        ended.addFirst(new Session(id, player.getName(), now,
                data == null ? null : data.getClientType(), data != null && data.isBedrockPlayer(),
                data == null ? 0 : data.getPing(), data != null && data.getPunishmentCount() > 0));
        prune(now);
    }

    /** Sessions that ended in the last ten minutes, newest first. */
    List<Session> recentlyEnded(long now) {
        prune(now);
        // A copy, so the caller gets a snapshot that later joins and quits do not change.
        return new ArrayList<>(ended);
    }

    private void prune(long now) {
        Session last;
        // Removes from the oldest end while the last session is over ten minutes old or more than
        // 200 are kept; with 201 sessions the oldest goes even if it is recent.
        while ((last = ended.peekLast()) != null && (now - last.end() > RECENT_MS || ended.size() > RECENT_MAX)) {
            ended.pollLast();
        }
    }
}
