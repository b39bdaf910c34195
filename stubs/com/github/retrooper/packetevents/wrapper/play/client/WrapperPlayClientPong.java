// Stand-in for PacketEvents (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The client answers a transaction ping with its id. */
public final class WrapperPlayClientPong extends PacketWrapper<WrapperPlayClientPong> {
    private final int id;

    public WrapperPlayClientPong(int id) {
        super(PacketType.Play.Client.PONG);
        this.id = id;
    }

    public WrapperPlayClientPong(PacketReceiveEvent event) {
        this(read(event, WrapperPlayClientPong.class).id);
    }

    public int getId() {
        return id;
    }
}
