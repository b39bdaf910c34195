// Stand-in for PacketEvents (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPluginMessage): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The client sends bytes on a plug-in channel (its brand on {@code minecraft:brand}). */
public final class WrapperPlayClientPluginMessage extends PacketWrapper<WrapperPlayClientPluginMessage> {
    private final String channelName;
    private final byte[] data;

    public WrapperPlayClientPluginMessage(String channelName, byte[] data) {
        super(PacketType.Play.Client.PLUGIN_MESSAGE);
        this.channelName = channelName;
        this.data = data.clone();
    }

    /**
     * Copies channel and data from a wrapper object that the event carries, where PacketEvents
     * decodes them from bytes.
     */
    public WrapperPlayClientPluginMessage(PacketReceiveEvent event) {
        this(read(event, WrapperPlayClientPluginMessage.class));
    }

    private WrapperPlayClientPluginMessage(WrapperPlayClientPluginMessage packet) {
        this(packet.channelName, packet.data);
    }

    public String getChannelName() {
        return channelName;
    }

    public byte[] getData() {
        return data.clone();
    }
}
