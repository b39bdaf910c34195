/*
 * Turns a player's per-check violation counts and a recent timeline snapshot into trust penalties,
 * buffer increments and timestamped signals on PlayerData, then scores how many distinct signal
 * kinds fired lately. correlate runs with the name of a check that has just flagged and the
 * current time. automationSuspicion later reads back signals stored under the six keys in
 * signalKeys within a 2500 ms window. Every check, buffer and signal name is built at run time by
 * decodeBase64Xor.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public final class CheatCorrelator {
    /**
     * Age limit in milliseconds for a signal to count as recent in automationSuspicion.
     */
    private static final long signalWindowMs = 2500L;

    private CheatCorrelator() {
    }

    /**
     * normalizedCheck must be non-null, since equals and contains are called on it. The rule
     * blocks below are independent ifs, so a single call can apply several of them.
     */
    public static void correlate(PlayerData data, String normalizedCheck, long now) {
        MovementTimeline timeline = data.getPacketCorrelationTimeline();
        MovementTimeline.TimelineSnapshot snapshot = timeline.snapshot(now, 1200L);
        Map<String, Integer> vl = data.getCheckViolationCounts();
        // Each sum adds several counters; a name missing from the map adds 0 through getOrDefault.
        int autoClickVl = vl.getOrDefault(new String(CheatCorrelator.decodeBase64Xor("EhgO/1qjkU1aE5xK"), StandardCharsets.UTF_8), 0)
                + vl.getOrDefault(new String(CheatCorrelator.decodeBase64Xor("EAAT/VKYs1ZBGopLQ7c="), StandardCharsets.UTF_8), 0)
                + vl.getOrDefault(new String(CheatCorrelator.decodeBase64Xor("ExED7l6Qm3hbAoFnWLBz0zQG"), StandardCharsets.UTF_8), 0);
        int reachVl = vl.getOrDefault(new String(CheatCorrelator.decodeBase64Xor("AxEG/1k="), StandardCharsets.UTF_8), 0)
                + vl.getOrDefault(new String(CheatCorrelator.decodeBase64Xor("IxEG/1k="), StandardCharsets.UTF_8), 0);
        int killauraVl = vl.getOrDefault(new String(CheatCorrelator.decodeBase64Xor("Gh0L8FCGglg="), StandardCharsets.UTF_8), 0)
                + vl.getOrDefault(new String(CheatCorrelator.decodeBase64Xor("Oh0L8FCGglg="), StandardCharsets.UTF_8), 0)
                + vl.getOrDefault(new String(CheatCorrelator.decodeBase64Xor("Gh0L8HCGglg="), StandardCharsets.UTF_8), 0)
                + vl.getOrDefault(new String(CheatCorrelator.decodeBase64Xor("Oh0L8HCGglg="), StandardCharsets.UTF_8), 0);
        // Any player who meets the stronger rule below also meets this one, so both apply. For
        // example, autoClickVl 3, reachVl 3 and killauraVl 1 gives decrementTrust calls of 0.18
        // and 0.28, plus 2.5 and 4.0 on the same buffer, 6.5 in total.
        if (autoClickVl >= 2 && reachVl >= 2) {
            data.decrementTrust(0.18);
            String key = new String(CheatCorrelator.decodeBase64Xor("Gh0L8FCGglg="), StandardCharsets.UTF_8);
            data.incrementBuffer(key, 2.5);
            data.incrementBuffer(new String(CheatCorrelator.decodeBase64Xor("Gh0L8FCGglh9GYhQ"), StandardCharsets.UTF_8), 1.2);
        }
        // The extra condition passes either on a stored violation or on the current check name
        // containing the same string used for the buffer key.
        if (autoClickVl >= 3 && reachVl >= 3 && (killauraVl >= 1 || normalizedCheck.contains(new String(CheatCorrelator.decodeBase64Xor("Oh0L8FCGglg="), StandardCharsets.UTF_8)))) {
            data.decrementTrust(0.28);
            String key = new String(CheatCorrelator.decodeBase64Xor("Gh0L8FCGglg="), StandardCharsets.UTF_8);
            data.incrementBuffer(key, 4.0);
            data.incrementBuffer(new String(CheatCorrelator.decodeBase64Xor("Gh0L8FCGglh9GYhQ"), StandardCharsets.UTF_8), 2.0);
            data.registerSignal(new String(CheatCorrelator.decodeBase64Xor("MgYI70Lek1FLFYUJX7B81DABFf0="), StandardCharsets.UTF_8), 2.0, now);
        }
        // These five names must match exactly, unlike the substring tests further down.
        if (normalizedCheck.equals(new String(CheatCorrelator.decodeBase64Xor("Nxge"), StandardCharsets.UTF_8))
                || normalizedCheck.equals(new String(CheatCorrelator.decodeBase64Xor("IgQC+VU="), StandardCharsets.UTF_8))
                || normalizedCheck.equals(new String(CheatCorrelator.decodeBase64Xor("Ih0K6V2ShFBBGA=="), StandardCharsets.UTF_8))
                || normalizedCheck.equals(new String(CheatCorrelator.decodeBase64Xor("PxsB/V2f"), StandardCharsets.UTF_8))
                || normalizedCheck.equals(new String(CheatCorrelator.decodeBase64Xor("NgYI6V+Xg0lBGYg="), StandardCharsets.UTF_8))) {
            double movementSignal = 0.18;
            // Needs a movement within the last 400 ms and at least four movements in the snapshot.
            // This signal key is not in signalKeys, so it never raises automationSuspicion.
            if (snapshot.hasRecentMovement(now, 400L) && snapshot.movementCount() >= 4) {
                String key = new String(CheatCorrelator.decodeBase64Xor("IRUE91SH3VRBAItJUbdklTIbFe5Un5FNRxmA"), StandardCharsets.UTF_8);
                data.registerSignal(key, movementSignal, now);
            }
        }
        // Passes when either substring appears and the snapshot has at least one short or long
        // movement interval.
        if ((normalizedCheck.contains(new String(CheatCorrelator.decodeBase64Xor("MxUD7FCQm1xaBQ=="), StandardCharsets.UTF_8)) || normalizedCheck.contains(new String(CheatCorrelator.decodeBase64Xor("JR0K+UM="), StandardCharsets.UTF_8))) && (snapshot.shortMovementIntervals() > 0 || snapshot.longMovementIntervals() > 0)) {
            double timelineSignal = 0.35;
            String key = new String(CheatCorrelator.decodeBase64Xor("IRUE91SH3VpPEotKV7w92z4GFfldkoRQQRg="), StandardCharsets.UTF_8);
            data.registerSignal(key, timelineSignal, now);
        }
        // The first two names are substring tests and the third is an exact match. The attack
        // condition needs two or more attacks, at least one of them without an animation.
        if ((normalizedCheck.contains(new String(CheatCorrelator.decodeBase64Xor("Oh0L8FCGglg="), StandardCharsets.UTF_8))
                || normalizedCheck.contains(new String(CheatCorrelator.decodeBase64Xor("MAET81KfmVpFE5w="), StandardCharsets.UTF_8))
                || normalizedCheck.equals(new String(CheatCorrelator.decodeBase64Xor("IxEG/1k="), StandardCharsets.UTF_8)))
                && snapshot.attackCount() >= 2 && snapshot.attacksWithoutAnimation() > 0) {
            data.addCombatCorrelation(0.35);
            String key = new String(CheatCorrelator.decodeBase64Xor("IRUE91SH3VhaAo9HX/R/yjURFbFSnIJLSxqPUF22fg=="), StandardCharsets.UTF_8);
            data.registerSignal(key, 0.35, now);
        }
        if (normalizedCheck.contains(new String(CheatCorrelator.decodeBase64Xor("IhcG+lecnF0="), StandardCharsets.UTF_8))) {
            // These counters are read only when the check name contains the substring above.
            int badPacketsVl = vl.getOrDefault(new String(CheatCorrelator.decodeBase64Xor("ExUDzFCQm1xaBc4Md7h03T8XArU="), StandardCharsets.UTF_8), 0)
                    + vl.getOrDefault(new String(CheatCorrelator.decodeBase64Xor("ExUDzFCQm1xaBc4Mda1k2TIfKO5VloIQ"), StandardCharsets.UTF_8), 0);
            if (autoClickVl >= 2 && badPacketsVl >= 2) {
                data.decrementTrust(0.15);
                data.incrementBuffer(new String(CheatCorrelator.decodeBase64Xor("AhcG+lecnF0="), StandardCharsets.UTF_8), 1.5);
                // This signal key is not in signalKeys either, so it affects only the trust value
                // and the buffer.
                data.registerSignal(new String(CheatCorrelator.decodeBase64Xor("MgYI70Lek1FLFYUJR7px3jcbC/g="), StandardCharsets.UTF_8), 1.5, now);
            }
        }
    }

    /**
     * Counts how many of the six signal kinds have at least one entry within signalWindowMs of
     * now, and maps that count to a multiplier.
     */
    public static double automationSuspicion(PlayerData data, long now) {
        int distinctSignals = 0;
        int j = signalKeys.length;
        int i = 0;
        while (i < j) {
            String string = signalKeys[i];
            if (data.countRecentSignals(string, now, signalWindowMs) > 0) {
                ++distinctSignals;
            }
            ++i;
        }
        // Zero or one kind gives 1.0. Two gives 1.0 + 1 × 0.4 = 1.4, and three gives 1.8. Four or
        // more are capped at 1.8 by Math.min.
        if (distinctSignals < 2) {
            return 1.0;
        }
        double excess = distinctSignals - 1;
        return Math.min(1.8, 1.0 + excess * 0.4);
    }

    // Decodes an obfuscated string constant: Base64, then XOR with a repeating key.
    private static byte[] decodeBase64Xor(String str) {
        byte[] bytes = Base64.getDecoder().decode(str);
        // The key is a local array rather than a static field, so this method works while
        // signalKeys is being built during class initialisation.
        byte[] key = new byte[]{81, 116, 103, -100, 49, -13, -16, 57, 46, 118, -18, 36, 52, -39, 16, -72};
        for (int i = 0; i < bytes.length; i++) {
            // Each byte is XORed in place with key[i % 16], so the key repeats every 16 bytes.
            bytes[i] = (byte) (bytes[i] ^ key[i % key.length]);
        }
        return bytes;
    }

    /**
     * A signal counts toward automationSuspicion only if its key appears here.
     */
    private static final String[] signalKeys = {
            new String(decodeBase64Xor("NxUU6ByShE1PFYU="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("NxUU6ByQnFBNHcNUVa1k3SMa"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("MxUD7FCQm1xaBcNFWrZ92T0N"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("IRUE91SH3VhaAo9HX/R/yjURFbFSnIJLSxqPUF22fg=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("IRUE91SH3VpPEotKV7w92z4GFfldkoRQQRg="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("MgYI70Lek1FLFYUJX7B81DABFf0="), StandardCharsets.UTF_8)};
}
