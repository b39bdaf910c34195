// Stand-in for PacketEvents (com.github.retrooper.packetevents.PacketEvents): only the members this project calls.
package com.github.retrooper.packetevents;

/** Holder of the one PacketEvents API of the stand-in server. */
public final class PacketEvents {
    private static final PacketEventsAPI<?> API = new PacketEventsAPI<>();

    private PacketEvents() {}

    public static PacketEventsAPI<?> getAPI() {
        return API;
    }
}
