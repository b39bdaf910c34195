package anticheat;

import org.bukkit.entity.Player;

/**
 * Resolves which movement rules a player's client follows, from its protocol number
 * ({@link ServerVersion}). Bedrock clients come through a proxy that speaks the server's version.
 */
public final class ClientProfileResolver {
    private static final int SWIMMING_PROTOCOL = 393;   // 1.13
    private static final int SOUL_SPEED_PROTOCOL = 735; // 1.16
    private static final int LEGACY_18_PROTOCOL = 47;   // 1.8

    public ClientProfile getProfile(Player player, PlayerData data) {
        boolean bedrock = data != null && data.isBedrockPlayer();
        // A Bedrock player is judged by the server's protocol, which the proxy speaks.
        int protocol = bedrock ? ServerVersion.serverProtocol() : ServerVersion.clientProtocol(player);
        return new ClientProfile(protocol, bedrock);
    }

    /**
     * Movement rules of one client version: Bedrock's, the rules before the swimming update (1.8,
     * or 1.9 to 1.12), or the current ones; an unknown protocol (0) gets the current rules.
     */
    public static final class ClientProfile {
        public final int protocol;
        public final FluidPhysics physics;
        public final boolean supportsSwimmingMechanic;
        public final boolean supportsSoulSpeedMechanic;

        ClientProfile(int protocol, boolean bedrock) {
            this.protocol = protocol;
            // A protocol of 0 or below counts as unknown and gets the current rules.
            boolean known = protocol > 0;
            this.supportsSwimmingMechanic = !known || protocol >= SWIMMING_PROTOCOL;
            // Protocol 47 gives LEGACY_18, 340 gives LEGACY_19_12 and 393 or above gives MODERN;
            // Bedrock overrides all of them.
            this.physics = bedrock ? FluidPhysics.BEDROCK : supportsSwimmingMechanic ? FluidPhysics.MODERN
                    : protocol <= LEGACY_18_PROTOCOL ? FluidPhysics.LEGACY_18 : FluidPhysics.LEGACY_19_12;
            this.supportsSoulSpeedMechanic = !known || protocol >= SOUL_SPEED_PROTOCOL;
        }
    }
}
