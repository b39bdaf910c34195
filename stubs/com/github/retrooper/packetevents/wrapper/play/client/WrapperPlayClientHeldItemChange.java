// Stand-in for PacketEvents (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientHeldItemChange): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The client selects another hot-bar slot. */
public final class WrapperPlayClientHeldItemChange extends PacketWrapper<WrapperPlayClientHeldItemChange> {
    private final int slot;

    public WrapperPlayClientHeldItemChange(int slot) {
        super(PacketType.Play.Client.HELD_ITEM_CHANGE);
        this.slot = slot;
    }

    /**
     * Takes the slot from a wrapper object that the event carries, where PacketEvents decodes it
     * from bytes.
     */
    public WrapperPlayClientHeldItemChange(PacketReceiveEvent event) {
        this(read(event, WrapperPlayClientHeldItemChange.class).slot);
    }

    public int getSlot() {
        return slot;
    }
}
