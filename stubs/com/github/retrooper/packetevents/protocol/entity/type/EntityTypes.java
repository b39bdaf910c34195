// Stand-in for PacketEvents (com.github.retrooper.packetevents.protocol.entity.type.EntityTypes): only the members this project calls.
package com.github.retrooper.packetevents.protocol.entity.type;

/** The entity kinds. */
public final class EntityTypes {
    public static final EntityType PLAYER = new EntityType("minecraft:player");

    private EntityTypes() {}
}
