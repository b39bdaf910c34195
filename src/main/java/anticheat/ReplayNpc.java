/*
 * Shows a fake player entity to one viewer through packets sent only to that viewer. The create
 * method assigns a fresh entity id and a UUID derived from the source name. It then spawns the
 * entity by sending a player-info entry, a spawn packet with a generic fallback, and metadata. The
 * teleport and destroy methods act only while the spawned flag is set and the viewer is online.
 * Every packet goes through sendOrThrow, which silently skips sending when the viewer is offline
 * or not in the PLAY state. Errors become null or false returns instead of exceptions.
 */
package anticheat;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.manager.player.PlayerManager;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityHeadLook;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnPlayer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.entity.Player;

final class ReplayNpc implements ReplayManager.NpcHandle {
    /**
     * Shared by all instances and incremented atomically, so each NPC gets a distinct id; the
     * first one created gets 2,000,000,001.
     */
    private static final java.util.concurrent.atomic.AtomicInteger idCounter = new java.util.concurrent.atomic.AtomicInteger(2_000_000_000);

    private final Player viewer;
    private final int entityId;
    private final UUID uuid;
    private final String name;
    /**
     * Set only once spawn finishes without an escaping exception; it gates both teleport and
     * destroy.
     */
    private boolean spawned;

    private ReplayNpc(Player viewer, String sourceName) {
        this.viewer = viewer;
        this.entityId = idCounter.incrementAndGet();
        // A name-based UUID built from a string that includes the entity id, so two NPCs for the
        // same source name still get different UUIDs.
        this.uuid = UUID.nameUUIDFromBytes(("novaac-replay:" + sourceName + ":" + entityId).getBytes(StandardCharsets.UTF_8));
        this.name = sanitizeName(sourceName);
    }

    /**
     * Returns null both when spawn reports failure and when construction throws.
     */
    static ReplayManager.NpcHandle create(Player viewer, String sourceName, Location loc) {
        try {
            ReplayNpc npc = new ReplayNpc(viewer, sourceName);
            return npc.spawn(loc) ? npc : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private boolean spawn(Location loc) {
        try {
            UserProfile profile = new UserProfile(uuid, name);
            WrapperPlayServerPlayerInfoUpdate.PlayerInfo info = new WrapperPlayServerPlayerInfoUpdate.PlayerInfo(profile, true, 0, GameMode.SURVIVAL, null, null);
            WrapperPlayServerPlayerInfoUpdate add = new WrapperPlayServerPlayerInfoUpdate(
                EnumSet.of(
                    WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER,
                    WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LISTED,
                    WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_GAME_MODE,
                    WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LATENCY
                ),
                List.of(info)
            );
            // The player-info entry is sent first so the viewer already knows the profile for this
            // UUID when the entity that references it appears.
            send(add);

            try {
                WrapperPlayServerSpawnPlayer spawnPlayer = new WrapperPlayServerSpawnPlayer(
                    entityId,
                    uuid,
                    new Vector3d(loc.getX(), loc.getY(), loc.getZ()),
                    loc.getYaw(),
                    loc.getPitch(),
                    List.of()
                );
                // Unlike send, sendOrThrow lets exceptions reach the catch below, which triggers
                // the generic spawn fallback. An offline viewer simply returns without sending and
                // causes no fallback.
                sendOrThrow(spawnPlayer);
            } catch (Throwable ignored) {
                // Fall back to the generic spawn packet when the player spawn packet is unavailable
                WrapperPlayServerSpawnEntity spawnEntity = new WrapperPlayServerSpawnEntity(
                    entityId,
                    java.util.Optional.of(uuid),
                    EntityTypes.PLAYER,
                    new Vector3d(loc.getX(), loc.getY(), loc.getZ()),
                    loc.getPitch(),
                    loc.getYaw(),
                    loc.getYaw(),
                    0,
                    java.util.Optional.empty()
                );
                // The fallback goes through send, so its own failure is swallowed and spawning
                // continues.
                send(spawnEntity);
            }

            // Metadata index 17 as a byte with all bits set
            List<EntityData<?>> meta = List.of(new EntityData<>(17, EntityDataTypes.BYTE, (byte)0x7F));
            WrapperPlayServerEntityMetadata metadata = new WrapperPlayServerEntityMetadata(entityId, meta);
            send(metadata);

            // Because send swallows its own errors, reaching this line does not prove that every
            // packet was delivered.
            spawned = true;
            return true;
        } catch (Throwable ignored) {
            spawned = false;
            return false;
        }
    }

    @Override
    public boolean teleport(Location loc, boolean onGround) {
        if (spawned && viewer != null && viewer.isOnline()) {
            try {
                send(new WrapperPlayServerEntityTeleport(entityId, new Vector3d(loc.getX(), loc.getY(), loc.getZ()), loc.getYaw(), loc.getPitch(), onGround));
                // Head yaw is sent as its own packet so that the head turns along with the
                // teleported body.
                send(new WrapperPlayServerEntityHeadLook(entityId, loc.getYaw()));
                return true;
            } catch (Throwable ignored) {
                return false;
            }
        }
        return false;
    }

    @Override
    public void destroy() {
        if (spawned && viewer != null && viewer.isOnline()) {
            try {
                send(new WrapperPlayServerDestroyEntities(entityId));
                // The tab-list entry added at spawn is removed after the entity itself.
                send(new WrapperPlayServerPlayerInfoRemove(new UUID[]{uuid}));
            } catch (Throwable ignored) {
            }
            // The flag is cleared only inside the online check, so calling destroy for an offline
            // viewer leaves it unchanged.
            spawned = false;
        }
    }

    private void send(PacketWrapper<?> packet) {
        try {
            sendOrThrow(packet);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns quietly when there is no viewer, the viewer is offline, PacketEvents has no user for
     * the viewer, or the user is not in the PLAY state. Only exceptions from the actual send
     * propagate to the caller.
     */
    private void sendOrThrow(PacketWrapper<?> packet) {
        if (viewer == null || !viewer.isOnline()) {
            return;
        }
        User user = PacketEvents.getAPI().getPlayerManager().getUser(viewer);
        if (user == null || user.getConnectionState() != ConnectionState.PLAY) {
            return;
        }
        PacketEvents.getAPI().getPlayerManager().sendPacket(viewer, packet);
    }

    /**
     * A null or blank source gets a fixed default name. Otherwise every match of a decoded pattern
     * is replaced, a now-empty result falls back to the same default, and the name is cut to 16
     * characters, so a 20-character name keeps its first 16.
     */
    private static String sanitizeName(String sourceName) {
        if (sourceName == null || sourceName.isBlank()) {
            return new String(decodeXor("JZ/T4fccaHPQ"), StandardCharsets.UTF_8);
        }
        String clean = sourceName.replaceAll(new String(decodeXor("LKTioMwEC1mj7QGfTA=="), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8));
        if (clean.isEmpty()) {
            clean = new String(decodeXor("JZ/T4fccaHPQ"), StandardCharsets.UTF_8);
        }
        if (clean.length() > 16) {
            clean = clean.substring(0, 16);
        }
        return clean;
    }

    /**
     * Base64-decodes the input, then XORs each byte with a 16-byte key chosen by index modulo 16,
     * so byte 17 is combined with key[1].
     */
    private static byte[] decodeXor(String encoded) {
        byte[] data = java.util.Base64.getDecoder().decode(encoded);
        byte[] key = new byte[]{119, -6, -93, -115, -106, 101, 38, 35, -109, -64, 56, -64, 17, 94, -98, -122};
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte)(data[i] ^ key[i % key.length]);
        }
        return data;
    }
}
