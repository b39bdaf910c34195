// Stand-in for PacketEvents (com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes): only the members this project calls.
package com.github.retrooper.packetevents.protocol.entity.data;

/** The metadata value types. */
public final class EntityDataTypes {
    public static final EntityDataType<Byte> BYTE = new EntityDataType<>("BYTE");

    private EntityDataTypes() {}
}
