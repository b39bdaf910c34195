/*
 * Works out how much slack threshold-based checks give one player, as a single multiplier that
 * starts at 1.0 and grows with Bedrock status, the protocol gap to the server, high ping, ping
 * variance and mobile play, capped at 1.65. The static factory from() gathers these inputs once
 * into an immutable instance, whose scaleThreshold raises limits and scaleScoreDown shrinks score
 * gains.
 */
package anticheat;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Client/version tolerance for threshold-based checks, built from Bedrock clients,
 * the protocol gap between client and server, ping, ping variance and mobile clients.
 */
public final class ClientMultiplier {

    private final boolean bedrock;
    private final boolean viaVersion;
    private final int protocolGap;
    private final double combinedMultiplier;

    private ClientMultiplier(boolean bedrock, boolean viaVersion, int protocolGap, double combinedMultiplier) {
        this.bedrock = bedrock;
        this.viaVersion = viaVersion;
        this.protocolGap = protocolGap;
        this.combinedMultiplier = combinedMultiplier;
    }

    /**
     * Either argument may be null: a null data skips the Bedrock, ping, variance and mobile
     * factors, and a null player skips the protocol lookup.
     */
    public static ClientMultiplier from(Player player, PlayerData data) {
        boolean bedrock = false;
        if (data != null) {
            bedrock = data.isBedrockPlayer();
        }

        boolean viaVersion = false;
        int protocolGap = 0;

        try {
            // viaVersion becomes true as soon as the plugin is found, so if a later reflective
            // step throws, the result keeps viaVersion true with a protocol gap of 0.
            if (player != null && Bukkit.getPluginManager().getPlugin(new String(decodeXor("G3wCX4uo7uTcTg=="), StandardCharsets.UTF_8)) != null) {
                viaVersion = true;
                Class<?> apiClass = Class.forName(new String(decodeXor("LnoOJ5iz/PvWUnh8wliXMCR0FWycqfTi3Q5qZcQY7y8s"), StandardCharsets.UTF_8));
                Method getApi = apiClass.getMethod(new String(decodeXor("KnAXSL6T"), StandardCharsets.UTF_8));
                Object clientApi = getApi.invoke(null);
                Method getVer = clientApi.getClass().getMethod(new String(decodeXor("KnAXWYK75OjBdm5n3l/WKA=="), StandardCharsets.UTF_8), UUID.class);
                Object proto = getVer.invoke(clientApi, new Object[]{player.getUniqueId()});
                if (proto instanceof Integer) {
                    int clientProto = (Integer) proto;
                    int serverProto = ServerVersion.serverProtocol();
                    // fall back to a default server protocol when it is unknown
                    if (serverProto <= 0) {
                        serverProto = 767;
                    }
                    // Integer division makes the gap coarse, for example a server at 767 and a
                    // client at 47 give 720 / 50 = 14, while any difference under 50 gives 0.
                    protocolGap = Math.abs(serverProto - clientProto) / 50;
                }
            }
        } catch (Throwable t) {
            // reflection failures leave the protocol gap at 0
        }

        // Every factor is at least 1.0, so the product never drops below 1.0.
        double mult = 1.0;
        if (bedrock) {
            mult *= 1.28;
        }
        if (viaVersion) {
            if (protocolGap > 0) {
                // Each gap step adds 3.5%, capped at 22%, so a gap of 14 gives 0.49, clamped to a
                // factor of 1.22.
                mult *= 1.0 + Math.min(0.22, protocolGap * 0.035);
            }
        }
        if (data != null) {
            if (data.getPing() > 140) {
                double spec = mult;
                // Ping above 140 ms adds 1% per 5 ms, capped at 18%, so a ping of 240 gives 100 /
                // 500 = 0.2, clamped to a factor of 1.18.
                mult = spec * (1.0 + Math.min(0.18, (data.getPing() - 140) / 500.0));
            }
            if (data.getPingVariance() > 40.0) {
                // A variance of 100 gives 60 / 300 = 0.2, clamped to a factor of 1.12.
                mult *= 1.0 + Math.min(0.12, (data.getPingVariance() - 40.0) / 300.0);
            }
            if (data.isMobile()) {
                mult *= 1.1;
            }
        }

        // A Bedrock player at the factors above reaches 1.28 × 1.22 × 1.18 × 1.12 ≈ 2.06, so the
        // cap decides the result.
        mult = Math.min(1.65, mult);

        return new ClientMultiplier(bedrock, viaVersion, protocolGap, mult);
    }

    public boolean isBedrock() {
        return bedrock;
    }

    public boolean isViaVersion() {
        return viaVersion;
    }

    public int getProtocolGap() {
        return protocolGap;
    }

    public double getCombinedMultiplier() {
        return combinedMultiplier;
    }

    /** Scale a “violation if exceeds” threshold upward for forgiving clients. */
    public double scaleThreshold(double baseThreshold) {
        return baseThreshold * combinedMultiplier;
    }

    /** Scale verbose/score deltas down so noisy clients accumulate suspicion slower. */
    public double scaleScoreDown(double delta) {
        if (combinedMultiplier <= 1.0) {
            return delta;
        }
        // A multiplier of 1.5 gives min(0.28, 0.275) = 0.275, so deltas shrink to 72.5%, and at
        // the 1.65 cap the strength clamps to 0.28.
        double strength = Math.min(0.28, (combinedMultiplier - 1.0) * 0.55);
        // The factor stays positive, so a negative delta (decay) keeps its sign and is not
        // clamped to 0.
        return delta * (1.0 - strength);
    }

    /**
     * Base64-decodes the text, then XORs each byte in place with the 16-byte key, cycling the key
     * by index mod 16. Invalid Base64 throws IllegalArgumentException, which the catch in from()
     * absorbs.
     */
    private static byte[] decodeXor(String encoded) {
        final byte[] b64 = Base64.getDecoder().decode(encoded);
        final int length = 16;
        // placeholder key bytes
        final byte[] key = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        for (int i = 0; i < b64.length; i++) {
            b64[i] = (byte)(b64[i] ^ key[i % length]);
        }
        return b64;
    }
}
