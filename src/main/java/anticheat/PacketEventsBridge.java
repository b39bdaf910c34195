package anticheat;

import com.alpha.novaac.Main;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.event.PacketListenerPriority;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The link to PacketEvents, which the server runs as a plug-in of its own: whether it is there and
 * initialized, and the packet listeners this plug-in has registered with it. Only those listeners
 * are ever removed; the library itself belongs to its plug-in and is never shut down from here.
 */
public final class PacketEventsBridge {
    /**
     * Concurrent set: unloadListenersOnly iterates it while unregister removes from it, and this
     * set's iterator allows that.
     */
    private static final Set<PacketListenerCommon> LISTENERS = ConcurrentHashMap.newKeySet();
    /**
     * Volatile, since init and unloadListenersOnly write it and isReady reads it without a lock.
     */
    private static volatile boolean ready;

    private PacketEventsBridge() {}

    /** Looks PacketEvents up again; true when its API is loaded and initialized. */
    public static boolean init(Main plugin) {
        boolean found;
        // A missing library surfaces as a LinkageError on the first touch of PacketEvents, so the
        // look-up is wrapped.
        try {
            PacketEventsAPI<?> api = PacketEvents.getAPI();
            found = api != null && api.isLoaded() && api.isInitialized();
        } catch (LinkageError | RuntimeException missing) {
            // The library is not on the server at all.
            found = false;
        }
        if (!found && plugin != null) plugin.getLogger().fine("[NovaAC] PacketEvents API not available.");
        ready = found;
        return found;
    }

    /** Whether the last look-up found PacketEvents and it is still initialized. */
    public static boolean isReady() {
        // The last look-up's result is checked against the API again, since PacketEvents can have
        // terminated since.
        if (!ready) return false;
        try {
            return PacketEvents.getAPI().isInitialized();
        } catch (LinkageError | RuntimeException gone) {
            return false;
        }
    }

    /** Registers one of this plug-in's listeners; the handle unregisters it. */
    static PacketListenerCommon register(PacketListener listener, PacketListenerPriority priority) {
        PacketListenerCommon handle = PacketEvents.getAPI().getEventManager().registerListener(listener, priority);
        LISTENERS.add(handle);
        return handle;
    }

    static void unregister(PacketListenerCommon handle) {
        // Only handles in the set are removed, so a null, foreign or already removed handle is a
        // no-op.
        if (handle == null || !LISTENERS.remove(handle)) return;
        try {
            PacketEvents.getAPI().getEventManager().unregisterListener(handle);
        } catch (LinkageError | RuntimeException ignored) {
            // PacketEvents is already gone, and its listeners with it.
        }
    }

    /**
     * Readies the players who were online before the bind: their timer balance starts again (the
     * packets sent while unbound were not timed), and their ping clock and checks are made.
     */
    public static void reinjectOnlinePlayers(Main plugin) {
        if (plugin == null || !isReady()) return;
        int missing = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            // A player without a PacketEvents user is skipped and counted; only the rest are
            // readied.
            if (PacketEvents.getAPI().getPlayerManager().getUser(player) == null) {
                missing++;
                continue;
            }
            TimerCheck.cleanup(player);
            if (plugin.getTransactionPingManager() != null) plugin.getTransactionPingManager().clockOf(player.getUniqueId());
            PlayerData data = plugin.getData(player);
            if (data != null) data.checks();
        }
        if (missing > 0) {
            plugin.getLogger().fine("[NovaAC] " + missing + " online player(s) have no PacketEvents connection yet.");
        }
    }

    /** Removes this plug-in's packet listeners and leaves PacketEvents itself running. */
    public static void unloadListenersOnly() {
        // unregister removes each handle from the set during this same loop.
        for (PacketListenerCommon handle : LISTENERS) unregister(handle);
        ready = false;
    }
}
