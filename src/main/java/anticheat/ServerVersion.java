package anticheat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Protocol numbers of the server and of each connected client. The server's comes from its
 * version string ("... (MC: 1.21.1)"); a client's from ViaVersion when it is installed, else it is
 * taken to match the server. 0 means unknown.
 */
public final class ServerVersion {
    private static final Pattern MC_VERSION = Pattern.compile("(?:MC: )?(1\\.\\d+(?:\\.\\d+)?)");
    private static final Map<String, Integer> PROTOCOLS = new HashMap<>();
    private static final Map<UUID, Integer> CLIENTS = new ConcurrentHashMap<>();
    private static volatile int serverProtocol = -1;

    static {
        String[] table = {
            "1.8=47", "1.9=107", "1.9.1=108", "1.9.2=109", "1.9.3=110", "1.9.4=110", "1.10=210",
            "1.11=315", "1.11.1=316", "1.11.2=316", "1.12=335", "1.12.1=338", "1.12.2=340",
            "1.13=393", "1.13.1=401", "1.13.2=404", "1.14=477", "1.14.1=480", "1.14.2=485",
            "1.14.3=490", "1.14.4=498", "1.15=573", "1.15.1=575", "1.15.2=578", "1.16=735",
            "1.16.1=736", "1.16.2=751", "1.16.3=753", "1.16.4=754", "1.16.5=754", "1.17=755",
            "1.17.1=756", "1.18=757", "1.18.1=757", "1.18.2=758", "1.19=759", "1.19.1=760",
            "1.19.2=760", "1.19.3=761", "1.19.4=762", "1.20=763", "1.20.1=763", "1.20.2=764",
            "1.20.3=765", "1.20.4=765", "1.20.5=766", "1.20.6=766", "1.21=767", "1.21.1=767",
            "1.21.2=768", "1.21.3=768", "1.21.4=769", "1.21.5=770", "1.21.6=771", "1.21.7=772",
            "1.21.8=772"
        };
        for (String entry : table) {
            int eq = entry.indexOf('=');
            PROTOCOLS.put(entry.substring(0, eq), Integer.parseInt(entry.substring(eq + 1)));
        }
    }

    private ServerVersion() { }

    /** The server's protocol number, read once the server is up; 0 when the version is not known. */
    public static int serverProtocol() {
        int cached = serverProtocol;
        if (cached >= 0) return cached;
        String version;
        try {
            version = Bukkit.getVersion();
        } catch (Throwable noServer) {
            return 0;
        }
        int protocol = protocolOf(version);
        serverProtocol = protocol;
        return protocol;
    }

    /** Protocol of the version named in the text; an unlisted patch falls back to its minor release. */
    static int protocolOf(String version) {
        if (version == null) return 0;
        Matcher m = MC_VERSION.matcher(version);
        String found = null;
        while (m.find()) {
            found = m.group(1);
            if (m.group().startsWith("MC: ")) break;
        }
        if (found == null) return 0;
        Integer exact = PROTOCOLS.get(found);
        if (exact != null) return exact;
        int lastDot = found.lastIndexOf('.');
        Integer minor = lastDot > 1 ? PROTOCOLS.get(found.substring(0, lastDot)) : null;
        return minor != null ? minor : 0;
    }

    /** The client's protocol, looked up once per session. */
    public static int clientProtocol(Player player) {
        if (player == null) return serverProtocol();
        return CLIENTS.computeIfAbsent(player.getUniqueId(), id -> viaVersionProtocol(id));
    }

    private static int viaVersionProtocol(UUID id) {
        try {
            if (Bukkit.getPluginManager().getPlugin("ViaVersion") != null) {
                Object api = Class.forName("com.viaversion.viaversion.api.Via").getMethod("getAPI").invoke(null);
                Object protocol = api.getClass().getMethod("getPlayerVersion", UUID.class).invoke(api, id);
                if (protocol instanceof Integer value && value > 0) return value;
            }
        } catch (Throwable ignored) {
            // ViaVersion absent or changed: the client is taken to match the server.
        }
        return serverProtocol();
    }

    public static void cleanup(Player player) {
        if (player != null) CLIENTS.remove(player.getUniqueId());
    }
}
