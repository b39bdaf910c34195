// Stand-in for PacketEvents (com.github.retrooper.packetevents.wrapper.PacketWrapper): only the members this project calls.
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.event.ProtocolPacketEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.StringJoiner;

/**
 * A packet of one type. In the stand-in a packet is its wrapper object: the wrapper's fields are
 * the packet's content, and {@link #toString()} prints them as {@code Name {field=value, …}}.
 */
public abstract class PacketWrapper<T extends PacketWrapper<T>> {
    private final PacketTypeCommon packetTypeData;

    protected PacketWrapper(PacketTypeCommon packetType) {
        this.packetTypeData = packetType;
    }

    public PacketTypeCommon getPacketTypeData() {
        return packetTypeData;
    }

    /** The packet an event carries, as the wrapper class that reads it; fails for another kind. */
    protected static <W extends PacketWrapper<W>> W read(ProtocolPacketEvent event, Class<W> type) {
        // Here the event's buffer holds the wrapper object itself; PacketEvents decodes the packet
        // from real bytes.
        Object packet = event.getByteBuf();
        if (!type.isInstance(packet)) {
            throw new IllegalStateException(type.getSimpleName() + " cannot read a " + event.getPacketType() + " packet");
        }
        return type.cast(packet);
    }

    @Override
    public String toString() {
        StringJoiner out = new StringJoiner(", ", getClass().getSimpleName() + " {", "}");
        for (Field field : getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object value = field.get(this);
                String text = Arrays.deepToString(new Object[] {value});
                out.add(field.getName() + "=" + text.substring(1, text.length() - 1));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return out.toString();
    }
}
