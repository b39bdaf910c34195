// Stand-in for PacketEvents (com.github.retrooper.packetevents.protocol.ConnectionState): only the members this project calls.
package com.github.retrooper.packetevents.protocol;

/** Phase of a connection; a stand-in user exists only in the play phase. */
public enum ConnectionState {
    PLAY
}
