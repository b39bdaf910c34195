// Stand-in for PacketEvents (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The client attacks or uses an entity. */
public final class WrapperPlayClientInteractEntity extends PacketWrapper<WrapperPlayClientInteractEntity> {
    private final int entityId;
    private final InteractAction action;

    public WrapperPlayClientInteractEntity(int entityId, InteractAction action) {
        super(PacketType.Play.Client.INTERACT_ENTITY);
        this.entityId = entityId;
        this.action = action;
    }

    public WrapperPlayClientInteractEntity(PacketReceiveEvent event) {
        this(read(event, WrapperPlayClientInteractEntity.class));
    }

    private WrapperPlayClientInteractEntity(WrapperPlayClientInteractEntity packet) {
        this(packet.entityId, packet.action);
    }

    public int getEntityId() {
        return entityId;
    }

    public InteractAction getAction() {
        return action;
    }

    /**
     * PacketEvents also has INTERACT_AT, for a click at a point on the entity, which this stub
     * lacks.
     */
    public enum InteractAction {
        INTERACT, ATTACK
    }
}
