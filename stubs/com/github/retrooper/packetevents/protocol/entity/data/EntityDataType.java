// Stand-in for PacketEvents (com.github.retrooper.packetevents.protocol.entity.data.EntityDataType): only the members this project calls.
package com.github.retrooper.packetevents.protocol.entity.data;

/** The serialized type of one metadata value. */
public final class EntityDataType<T> {
    private final String name;

    EntityDataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
