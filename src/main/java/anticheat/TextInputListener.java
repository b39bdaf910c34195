/*
 * Flags a player who sends the same chat message three times within ten seconds. Each message is
 * trimmed and lower-cased, then added to the player's time-ordered history. Entries older than the
 * window are dropped first, and the matches among what remains are counted. On a hit the history
 * is cleared and the alert is raised on the player's scheduler thread if the event came
 * asynchronously. The package-private constructor lets a caller supply the clock.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Spammer: the same chat message sent again and again within a few seconds, as a spam module
 * does. Chat arrives off the main thread; the alert is raised on the player's own thread.
 */
public final class TextInputListener implements Listener {

    /**
     * Window length; an entry exactly ten seconds old already falls outside it.
     */
    private static final long WINDOW_MS = 10_000L;
    private static final int REPEAT_LIMIT = 3;

    private final Main plugin;
    private final LongSupplier clock;
    /**
     * One deque per player. Chat may arrive on several threads, so every access to a deque is
     * guarded by the deque itself.
     */
    private final Map<UUID, Deque<Message>> history = new ConcurrentHashMap<>();

    public TextInputListener(Main plugin) {
        this(plugin, System::currentTimeMillis);
    }

    TextInputListener(Main plugin, LongSupplier clock) {
        this.plugin = plugin;
        this.clock = clock;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        if (!plugin.isCheckEnabled("misc", "spammer")) return;
        Player player = event.getPlayer();
        // Normalised, so "Hello " and "hello" count as the same message.
        String text = event.getMessage().trim().toLowerCase(Locale.ROOT);
        long now = clock.getAsLong();
        Deque<Message> messages = history.computeIfAbsent(player.getUniqueId(), id -> new ArrayDeque<>());
        int repeats = 0;
        synchronized (messages) {
            while (!messages.isEmpty() && now - messages.peekFirst().time >= WINDOW_MS) messages.pollFirst();
            // The new message is added before counting, so it counts itself and repeats is at
            // least 1.
            messages.addLast(new Message(text, now));
            for (Message message : messages) {
                if (message.text.equals(text)) repeats++;
            }
            // Clearing means a fourth identical message does not alert again right away; three
            // fresh repeats are needed.
            if (repeats >= REPEAT_LIMIT) messages.clear();
        }
        if (repeats < REPEAT_LIMIT) return;
        // Copied into a final local so the lambda can capture it.
        int count = repeats;
        Runnable alert = () -> plugin.sendAlert(player, "Spammer",
                String.format("\"%s\" sent %d times in %ds", text, count, WINDOW_MS / 1000L), null);
        // An asynchronous chat event hands the alert to the player's thread; a synchronous one
        // runs it in place.
        if (event.isAsynchronous()) FoliaScheduler.runForEntity(plugin, player, alert);
        else alert.run();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        history.remove(event.getPlayer().getUniqueId());
    }

    private record Message(String text, long time) {
    }
}
