// Stand-in for PacketEvents (com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon): only the members this project calls.
package com.github.retrooper.packetevents.protocol.packettype;

/** Any packet type, client- or server-bound. */
public interface PacketTypeCommon {
}
