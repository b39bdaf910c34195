// Stand-in for PacketEvents (com.github.retrooper.packetevents.protocol.chat.RemoteChatSession): the type only, as the project passes none.
package com.github.retrooper.packetevents.protocol.chat;

/** A player's signed-chat session in a player info entry. */
public final class RemoteChatSession {
    private RemoteChatSession() {}
}
