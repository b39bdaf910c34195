// Stand-in for PacketEvents (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnPlayer): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;
import java.util.UUID;

/** Spawns a player entity whose profile the client already has. */
public final class WrapperPlayServerSpawnPlayer extends PacketWrapper<WrapperPlayServerSpawnPlayer> {
    private final int entityId;
    private final UUID uuid;
    private final Vector3d position;
    private final float yaw;
    private final float pitch;
    private final List<EntityData<?>> entityMetadata;

    /**
     * This stub has no getters, unlike PacketEvents, so its values show only through toString.
     */
    public WrapperPlayServerSpawnPlayer(int entityId, UUID uuid, Vector3d position, float yaw, float pitch, List<EntityData<?>> entityMetadata) {
        super(PacketType.Play.Server.SPAWN_PLAYER);
        this.entityId = entityId;
        this.uuid = uuid;
        this.position = position;
        this.yaw = yaw;
        this.pitch = pitch;
        this.entityMetadata = entityMetadata;
    }
}
