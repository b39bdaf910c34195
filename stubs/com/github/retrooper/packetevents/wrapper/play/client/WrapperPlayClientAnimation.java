// Stand-in for PacketEvents (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientAnimation): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The client swings its arm. */
public final class WrapperPlayClientAnimation extends PacketWrapper<WrapperPlayClientAnimation> {
    public WrapperPlayClientAnimation() {
        super(PacketType.Play.Client.ANIMATION);
    }

    public WrapperPlayClientAnimation(PacketReceiveEvent event) {
        this();
        // Checks the kind only; reads no hand.
        read(event, WrapperPlayClientAnimation.class);
    }
}
