package anticheat;

import org.bukkit.entity.Player;

/**
 * Resolves which movement rules a player's client follows, from its protocol number
 * ({@link ServerVersion}). Bedrock clients come through a proxy that speaks the server's version.
 */
public final class ClientProfileResolver {
    private static final int SWIMMING_PROTOCOL = 393;   // 1.13
    private static final int SOUL_SPEED_PROTOCOL = 735; // 1.16

    public ClientProfile getProfile(Player player, PlayerData data) {
        int protocol = data != null && data.isBedrockPlayer()
                ? ServerVersion.serverProtocol() : ServerVersion.clientProtocol(player);
        return new ClientProfile(protocol);
    }

    /** Movement rules of one client version; an unknown protocol (0) gets the current rules. */
    public static final class ClientProfile {
        public final int protocol;
        public final FluidPhysics physics;
        public final boolean supportsSwimmingMechanic;
        public final boolean supportsSoulSpeedMechanic;

        ClientProfile(int protocol) {
            this.protocol = protocol;
            boolean known = protocol > 0;
            this.physics = FluidPhysics.MODERN;
            this.supportsSwimmingMechanic = !known || protocol >= SWIMMING_PROTOCOL;
            this.supportsSoulSpeedMechanic = !known || protocol >= SOUL_SPEED_PROTOCOL;
        }
    }
}
