// Stand-in for PacketEvents (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The client starts, cancels or finishes breaking a block. */
public final class WrapperPlayClientPlayerDigging extends PacketWrapper<WrapperPlayClientPlayerDigging> {
    /**
     * Only action and block are kept; PacketEvents also reads the block face and sequence, and
     * decodes bytes where this stub copies a carried wrapper.
     */
    private final DiggingAction action;
    private final Vector3i blockPosition;

    public WrapperPlayClientPlayerDigging(DiggingAction action, Vector3i blockPosition) {
        super(PacketType.Play.Client.PLAYER_DIGGING);
        this.action = action;
        this.blockPosition = blockPosition;
    }

    public WrapperPlayClientPlayerDigging(PacketReceiveEvent event) {
        this(read(event, WrapperPlayClientPlayerDigging.class));
    }

    private WrapperPlayClientPlayerDigging(WrapperPlayClientPlayerDigging packet) {
        this(packet.action, packet.blockPosition);
    }

    public DiggingAction getAction() {
        return action;
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }
}
