// Stand-in for PacketEvents (com.github.retrooper.packetevents.event.PacketListenerCommon): only the members this project calls.
package com.github.retrooper.packetevents.event;

/** A registered listener with its priority; the handle to unregister it with. */
public final class PacketListenerCommon {
    private final PacketListener listener;
    private final PacketListenerPriority priority;

    PacketListenerCommon(PacketListener listener, PacketListenerPriority priority) {
        this.listener = listener;
        this.priority = priority;
    }

    public PacketListenerPriority getPriority() {
        return priority;
    }

    void call(ProtocolPacketEvent event) {
        if (event instanceof PacketReceiveEvent receive) {
            listener.onPacketReceive(receive);
        } else if (event instanceof PacketSendEvent send) {
            listener.onPacketSend(send);
        }
    }
}
