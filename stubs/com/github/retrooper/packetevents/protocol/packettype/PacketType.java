// Stand-in for PacketEvents (com.github.retrooper.packetevents.protocol.packettype.PacketType): only the members this project calls.
package com.github.retrooper.packetevents.protocol.packettype;

/** The packet types of the play phase that the stand-in client sends and the project sends. */
public final class PacketType {
    private PacketType() {}

    public static final class Play {
        private Play() {}

        /** Packets the client sends. */
        public enum Client implements PacketTypeCommon {
            PLAYER_FLYING, PLAYER_POSITION, PLAYER_ROTATION, PLAYER_POSITION_AND_ROTATION,
            INTERACT_ENTITY, ANIMATION, PLAYER_DIGGING, PLAYER_BLOCK_PLACEMENT, USE_ITEM,
            ENTITY_ACTION, HELD_ITEM_CHANGE, CLICK_WINDOW, CLOSE_WINDOW, PLUGIN_MESSAGE, PONG
        }

        /** Packets the server sends. */
        public enum Server implements PacketTypeCommon {
            SPAWN_PLAYER, SPAWN_ENTITY, ENTITY_TELEPORT, ENTITY_HEAD_LOOK, ENTITY_METADATA,
            DESTROY_ENTITIES, PLAYER_INFO_UPDATE, PLAYER_INFO_REMOVE, PLAYER_POSITION_AND_LOOK, PING
        }
    }
}
