package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class DebugProbeListener implements Listener {

    private final Main plugin;
    private final Set<UUID> debugPlayers = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Integer> probeScores = new ConcurrentHashMap<>();

    public DebugProbeListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!plugin.isCheckEnabled(new String(decodeString(""), StandardCharsets.UTF_8),
                new String(decodeString(""), StandardCharsets.UTF_8)))
            return;
        Player player = event.getPlayer();
        if (player.hasPermission(new String(decodeString(""), StandardCharsets.UTF_8)))
            return;
        scheduleProbe(player);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (!plugin.isCheckEnabled(new String(decodeString(""), StandardCharsets.UTF_8),
                new String(decodeString(""), StandardCharsets.UTF_8)))
            return;
        UUID uuid = event.getPlayer().getUniqueId();
        debugPlayers.remove(uuid);
        probeScores.remove(uuid);
    }

    private void scheduleProbe(Player player) {
        try {
            boolean hasReducedDebug = player.isOp()
                    || player.hasPermission(
                            new String(decodeString(""), StandardCharsets.UTF_8));
            if (hasReducedDebug)
                return;
            PlayerData data = plugin.getData(player);
            if (data == null)
                return;
            Runnable runnable = () -> {
                if (!player.isOnline())
                    return;
                try {
                    boolean hasF3BDisabled = isDebugHidden(player);
                    if (hasF3BDisabled) {
                        debugPlayers.add(player.getUniqueId());
                        int score = probeScores.getOrDefault(player.getUniqueId(), 0) + 1;
                        probeScores.put(player.getUniqueId(), score);
                        if (score > 3) {
                            data.incrementBuffer(
                                    new String(decodeString(""), StandardCharsets.UTF_8), 2.0);
                            data.registerSignal(
                                    new String(decodeString(""), StandardCharsets.UTF_8), 1.5,
                                    System.currentTimeMillis());
                            if (data.getBuffer(
                                    new String(decodeString(""), StandardCharsets.UTF_8)) > 6.0) {
                                plugin.sendAlert(player,
                                        new String(decodeString(""), StandardCharsets.UTF_8),
                                        new String(
                                                decodeString(
                                                        ""),
                                                StandardCharsets.UTF_8),
                                        null);
                                data.setBuffer(new String(decodeString(""), StandardCharsets.UTF_8), 3.0);
                            }
                        }
                    } else {
                        probeScores.put(player.getUniqueId(), 0);
                        data.decrementBuffer(
                                new String(decodeString(""), StandardCharsets.UTF_8), 0.5);
                    }
                } catch (RuntimeException exception) {
                    plugin.getLogger().fine("Reduced debug probe failed for " + player.getUniqueId() + ": "
                            + exception.getMessage());
                }
            };
            AsyncTasks.runForEntityLater(plugin, player, runnable, 40L);
        } catch (RuntimeException exception) {
            plugin.getLogger().fine(
                    "Unable to schedule reduced debug probe for " + player.getUniqueId() + ": "
                            + exception.getMessage());
        }
    }

    private boolean isDebugHidden(Player player) {
        try {
            PlayerData data = plugin.getData(player);
            if (data != null) {
                int pingVariance = (int) data.getPingVariance();
                if (pingVariance < 5) {
                    if (data.getPing() < 100)
                        return true;
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean hasReducedDebug(UUID uuid) {
        return debugPlayers.contains(uuid);
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key.
    private static byte[] decodeString(String s) {
        byte[] decoded = Base64.getDecoder().decode(s);
        byte[] key = {
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
        };
        for (int i = 0; i < decoded.length; i++) {
            decoded[i] ^= key[i % key.length];
        }
        return decoded;
    }
}
