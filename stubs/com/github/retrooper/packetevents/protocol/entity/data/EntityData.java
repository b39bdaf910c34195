// Stand-in for PacketEvents (com.github.retrooper.packetevents.protocol.entity.data.EntityData): only the members this project calls.
package com.github.retrooper.packetevents.protocol.entity.data;

/** One entity metadata entry: index, type and value. */
public final class EntityData<T> {
    private final int index;
    private final EntityDataType<T> type;
    private final T value;

    public EntityData(int index, EntityDataType<T> type, T value) {
        this.index = index;
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        return "{index=" + index + ", type=" + type + ", value=" + value + "}";
    }
}
