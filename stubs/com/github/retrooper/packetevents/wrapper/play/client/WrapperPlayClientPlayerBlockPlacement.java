// Stand-in for PacketEvents (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerBlockPlacement): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The client right-clicks a block to place against it. */
public final class WrapperPlayClientPlayerBlockPlacement extends PacketWrapper<WrapperPlayClientPlayerBlockPlacement> {
    /**
     * Only the clicked block is kept; PacketEvents also carries the face, hand, cursor position
     * and sequence.
     */
    private final Vector3i blockPosition;

    public WrapperPlayClientPlayerBlockPlacement(Vector3i blockPosition) {
        super(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT);
        this.blockPosition = blockPosition;
    }

    public WrapperPlayClientPlayerBlockPlacement(PacketReceiveEvent event) {
        this(read(event, WrapperPlayClientPlayerBlockPlacement.class).blockPosition);
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }
}
