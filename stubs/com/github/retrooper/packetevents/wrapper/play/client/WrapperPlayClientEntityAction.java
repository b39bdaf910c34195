// Stand-in for PacketEvents (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEntityAction): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The client starts or stops sneaking or sprinting, or starts gliding with an elytra. */
public final class WrapperPlayClientEntityAction extends PacketWrapper<WrapperPlayClientEntityAction> {
    private final int entityId;
    private final Action action;

    public WrapperPlayClientEntityAction(int entityId, Action action) {
        super(PacketType.Play.Client.ENTITY_ACTION);
        this.entityId = entityId;
        this.action = action;
    }

    /**
     * Copies the fields of a wrapper object that the event carries, where PacketEvents decodes
     * bytes; another packet kind throws IllegalStateException.
     */
    public WrapperPlayClientEntityAction(PacketReceiveEvent event) {
        this(read(event, WrapperPlayClientEntityAction.class));
    }

    private WrapperPlayClientEntityAction(WrapperPlayClientEntityAction packet) {
        this(packet.entityId, packet.action);
    }

    public int getEntityId() {
        return entityId;
    }

    public Action getAction() {
        return action;
    }

    /**
     * Only five actions here; PacketEvents also has leaving a bed and the horse jump and horse
     * inventory actions.
     */
    public enum Action {
        START_SNEAKING, STOP_SNEAKING, START_SPRINTING, STOP_SPRINTING, START_FLYING_WITH_ELYTRA
    }
}
