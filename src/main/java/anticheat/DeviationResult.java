/*
 * Holds the outcome of one movement deviation check: the measured deviation, the tolerance
 * applied, a mode label, an uncertainty, whether the world was known, a predicted movement vector
 * and a domain in which the result is unprotected. Shorter constructors fill the remaining fields
 * with zeros, true and Domain.NONE. The factories build fixed results, and unprotectedDomain()
 * classifies a result from its stored domain, its world flag and its mode text.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public record DeviationResult(
    double deviation,
    double toleranceUsed,
    String mode,
    double uncertainty,
    boolean worldKnown,
    double predictedDx,
    double predictedDy,
    double predictedDz,
    Domain unprotected
) {
    /**
     * Maps a null domain to Domain.NONE, so later code can compare against NONE without a null
     * check.
     */
    public DeviationResult {
        unprotected = unprotected == null ? Domain.NONE : unprotected;
    }

    public DeviationResult(double deviation, double toleranceUsed) {
        this(deviation, toleranceUsed, "normal", 0, true, 0, 0, 0, Domain.NONE);
    }

    public DeviationResult(double deviation, double toleranceUsed, String mode, double uncertainty, boolean worldKnown) {
        this(deviation, toleranceUsed, mode, uncertainty, worldKnown, 0, 0, 0, Domain.NONE);
    }

    public DeviationResult(double deviation, double toleranceUsed, String mode, double uncertainty, boolean worldKnown,
                           double predictedDx, double predictedDy, double predictedDz) {
        this(deviation, toleranceUsed, mode, uncertainty, worldKnown, predictedDx, predictedDy, predictedDz, Domain.NONE);
    }

    /**
     * Copies every field except the three predicted components, which are replaced by the
     * arguments.
     */
    public DeviationResult withPredicted(double dx, double dy, double dz) {
        return new DeviationResult(deviation, toleranceUsed, mode, uncertainty, worldKnown, dx, dy, dz, unprotected);
    }

    /**
     * Zero deviation and zero tolerance with the world known; its mode text is the same decoded
     * value that unprotected(Domain.NONE) uses.
     */
    public static DeviationResult clean() {
        return new DeviationResult(0, 0, new String(decode("dPMZNTc="), java.nio.charset.StandardCharsets.UTF_8), 0, true, 0, 0, 0, Domain.NONE);
    }

    /**
     * Uncertainty is set to 1 here. Only UNKNOWN_WORLD clears worldKnown, and domains other than
     * NONE and UNKNOWN_WORLD use their lower-cased enum name as the mode.
     */
    public static DeviationResult unprotected(Domain domain) {
        Domain resolved = domain == null ? Domain.NONE : domain;
        String mode;
        switch (resolved) {
            case NONE -> mode = new String(decode("dPMZNTc="), java.nio.charset.StandardCharsets.UTF_8);
            case UNKNOWN_WORLD -> mode = new String(decode("YvEXOjZm+F77rmgOqQ=="), java.nio.charset.StandardCharsets.UTF_8);
            default -> mode = resolved.name().toLowerCase();
        }
        boolean known = resolved != Domain.UNKNOWN_WORLD;
        return new DeviationResult(0, 0, mode, 1, known, 0, 0, 0, resolved);
    }

    public static DeviationResult unknownWorld() {
        return unprotected(Domain.UNKNOWN_WORLD);
    }

    /**
     * A stored domain other than NONE wins. Otherwise the result counts as UNKNOWN_WORLD when the
     * world flag is false or the mode equals the text unprotected(UNKNOWN_WORLD) assigns, so
     * results built by the shorter constructors are still classified.
     */
    public Domain unprotectedDomain() {
        if (unprotected != Domain.NONE) {
            return unprotected;
        }
        if (worldKnown && !new String(decode("YvEXOjZm+F77rmgOqQ=="), java.nio.charset.StandardCharsets.UTF_8).equals(mode)) {
            return Domain.NONE;
        }
        return Domain.UNKNOWN_WORLD;
    }

    public boolean isUnprotected() {
        return unprotectedDomain() != Domain.NONE;
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key.
    private static byte[] decode(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int dataLen = data.length;
        int keyLen = 16;
        byte[] key = {23, -97, 124, 84, 89, 17, -106, 115, -116, -63, 26, 98, -51, -81, -58, 83};
        for (int i = 0; i < dataLen; i++) {
            // The key index wraps every 16 bytes, so byte 17 is XORed with key[1].
            data[i] ^= key[i % keyLen];
        }
        return data;
    }
}
