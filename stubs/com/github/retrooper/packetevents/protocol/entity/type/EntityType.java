// Stand-in for PacketEvents (com.github.retrooper.packetevents.protocol.entity.type.EntityType): only the members this project calls.
package com.github.retrooper.packetevents.protocol.entity.type;

/** A kind of entity, named as on the wire. */
public final class EntityType {
    private final String name;

    EntityType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
