package anticheat;

import com.alpha.novaac.Main;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Each player's packet fingerprint: how many packets of each type their client has sent this
 * session, recorded by the packet handler as packets arrive.
 */
public final class PacketFingerprint {
    /**
     * Both maps are concurrent and the counts atomic, so simultaneous records neither lose an
     * increment nor create a second map.
     */
    private final Map<UUID, Map<PacketTypeCommon, AtomicLong>> counts = new ConcurrentHashMap<>();

    /** The fingerprints need nothing of the plug-in. */
    public PacketFingerprint(Main plugin) {
    }

    public void record(UUID player, PacketTypeCommon type) {
        if (player == null || type == null) return;
        counts.computeIfAbsent(player, id -> new ConcurrentHashMap<>())
                .computeIfAbsent(type, t -> new AtomicLong()).incrementAndGet();
    }

    public void cleanup(UUID player) {
        // A player's counts stay until this is called; nothing else removes them.
        if (player != null) counts.remove(player);
    }
}
