// Stand-in Minecraft server: plug-in messaging channels (org.bukkit.plugin.messaging.Messenger).
package standin;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;

/** Which plug-in may send on which channel, and who hears a client's messages on each. */
final class StandInMessenger implements Messenger {
    private record Outgoing(Plugin plugin, String channel) {}

    private final Set<Outgoing> outgoing = ConcurrentHashMap.newKeySet();
    private final List<PluginMessageListenerRegistration> incoming = new CopyOnWriteArrayList<>();

    /**
     * Any channel string is accepted here, unlike Bukkit's messenger, which rejects malformed or
     * reserved channel names.
     */
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.add(new Outgoing(plugin, channel)); }

    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.remove(new Outgoing(plugin, channel)); }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) { return outgoing.contains(new Outgoing(plugin, channel)); }

    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        PluginMessageListenerRegistration r = new PluginMessageListenerRegistration(this, plugin, channel, listener);
        // An identical registration is simply added again here, while Bukkit's messenger throws
        // when it already exists.
        incoming.add(r);
        return r;
    }

    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.removeIf(r -> r.getPlugin() == plugin && r.getChannel().equals(channel) && r.getListener() == listener);
    }

    /** Drops every registration of a plug-in (when it is disabled). */
    void unregisterAll(Plugin plugin) {
        outgoing.removeIf(o -> o.plugin() == plugin);
        incoming.removeIf(r -> r.getPlugin() == plugin);
    }

    /** A client sent bytes on a channel: each listener registered for it receives them. */
    void deliver(Player from, String channel, byte[] message) {
        for (PluginMessageListenerRegistration r : incoming) {
            if (!r.getChannel().equals(channel) || !r.getPlugin().isEnabled()) continue;
            try {
                r.getListener().onPluginMessageReceived(channel, from, message.clone());
            } catch (Throwable t) {
                Logger.getLogger("Minecraft").log(Level.SEVERE, "Could not pass incoming plugin message to " + r.getPlugin().getName(), t);
            }
        }
    }
}
