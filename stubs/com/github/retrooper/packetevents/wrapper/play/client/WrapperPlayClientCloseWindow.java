// Stand-in for PacketEvents (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientCloseWindow): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The client closes its open inventory. */
public final class WrapperPlayClientCloseWindow extends PacketWrapper<WrapperPlayClientCloseWindow> {
    public WrapperPlayClientCloseWindow() {
        super(PacketType.Play.Client.CLOSE_WINDOW);
    }

    public WrapperPlayClientCloseWindow(PacketReceiveEvent event) {
        this();
        // Checks the kind; reads no window id.
        read(event, WrapperPlayClientCloseWindow.class);
    }
}
