// Stand-in for PacketEvents (com.github.retrooper.packetevents.event.ProtocolPacketEvent): only the members this project calls.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A packet on its way in or out; the packet itself is the wrapper object the stand-in built. */
public abstract class ProtocolPacketEvent {
    private final User user;
    private final Object player;
    private final PacketWrapper<?> packet;
    private final long timestamp = System.currentTimeMillis();
    private boolean cancelled;

    protected ProtocolPacketEvent(User user, Object player, PacketWrapper<?> packet) {
        this.user = user;
        this.player = player;
        this.packet = packet;
    }

    public PacketTypeCommon getPacketType() {
        return packet.getPacketTypeData();
    }

    public User getUser() {
        return user;
    }

    /** The Bukkit player of the connection. */
    @SuppressWarnings("unchecked")
    public <T> T getPlayer() {
        return (T) player;
    }

    /** The packet's content, read by the wrapper classes. */
    public Object getByteBuf() {
        // Gives the wrapper object, unlike PacketEvents, which gives the raw Netty buffer.
        return packet;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
