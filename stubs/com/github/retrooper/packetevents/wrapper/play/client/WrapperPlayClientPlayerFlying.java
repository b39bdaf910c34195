// Stand-in for PacketEvents (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * A movement packet; its type says what changed: position and rotation, either one, or neither
 * (the bare on-ground update).
 */
public final class WrapperPlayClientPlayerFlying extends PacketWrapper<WrapperPlayClientPlayerFlying> {
    private final boolean positionChanged;
    private final boolean rotationChanged;
    private final boolean onGround;
    private final Location location;

    public WrapperPlayClientPlayerFlying(boolean positionChanged, boolean rotationChanged, boolean onGround, Location location) {
        super(positionChanged
                ? (rotationChanged ? PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION : PacketType.Play.Client.PLAYER_POSITION)
                : (rotationChanged ? PacketType.Play.Client.PLAYER_ROTATION : PacketType.Play.Client.PLAYER_FLYING));
        this.positionChanged = positionChanged;
        this.rotationChanged = rotationChanged;
        this.onGround = onGround;
        this.location = location;
    }

    /**
     * Copies the flags, ground state and location from a wrapper object that the event carries,
     * where PacketEvents decodes them from bytes.
     */
    public WrapperPlayClientPlayerFlying(PacketReceiveEvent event) {
        this(read(event, WrapperPlayClientPlayerFlying.class));
    }

    private WrapperPlayClientPlayerFlying(WrapperPlayClientPlayerFlying packet) {
        this(packet.positionChanged, packet.rotationChanged, packet.onGround, packet.location);
    }

    public boolean hasPositionChanged() {
        return positionChanged;
    }

    public boolean hasRotationChanged() {
        return rotationChanged;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public Location getLocation() {
        return location;
    }
}
