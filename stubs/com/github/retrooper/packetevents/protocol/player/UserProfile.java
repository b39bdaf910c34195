// Stand-in for PacketEvents (com.github.retrooper.packetevents.protocol.player.UserProfile): only the members this project calls.
package com.github.retrooper.packetevents.protocol.player;

import java.util.UUID;

/** A player's game profile: id and name. */
public final class UserProfile {
    private final UUID uuid;
    private final String name;

    public UserProfile(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "{uuid=" + uuid + ", name=" + name + "}";
    }
}
