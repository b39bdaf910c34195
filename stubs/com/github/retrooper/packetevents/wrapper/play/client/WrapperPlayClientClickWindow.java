// Stand-in for PacketEvents (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindow): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The client clicks a slot of its open inventory. */
public final class WrapperPlayClientClickWindow extends PacketWrapper<WrapperPlayClientClickWindow> {
    private final int slot;

    public WrapperPlayClientClickWindow(int slot) {
        super(PacketType.Play.Client.CLICK_WINDOW);
        this.slot = slot;
    }

    public WrapperPlayClientClickWindow(PacketReceiveEvent event) {
        this(read(event, WrapperPlayClientClickWindow.class).slot);
    }

    public int getSlot() {
        return slot;
    }
}
