// Stand-in for PacketEvents (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.chat.RemoteChatSession;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.EnumSet;
import java.util.List;

/** Adds or updates entries of the client's player list. */
public final class WrapperPlayServerPlayerInfoUpdate extends PacketWrapper<WrapperPlayServerPlayerInfoUpdate> {
    private final EnumSet<Action> actions;
    private final List<PlayerInfo> entries;

    public WrapperPlayServerPlayerInfoUpdate(EnumSet<Action> actions, List<PlayerInfo> entries) {
        super(PacketType.Play.Server.PLAYER_INFO_UPDATE);
        this.actions = actions;
        this.entries = entries;
    }

    /**
     * PacketEvents also has INITIALIZE_CHAT and UPDATE_DISPLAY_NAME, which this stub lacks, so no
     * action here names the chat session or display name an entry holds.
     */
    public enum Action {
        ADD_PLAYER, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY
    }

    /** One player list entry; the display name stays untyped as the stand-in has no text library. */
    public static final class PlayerInfo {
        private final UserProfile profile;
        private final boolean listed;
        private final int latency;
        private final GameMode gameMode;
        private final Object displayName;
        private final RemoteChatSession chatSession;

        public PlayerInfo(UserProfile profile, boolean listed, int latency, GameMode gameMode, Object displayName, RemoteChatSession chatSession) {
            this.profile = profile;
            this.listed = listed;
            this.latency = latency;
            this.gameMode = gameMode;
            this.displayName = displayName;
            this.chatSession = chatSession;
        }

        @Override
        public String toString() {
            return "{profile=" + profile + ", listed=" + listed + ", latency=" + latency + ", gameMode=" + gameMode
                    + ", displayName=" + displayName + ", chatSession=" + chatSession + "}";
        }
    }
}
