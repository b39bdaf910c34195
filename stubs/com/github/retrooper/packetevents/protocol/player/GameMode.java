// Stand-in for PacketEvents (com.github.retrooper.packetevents.protocol.player.GameMode): only the members this project calls.
package com.github.retrooper.packetevents.protocol.player;

/** Game mode as sent in a player info entry. */
public enum GameMode {
    SURVIVAL
}
