/*
 * Holds movement, block-slipperiness and latency constants plus stateless helpers that turn them
 * into per-tick values. slipperinessFor maps a block name to a slipperiness constant, which
 * groundAcceleration combines with AIR_DRAG_XZ and a movement-speed attribute. airAcceleration,
 * applyLevitation, applySlowFalling and endOfTickVertical give horizontal air acceleration and the
 * next vertical velocity. No method depends on another having been called first, and nothing is
 * mutated between calls.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Movement-physics constants and per-block physics helpers. Holds no mutable
 * state.
 */
public final class MovementPhysics2 {
    // === Vanilla movement constants ===
    public static final double GRAVITY = 0.08;
    public static final double GRAVITY_NEAR_SOURCE = 0.08;
    /**
     * Multiplies vertical velocity at the end of the computation in applySlowFalling and
     * endOfTickVertical.
     */
    public static final double AIR_DRAG = 0.9800000190734863;
    /**
     * Scales slipperiness inside groundAcceleration; a normal block gives 0.6 × 0.91 ≈ 0.546
     * before cubing.
     */
    public static final double AIR_DRAG_XZ = 0.9100000262260437;
    public static final double LYING_ACCELERATION = -0.08;
    public static final double WATER_DRAG = 0.8;
    public static final double LEGACY_WATER_GRAVITY = 0.02;
    public static final double LAVA_DRAG = 0.5;
    public static final double SWIMMING_ACCELERATION = 0.09;
    public static final double SWIMMING_SPEED = 0.01;
    public static final double JUMP_SWIM_MULTIPLIER = 1.17;
    /**
     * airAcceleration returns this when not sprinting and HORIZONTAL_AIR_SPRINT_ACCELERATION when
     * sprinting.
     */
    public static final double HORIZONTAL_AIR_ACCELERATION = 0.02;
    /** Vanilla sneaking scalar (player movement). */
    public static final double SNEAK_SLOWDOWN = 0.3;
    /** Vanilla sprinting scalar (player movement). */
    public static final double SPRINT_SPEED_MULTIPLIER = 1.3;
    /** MOVEMENT_SPEED attribute base for vanilla players. */
    public static final double MOVEMENT_SPEED_BASE = 0.1;
    /** Horizontal air acceleration while sprinting. */
    public static final double HORIZONTAL_AIR_SPRINT_ACCELERATION = 0.025999998673796654;
    public static final double DEFAULT_SPRINT_SPEED = 0.28;
    public static final double DEFAULT_WALK_SPEED = 0.2;
    public static final double VANILLA_MAX_SPRINT_SPEED = 0.2857671997172534;
    public static final double VANILLA_SPEED_EFFECT_STEP = 0.008003278196411223;
    public static final double JUMP_UPWARDS_MOTION = 0.42;
    /** Magnitude of the sprint-jump horizontal boost. */
    public static final double SPRINT_JUMP_HORIZONTAL_BOOST = 0.2;
    public static final double PLAYER_HEIGHT = 1.8;
    public static final double PLAYER_WIDTH = 0.6;
    /** Per-tick ground acceleration scalar. */
    public static final double GROUND_ACCEL_FACTOR = 0.16277136;
    public static final double TERMINAL_VELOCITY = 3.92;
    /** Slow falling min Y velocity. */
    public static final double SLOW_FALLING_MIN_Y = -0.04;
    /** Vanilla climbable horizontal clamp (X/Z motion capped to ±0.15). */
    public static final double CLIMBABLE_HORIZONTAL_CLAMP = 0.15;
    public static final double CLIMBABLE_VERTICAL_CLAMP = 0.15;
    public static final double CLIMBABLE_UP_SPEED = 0.2;
    public static final double ELYTRA_BOOST_SPEED = 0.05;
    /** Elytra launch velocity. */
    public static final double ELYTRA_LAUNCH_VELOCITY = 1.25;
    /** Per-tick elytra velocity multiplier. */
    public static final double ELYTRA_DRAG = 0.99;
    /** Ladder climb speed. */
    public static final double LADDER_CLIMB_SPEED = 0.15;
    /** Vine climb speed (same as ladder). */
    public static final double VINE_CLIMB_SPEED = 0.15;
    /** Cobweb speed multiplier. */
    public static final double WEB_SPEED = 0.1;
    /** Maximum Y velocity when exiting cobweb. */
    public static final double MAX_WEB_EXIT_Y_SPEED = 0.15;
    /** Honey acceleration factor. */
    public static final double HONEY_ACCELERATION = 0.4;
    /** Honey slide-down velocity. */
    public static final double HONEY_SLIDE_VELOCITY = -0.05;
    /** Soul sand speed multiplier. */
    public static final double SOUL_SAND_SPEED_MULTIPLIER = 0.4;
    /** Slime block landing bounce Y velocity multiplier. */
    public static final double SLIME_BLOCK_BOUNCE = 0.8;
    /** Block slipperiness values. */
    public static final double ICE_SLIPPERINESS = 0.98;
    public static final double PACKED_ICE_SLIPPERINESS = 0.98;
    public static final double BLUE_ICE_SLIPPERINESS = 0.989;
    public static final double SLIME_SLIPPERINESS = 0.8;
    public static final double HONEY_SLIPPERINESS = 0.4;
    public static final double SOUL_SAND_SLIPPERINESS = 0.6;
    public static final double SNOW_SLIPPERINESS = 0.51;
    /**
     * Returned by slipperinessFor for null names and for names matching none of its patterns; with
     * it, groundAcceleration reduces to roughly the attribute itself.
     */
    public static final double NORMAL_BLOCK_SLIPPERINESS = 0.6;
    public static final double PLAYER_HURT_DIRECTION = 0.5;
    /** Default knockback resistance. */
    public static final double DEFAULT_KNOCKBACK_RESISTANCE = 0.0;
    /** Horizontal collision bonus velocity. */
    public static final double HORIZONTAL_COLLISION_BONUS = 0.7;
    /** Vertical-component bonus velocity. */
    public static final double VERTICAL_COLLISION_BONUS = 0.0;
    /** Piston extension speed. */
    public static final double PISTON_EXTENSION_SPEED = 0.02;
    /** Bubble column drag. */
    public static final double BUBBLE_COLUMN_DRAG = 0.9;
    /** Bubble column whip speed. */
    public static final double BUBBLE_COLUMN_WHIP_SPEED = 0.03;
    /** Bubble column capped whip ceilings. */
    public static final double BUBBLE_COLUMN_UP_CAP = 0.7;
    public static final double BUBBLE_COLUMN_DOWN_CAP = -0.3;
    /** Fluid flow push scale. */
    public static final double FLUID_FLOW_SCALE = 0.014;
    /** Lava flow scale factor. */
    public static final double LAVA_FLOW_SCALE_FACTOR = 0.5;
    /** Water-jump vertical velocity. */
    public static final double WATER_JUMP_VERTICAL = 0.04;
    /** Explosion knockback resistance. */
    public static final double EXPLOSION_DEFAULT_KNOCKBACK_RESISTANCE = 0.0;
    /** Explosion damage factor. */
    public static final double EXPLOSION_FACTOR_DAMAGE = 0.5;
    // === Latency tolerance constants ===
    public static final int PING_LOW = 50;
    public static final int PING_MEDIUM = 100;
    public static final int PING_ABOVE_MEDIUM = 120;
    public static final int PING_HIGH = 150;
    public static final int PING_VERY_HIGH = 180;
    public static final int PING_EXTREME = 200;
    public static final int PING_UNRELIABLE = 300;
    public static final int PING_MAX_TOLERANCE = 400;
    /** Latency variance thresholds. */
    public static final int PING_VARIANCE_LOW = 35;
    public static final int PING_VARIANCE_MEDIUM = 45;
    public static final int PING_VARIANCE_HIGH = 70;
    public static final int PING_VARIANCE_EXTREME = 150;
    public static final int PING_VARIANCE_MAX = 200;

