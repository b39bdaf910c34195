// Stand-in for PacketEvents (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Teleports the client's own player; flags mark which values are relative. */
public final class WrapperPlayServerPlayerPositionAndLook extends PacketWrapper<WrapperPlayServerPlayerPositionAndLook> {
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;
    private final byte relativeMask;
    private final int teleportId;
    private final boolean dismountVehicle;

    /**
     * This stub has no getters, unlike PacketEvents, and keeps the relative flags as a raw byte
     * mask.
     */
    public WrapperPlayServerPlayerPositionAndLook(double x, double y, double z, float yaw, float pitch,
            byte relativeMask, int teleportId, boolean dismountVehicle) {
        super(PacketType.Play.Server.PLAYER_POSITION_AND_LOOK);
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.relativeMask = relativeMask;
        this.teleportId = teleportId;
        this.dismountVehicle = dismountVehicle;
    }
}
