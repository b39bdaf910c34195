// Stand-in Minecraft server: a player by name who is not online (org.bukkit.OfflinePlayer).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.bukkit.OfflinePlayer;

/** Offline-mode identity: the UUID comes from the name (a UUID of no known name has a null name). */
final class StandInOfflinePlayer implements OfflinePlayer {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;

    StandInOfflinePlayer(StandInServer server, String name) {
        // Always the offline-mode UUID, while an online-mode server uses the account's UUID.
        this(server, name, uuidOf(name));
    }

    StandInOfflinePlayer(StandInServer server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uuid; }
    public boolean hasPlayedBefore() { return name != null && server.hasPlayed(name); }
    public boolean isOnline() { return server.getPlayer(uuid) != null; }
    public boolean isOp() { return name != null && server.isOp(name); }

    @Override
    public boolean equals(Object o) { return o instanceof OfflinePlayer p && uuid.equals(p.getUniqueId()); }

    @Override
    public int hashCode() { return uuid.hashCode(); }
}