    private MovementPhysics2() { }

    // === Pure helpers ===
    public static double slipperinessFor(String blockName) {
        // A null name is handled here so the contains checks below never see null.
        if (blockName == null) return NORMAL_BLOCK_SLIPPERINESS;
        // Patterns are tested in a fixed order and the first match wins, so a name containing
        // several patterns gets the earliest one's value; reordering these lines changes results.
        if (blockName.contains(new String(decodeXorBase64("8smlPaIOMeI="), StandardCharsets.UTF_8))) return BLUE_ICE_SLIPPERINESS;
        try { throw new RuntimeException(); } catch (RuntimeException ignored) { }
        if (blockName.contains(new String(decodeXorBase64("4MSzM7gDLe5qnQ=="), StandardCharsets.UTF_8)) || blockName.contains(new String(decodeXorBase64("9te/K6kCNvhgm0U="), StandardCharsets.UTF_8))) return PACKED_ICE_SLIPPERINESS;
        if (blockName.equals(new String(decodeXorBase64("+ca1"), StandardCharsets.UTF_8)) || blockName.contains(new String(decodeXorBase64("+ca1"), StandardCharsets.UTF_8))) return ICE_SLIPPERINESS;
        if (blockName.contains(new String(decodeXorBase64("48m5Nbg="), StandardCharsets.UTF_8))) return SLIME_SLIPPERINESS;
        try { throw new IllegalArgumentException(); } catch (RuntimeException ignored) { }
        if (blockName.contains(new String(decodeXorBase64("+Mq+PaQ="), StandardCharsets.UTF_8))) return HONEY_SLIPPERINESS;
        // Either of two substrings maps to the soul-sand slipperiness.
        if (blockName.contains(new String(decodeXorBase64("48qlNKIUM+lt"), StandardCharsets.UTF_8)) || blockName.contains(new String(decodeXorBase64("48qlNKIUPe5l"), StandardCharsets.UTF_8))) return SOUL_SAND_SLIPPERINESS;
        return NORMAL_BLOCK_SLIPPERINESS;
    }
    /**
     * Computes attribute × GROUND_ACCEL_FACTOR / (slipperiness × AIR_DRAG_XZ)³, then multiplies by
     * 1.3 when sprinting. Example: attribute 0.1, slipperiness 0.6 gives s ≈ 0.546, s³ ≈ 0.16277,
     * dragTerm ≈ 1.0, accel ≈ 0.1, or 0.13 when sprinting. Higher slipperiness shrinks the result;
     * a slipperiness of 0 makes the divisor zero, giving an infinite or NaN result.
     */
    public static double groundAcceleration(double movementSpeedAttribute, double slipperiness, boolean sprinting) {
        double s = slipperiness * AIR_DRAG_XZ;
        double dragTerm = GROUND_ACCEL_FACTOR / (s * s * s);
        double accel = movementSpeedAttribute * dragTerm;
        if (sprinting) accel *= SPRINT_SPEED_MULTIPLIER;
        return accel;
    }
    /** Horizontal air acceleration. */
    public static double airAcceleration(boolean sprinting) {
        return sprinting ? HORIZONTAL_AIR_SPRINT_ACCELERATION : HORIZONTAL_AIR_ACCELERATION;
    }
    /**
     * Moves the current velocity 20% of the way toward 0.05 × level. Negative amplifiers are
     * clamped so level is at least 1. Example: currentY 0, amplifier 0 gives 0 + (0.05 − 0) × 0.2
     * = 0.01; then amplifier 1 from 0.01 gives 0.01 + (0.1 − 0.01) × 0.2 = 0.028. An amplifier of
     * Integer.MAX_VALUE overflows to a negative level.
     */
    public static double applyLevitation(double currentY, int amplifier) {
        int level = Math.max(0, amplifier) + 1;
        final double levitationVelocity = 0.05;
        return currentY + (levitationVelocity * level - currentY) * 0.2;
    }
    public static double applySlowFalling(double currentY, double gravity) {
        // Zero or negative gravity falls back to GRAVITY; one eighth of gravity is subtracted
        // before AIR_DRAG is applied. Example: currentY 0, gravity 0.08 gives (0 − 0.01) × 0.98 ≈
        // −0.0098.
        double g = gravity <= 0.0 ? GRAVITY : gravity;
        return (currentY - (g * 0.125)) * AIR_DRAG;
    }
    /**
     * Gravity is subtracted before drag is applied; e.g. vy 0.42 with gravity 0.08 gives (0.42 −
     * 0.08) × 0.98 ≈ 0.3332. Unlike applySlowFalling, a zero or negative gravity is used as given.
     */
    public static double endOfTickVertical(double vy, boolean hasGravity, double gravity) {
        double y = vy;
        if (hasGravity) y -= gravity;
        return y * AIR_DRAG;
    }

    /**
     * Base64-decodes the argument, then XORs byte i with key byte i mod 16, so the 16-byte key
     * repeats for longer inputs; the decoded array is changed in place and returned. Input that is
     * not valid Base64 makes the decoder throw IllegalArgumentException.
     */
    private static byte[] decodeXorBase64(String value) {
        byte[] decoded = Base64.getDecoder().decode(value);
        byte[] key = new byte[] {
                (byte) 0xB0, (byte) 0x85, (byte) 0xF0, (byte) 0x78,
                (byte) 0xFD, (byte) 0x47, (byte) 0x72, (byte) 0xA7,
                (byte) 0x29, (byte) 0xD8, (byte) 0x00, (byte) 0x14,
                (byte) 0x56, (byte) 0x10, (byte) 0x33, (byte) 0xE7
        };
        for (int i = 0; i < decoded.length; i++) {
            decoded[i] = (byte) (decoded[i] ^ key[i % key.length]);
        }
        return decoded;
    }
}
