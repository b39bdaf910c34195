// Stand-in for PacketEvents (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUseItem): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The client uses the item in its hand (right-click in the air). */
public final class WrapperPlayClientUseItem extends PacketWrapper<WrapperPlayClientUseItem> {
    public WrapperPlayClientUseItem() {
        super(PacketType.Play.Client.USE_ITEM);
    }

    public WrapperPlayClientUseItem(PacketReceiveEvent event) {
        this();
        // Checks the kind only; reads no hand.
        read(event, WrapperPlayClientUseItem.class);
    }
}
