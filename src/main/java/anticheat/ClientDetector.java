package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * The client each player uses: its brand and the mod list a Forge client sends on the
 * {@code fml:hs}/{@code FML|HS} channels. A mod list is reported to staff, naming any mod of a
 * known cheat client in it; a brand naming a cheat client is reported too. Other modded brands are
 * only logged, as the join message already shows the brand.
 */
public final class ClientDetector {

    /** Mod ids of cheat clients and cheat mods. */
    private static final List<String> CHEAT_MODS = List.of(
            "wurst", "meteor-client", "aristois", "bleachhack", "liquidbounce", "inertia", "xray", "freecam", "baritone");
    /**
     * Matched as substrings of the lower-cased brand, so "forge" also matches a longer brand
     * containing it.
     */
    private static final List<String> MODDED_BRANDS = List.of("forge", "fml", "fabric", "quilt", "liteloader");
    /** Entries every Forge mod list carries, which are not mods. */
    private static final Set<String> BASE_ENTRIES = Set.of("minecraft", "mcp", "fml", "forge");
    /**
     * Only the staff line is cut to this many ids; the log line lists every mod.
     */
    private static final int LISTED_MODS = 10;

    private final Main plugin;
    private final Map<UUID, ClientInfo> clients = new ConcurrentHashMap<>();

    /**
     * Each instance is guarded by its own monitor; staff messages go out after the lock is
     * released.
     */
    private static final class ClientInfo {
        String brand;
        final Set<String> mods = new LinkedHashSet<>();
        /**
         * Shared by brand and mod list, so each cheat name is reported at most once per player
         * while the entry lasts.
         */
        final Set<String> reportedCheats = new LinkedHashSet<>();
    }

    public ClientDetector(Main plugin) {
        this.plugin = plugin;
    }

    public void onPlayerJoin(Player player) {
        // A join starts afresh, dropping anything recorded under the same id before.
        clients.put(player.getUniqueId(), new ClientInfo());
    }

    public void onPlayerQuit(Player player) {
        if (player != null) cleanup(player.getUniqueId());
    }

    public void cleanup(UUID id) {
        if (id != null) clients.remove(id);
    }

    /** The client brand the player announced. */
    public void analyzeHandshake(Player player, String brand) {
        String clean = plugin.cleanClientString(brand);
        if (player == null || clean.isEmpty()) return;
        ClientInfo info = info(player);
        List<String> cheats = new ArrayList<>();
        synchronized (info) {
            // The same brand again, in any case, is ignored and not logged twice.
            if (clean.equalsIgnoreCase(info.brand)) return;
            info.brand = clean;
            String lower = clean.toLowerCase(Locale.ROOT);
            for (String cheat : CHEAT_MODS) {
                // A substring match: any brand containing a listed name counts.
                if (lower.contains(cheat) && info.reportedCheats.add(cheat)) cheats.add(cheat);
            }
        }
        if (!cheats.isEmpty()) {
            notifyStaff(plugin, "§c" + player.getName() + " joined with a cheat client: §f" + clean);
            plugin.getLogger().warning("[ClientDetector] " + player.getName() + " uses cheat client brand " + clean);
        } else if (MODDED_BRANDS.stream().anyMatch(clean.toLowerCase(Locale.ROOT)::contains)) {
            plugin.getLogger().info("[ClientDetector] " + player.getName() + " uses modded client " + clean);
        }
    }

    /** A mod list, "id:version" entries separated by commas (or the raw text of the channel). */
    public void analyzeFMLModList(Player player, String modList) {
        if (player == null || modList == null) return;
        Set<String> received = new LinkedHashSet<>();
        boolean forge = false;
        // Commas, semicolons and whitespace all separate entries: "fml:1.0, wurst:7" gives fml and
        // wurst.
        for (String entry : modList.split("[,;\\s]+")) {
            int end = entry.indexOf(':');
            // The id is the text before the first colon, lower-cased.
            String id = (end >= 0 ? entry.substring(0, end) : entry).trim().toLowerCase(Locale.ROOT);
            if (id.isEmpty()) continue;
            if (BASE_ENTRIES.contains(id)) forge = true;
            else received.add(id);
        }
        // Text with no entries at all is not treated as a Forge client.
        if (received.isEmpty() && !forge) return;

        PlayerData data = plugin.getData(player);
        // Only an unknown or Vanilla client type becomes Forge; any other recorded type is kept.
        if (data != null && isUnknownClient(data.getClientType())) data.setClientType("Forge");

        ClientInfo info = info(player);
        List<String> mods;
        List<String> cheats = new ArrayList<>();
        synchronized (info) {
            // Nothing new means no report, so a repeated list stays silent; a list of only base
            // entries returns here too, after setting the client type.
            if (!info.mods.addAll(received)) return;
            mods = new ArrayList<>(info.mods);
            for (String id : received) {
                // An exact id match, unlike the substring match on brands.
                if (CHEAT_MODS.contains(id) && info.reportedCheats.add(id)) cheats.add(id);
            }
        }
        // With 12 mods the line shows the first 10 followed by ", …".
        String shown = String.join(", ", mods.subList(0, Math.min(LISTED_MODS, mods.size())))
                + (mods.size() > LISTED_MODS ? ", …" : "");
        notifyStaff(plugin, player.getName() + " sent a mod list (" + mods.size() + " mods): §f" + shown);
        plugin.getLogger().info("[ClientDetector] " + player.getName() + " mod list: " + String.join(", ", mods));
        if (!cheats.isEmpty()) {
            notifyStaff(plugin, "§c" + player.getName() + " has cheat mods: §f" + String.join(", ", cheats));
            plugin.getLogger().warning("[ClientDetector] " + player.getName() + " has cheat mods: "
                    + String.join(", ", cheats));
        }
    }

    private ClientInfo info(Player player) {
        // Creates the entry when needed, so a brand or mod list that comes before onPlayerJoin is
        // still tracked.
        return clients.computeIfAbsent(player.getUniqueId(), id -> new ClientInfo());
    }

    private static boolean isUnknownClient(String client) {
        // Vanilla counts as unknown, so a Forge mod list can replace it.
        return client == null || client.isBlank() || "Unknown".equalsIgnoreCase(client) || "Vanilla".equalsIgnoreCase(client);
    }

    /** Sends a line to every online operator and holder of novaac.alerts, as alerts go. */
    static void notifyStaff(Main plugin, String message) {
        String line = plugin.getGradientPrefix() + " §8» §7" + message;
        for (Player staff : plugin.getServer().getOnlinePlayers()) {
            if (staff.isOp() || staff.hasPermission("novaac.alerts")) staff.sendMessage(line);
        }
    }
}
