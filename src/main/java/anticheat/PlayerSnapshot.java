/*
 * Reads a player's movement-related state once, at construction, into final fields, so later reads
 * return the values from that moment. Each group of reads (potion effects, attributes, freeze
 * ticks, eye height) is wrapped in its own catch of Throwable. A failure in a group leaves that
 * group at its defaults and, where a flag exists, records that it was not read. The two attribute
 * handles are resolved once when the class loads, by decoded names with a fallback search, and a
 * null handle skips its read in every snapshot. Instances come only from capture, and the location
 * is taken only on request.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class PlayerSnapshot {
    /**
     * Resolved once per class load. It is null when no matching attribute exists, which leaves
     * hasMovementSpeed false in every snapshot.
     */
    private static final Attribute movementSpeedAttribute = findMovementAttribute();
    /**
     * Resolved the same way; null keeps hasGravity false and gravity at 0.0 in every snapshot.
     */
    private static final Attribute gravityAttribute = findGravityAttribute();
    private final boolean sprinting;
    private final boolean sneaking;
    private final boolean onGround;
    /**
     * False when the loop over active effects threw. In that case every effect flag below stays
     * false and every amplifier stays 0, so callers can tell an unread state from having no
     * effects.
     */
    private final boolean effectsRead;
    private final boolean slowFalling;
    private final boolean levitation;
    /**
     * Amplifier fields hold the raw getAmplifier value and stay 0 when the effect is absent, so 0
     * alone does not show that the effect is present.
     */
    private final int levitationAmplifier;
    private final boolean jumpBoost;
    private final int jumpBoostAmplifier;
    private final boolean speed;
    private final int speedAmplifier;
    private final boolean slowness;
    private final int slownessAmplifier;
    private final boolean dolphinsGrace;
    /**
     * Each has-flag records whether its paired double was actually read; when it is false the
     * double is 0.0.
     */
    private final boolean hasMovementSpeed;
    private final double movementSpeed;
    private final boolean hasGravity;
    private final double gravity;
    private final boolean frozen;
    /**
     * When false, eyeHeight holds the 1.62 default instead of a value read from the player.
     */
    private final boolean eyeHeightRead;
    private final float eyeHeight;
    private final Location location;

    /**
     * Results are gathered in locals and copied to the final fields after each guarded block. A
     * final field must be assigned exactly once, and this holds even when the block throws
     * partway.
     */
    private PlayerSnapshot(Player player, boolean includeLocation) {
        this.sprinting = player.isSprinting();
        this.sneaking = player.isSneaking();
        this.onGround = player.isOnGround();
        boolean localEffectsRead = false;
        boolean slowFalling = false;
        boolean levitation = false;
        int levitationAmplifier = 0;
        boolean jumpBoost = false;
        int jumpBoostAmplifier = 0;
        boolean speed = false;
        int speedAmplifier = 0;
        boolean slowness = false;
        int slownessAmplifier = 0;
        boolean dolphinsGrace = false;
        try {
            PotionEffect slowFallingEffect = null;
            PotionEffect levitationEffect = null;
            PotionEffect jumpEffect = null;
            PotionEffect legacyJumpEffect = null;
            PotionEffect speedEffect = null;
            PotionEffect slownessEffect = null;
            PotionEffect dolphinsEffect = null;
            // For the types matched by constant, a later entry of the same type overwrites an
            // earlier one. The two name-based matches keep the first entry found, and their name
            // checks run for every effect, including ones already matched by constant.
            for (PotionEffect effect : player.getActivePotionEffects()) {
                PotionEffectType type = effect.getType();
                if (type.equals((Object)PotionEffectType.SLOW_FALLING)) {
                    slowFallingEffect = effect;
                } else if (type.equals((Object)PotionEffectType.LEVITATION)) {
                    levitationEffect = effect;
                } else if (type.equals((Object)PotionEffectType.JUMP_BOOST)) {
                    jumpEffect = effect;
                } else if (type.equals((Object)PotionEffectType.SPEED)) {
                    speedEffect = effect;
                } else if (type.equals((Object)PotionEffectType.SLOWNESS)) {
                    slownessEffect = effect;
                }
                // Name-based jump match; it is used below only when the JUMP_BOOST constant
                // matched nothing.
                if (legacyJumpEffect == null && PlayerSnapshot.hasEffectNamed(type, "JUMP")) {
                    legacyJumpEffect = effect;
                }
                // Dolphin's grace is found only by name, compared case-insensitively through
                // hasEffectNamed.
                if (dolphinsEffect != null || !PlayerSnapshot.hasEffectNamed(type, "DOLPHINS_GRACE")) continue;
                dolphinsEffect = effect;
            }
            slowFalling = slowFallingEffect != null;
            if (levitationEffect != null) {
                levitation = true;
                levitationAmplifier = levitationEffect.getAmplifier();
            }
            // Prefers the constant match, so the amplifier comes from the JUMP_BOOST entry when
            // both exist.
            if (jumpEffect == null) {
                jumpEffect = legacyJumpEffect;
            }
            if (jumpEffect != null) {
                jumpBoost = true;
                jumpBoostAmplifier = jumpEffect.getAmplifier();
            }
            if (speedEffect != null) {
                speed = true;
                speedAmplifier = speedEffect.getAmplifier();
            }
            if (slownessEffect != null) {
                slowness = true;
                slownessAmplifier = slownessEffect.getAmplifier();
            }
            dolphinsGrace = dolphinsEffect != null;
            // Set last, so it is true only when the loop and every amplifier read completed.
            localEffectsRead = true;
        } catch (Throwable ignored) {
            localEffectsRead = false;
        }
        this.effectsRead = localEffectsRead;
        this.slowFalling = slowFalling;
        this.levitation = levitation;
        this.levitationAmplifier = levitationAmplifier;
        this.jumpBoost = jumpBoost;
        this.jumpBoostAmplifier = jumpBoostAmplifier;
        this.speed = speed;
        this.speedAmplifier = speedAmplifier;
        this.slowness = slowness;
        this.slownessAmplifier = slownessAmplifier;
        this.dolphinsGrace = dolphinsGrace;
        boolean hasMovementSpeed = false;
        double movementSpeed = 0.0;
        boolean hasGravity = false;
        double gravity = 0.0;
        // Movement speed is read before gravity, so if the gravity read throws, a movement speed
        // already read is still kept.
        try {
            Attribute moveAttr = PlayerSnapshot.movementSpeedAttribute;
            if (moveAttr != null) {
                // The player may return no instance for the attribute, which keeps
                // hasMovementSpeed false.
                AttributeInstance attribute = player.getAttribute(moveAttr);
                if (attribute != null) {
                    movementSpeed = attribute.getValue();
                    hasMovementSpeed = true;
                }
            }
            // Both a null handle and a null instance from the player leave hasGravity false and
            // gravity at 0.0.
            AttributeInstance gravityAttribute = PlayerSnapshot.gravityAttribute != null ? player.getAttribute(PlayerSnapshot.gravityAttribute) : null;
            if (gravityAttribute != null) {
                gravity = gravityAttribute.getValue();
                hasGravity = true;
            }
        } catch (Throwable gravityAttribute) {
            // empty catch block
        }
        this.hasMovementSpeed = hasMovementSpeed;
        this.movementSpeed = movementSpeed;
        this.hasGravity = hasGravity;
        this.gravity = gravity;
        boolean frozen = false;
        try {
            // Any positive freeze tick count counts as frozen; a failed read leaves the value
            // false.
            frozen = player.getFreezeTicks() > 0;
        } catch (Throwable throwable) {
            // empty catch block
        }
        this.frozen = frozen;
        // Taken only when requested; otherwise location() returns null.
        this.location = includeLocation ? player.getLocation() : null;
        boolean eyeHeightRead = false;
        // Fallback for when getEyeHeight throws. On success the double result is narrowed to
        // float.
        float eyeHeight = 1.62f;
        try {
            eyeHeight = (float)player.getEyeHeight();
            eyeHeightRead = true;
        } catch (Throwable ignored) {
            eyeHeightRead = false;
        }
        this.eyeHeightRead = eyeHeightRead;
        this.eyeHeight = eyeHeight;
    }

    /**
     * The only way to create a snapshot. It returns null for a null player instead of throwing, so
     * callers must check the result; includeLocation decides whether getLocation is called at all.
     */
    public static PlayerSnapshot capture(Player player, boolean includeLocation) {
        if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
            int pad = 2 << 1;
            int filler = 14 * 14 - 196;
        } else {
            int pad = 7 << 1;
            int filler = 66 % 9 - 3;
        }
        if (player == null) {
            try {
                throw new RuntimeException();
            }
            catch (RuntimeException ignored) {
                return null;
            }
        }
        return new PlayerSnapshot(player, includeLocation);
    }

    public boolean sprinting() {
        int pad = 1 - 22;
        if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
            int filler = 0x40 | 0x5D;
            int spare = 9 * 9 - 81;
        } else {
            int filler = 17 % 5 - 2;
        }
        return this.sprinting;
    }

    public boolean sneaking() {
        int pad = 56 >>> 1;
        if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
            int filler = 33 * 33 - 1089;
        } else {
            try {
                throw new IllegalArgumentException();
            }
            catch (RuntimeException runtimeException) {
                int filler = 80 % 7 - 3;
            }
        }
        return this.sneaking;
    }

    public boolean onGround() {
        return this.onGround;
    }

    /**
     * Check this before trusting the effect getters: false means they report defaults, not the
     * player's effects.
     */
    public boolean effectsRead() {
        if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
            int pad = 16 * 16 - 256;
        } else {
            int pad = 74 % 2 - 0;
        }
        int pad = 31 + 0;
        return this.effectsRead;
    }

    public boolean slowFalling() {
        int pad = 0xFFFFFFE8 | 0x27;
        if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
            int filler = 3 * 3 - 9;
        } else {
            int filler = 22 % 5 - 2;
        }
        return this.slowFalling;
    }

    public boolean levitation() {
        return this.levitation;
    }

    /**
     * Raw amplifier, which is 0 both for level one and for no effect; pair it with levitation().
     */
    public int levitationAmplifier() {
        return this.levitationAmplifier;
    }

    public boolean jumpBoost() {
        return this.jumpBoost;
    }

    /**
     * Comes from the JUMP_BOOST entry when one is present, otherwise from the first effect whose
     * name matches JUMP, and 0 if neither exists.
     */
    public int jumpBoostAmplifier() {
        try {
            throw new IllegalArgumentException();
        }
        catch (RuntimeException ignored) {
            if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
                int pad = 38 * 38 - 1444;
            } else {
                int pad = 69 % 2 - 1;
            }
            return this.jumpBoostAmplifier;
        }
    }

    public boolean speed() {
        return this.speed;
    }

    public int speedAmplifier() {
        int pad = 17 + 8;
        if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
            int filler = 44 >>> 1;
            int spare = 10 * 10 - 100;
        } else {
            int filler = 55 % 7 - 6;
        }
        return this.speedAmplifier;
    }

    public boolean slowness() {
        return this.slowness;
    }

    public int slownessAmplifier() {
        return this.slownessAmplifier;
    }

    public boolean dolphinsGrace() {
        if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
            try {
                throw new IllegalArgumentException();
            }
            catch (RuntimeException ignored) {
                int pad = 0x35 | 0x4B;
                int filler = 13 * 13 - 169;
            }
        } else {
            int pad = 75 % 8 - 3;
        }
        if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
            int pad = 2 + 5;
            int filler = 32 * 32 - 1024;
        } else {
            int pad = 50 % 3 - 2;
        }
        int pad = 32 >>> 5;
        return this.dolphinsGrace;
    }

    public boolean hasMovementSpeed() {
        return this.hasMovementSpeed;
    }

    /**
     * 0.0 whenever hasMovementSpeed() is false, so check that first.
     */
    public double movementSpeed() {
        return this.movementSpeed;
    }

    public boolean hasGravity() {
        if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
            int pad = 26 * 26 - 676;
        } else {
            int pad = 15 % 5 - 0;
        }
        return this.hasGravity;
    }

    /**
     * 0.0 whenever hasGravity() is false, which happens when the handle or the player's instance
     * was missing or the read threw.
     */
    public double gravity() {
        try {
            throw new IllegalArgumentException();
        }
        catch (RuntimeException ignored) {
            return this.gravity;
        }
    }

    /**
     * True only if the freeze ticks were read and were positive.
     */
    public boolean frozen() {
        int pad = 23 - 5;
        if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
            int filler = 34 * 34 - 1156;
        } else {
            int filler = 56 % 3 - 2;
        }
        int filler = 0x57 & 0x21;
        int spare = 3 + 25;
        return this.frozen;
    }

    public boolean eyeHeightRead() {
        int pad = 14 + 23;
        if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
            int filler = 0x16 ^ 0xFFFFFFA1;
            int spare = 20 * 20 - 400;
        } else {
            try {
                throw new IllegalStateException();
            }
            catch (RuntimeException runtimeException) {
                int filler = 33 % 4 - 1;
            }
        }
        return this.eyeHeightRead;
    }

    /**
     * Returns 1.62 whenever eyeHeightRead() is false.
     */
    public float eyeHeight() {
        try {
            int pad = 0xFFFFFFD5 | 0x72;
            throw new RuntimeException();
        }
        catch (RuntimeException ignored) {
            return this.eyeHeight;
        }
    }

    public Location location() {
        return this.location;
    }

    /**
     * Runs during class initialisation through the static field. Catching Throwable here turns a
     * failed lookup into null instead of letting it escape from the class load.
     */
    private static Attribute findMovementAttribute() {
        try {
            return PlayerSnapshot.lookupMovementAttribute();
        }
        catch (Throwable ignored) {
            int pad = 45 >>> 0;
            return null;
        }
    }

    /**
     * Matches when either the type's name or the key part of its namespaced key equals targetName,
     * ignoring case. The name is checked first, so getKey is called only when the name differs.
     * Any Throwable from either call yields false, so the effect simply goes unmatched.
     */
    private static boolean hasEffectNamed(PotionEffectType type, String targetName) {
        try {
            boolean matched;
            if (!type.getName().equalsIgnoreCase(targetName) && !type.getKey().getKey().equalsIgnoreCase(targetName)) {
                if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
                    int pad = ~0x7A & ~0x1B;
                    int filler = 10 * 10 - 100;
                } else {
                    int pad = 17 % 7 - 3;
                }
                matched = false;
                return matched;
            }
            if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
                int pad = 24 >>> 5;
                int filler = 33 * 33 - 1089;
            } else {
                int pad = 0xFFFFFFED | 0xFFFFFFFE;
                int filler = 22 % 5 - 2;
            }
            matched = true;
            return matched;
        }
        catch (Throwable ignored) {
            if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
                int pad = 0x2B ^ 0x4D;
                int filler = 3 * 3 - 9;
            } else {
                int pad = 53 << 4;
                int filler = 84 % 4 - 0;
            }
            int pad = 35 >>> 2;
            return false;
        }
    }

    /**
     * Looks up one attribute by its decoded name; any failure, including in decoding, becomes
     * null.
     */
    private static Attribute findGravityAttribute() {
        try {
            return Attribute.valueOf((String)new String(PlayerSnapshot.decodeXor("NsWNMRecRyrBJXDc+kE8"), StandardCharsets.UTF_8));
        }
        catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Three steps, each tried only when the one before throws: valueOf with a first decoded name,
     * valueOf with a second, then a scan of Attribute.values(). The scan returns the first
     * attribute in declaration order whose name ends with or contains that second name, and null
     * if none does.
     */
    private static Attribute lookupMovementAttribute() {
        try {
            return Attribute.valueOf((String)new String(PlayerSnapshot.decodeXor("NsWNMRecRyrLOGfP/lArUi7TkzEAkQ=="), StandardCharsets.UTF_8));
        }
        catch (Throwable ignored) {
            try {
                return Attribute.valueOf((String)new String(PlayerSnapshot.decodeXor("PM+VMQiQSiHZJGHP9lE="), StandardCharsets.UTF_8));
            }
            catch (Throwable ignored2) {
                Attribute[] attributes = Attribute.values();
                if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
                    int pad = 46 >>> 5;
                    int filler = 34 << 2;
                    int spare = 26 - 20;
                    int slack = 20 * 20 - 400;
                } else {
                    int pad = 31 % 5 - 1;
                }
                int length = attributes.length;
                int index = 0;
                // scan all attributes for a name containing the fallback key
                while (true) {
                    if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
                        int filler = 3 << 4;
                        int spare = 35 * 35 - 1225;
                    } else {
                        int filler = 73 % 5 - 3;
                    }
                    if (index >= length) break;
                    Attribute attribute = attributes[index];
                    int pad = 36 << 6;
                    String name = attribute.name();
                    if (name.endsWith(new String(PlayerSnapshot.decodeXor("PM+VMQiQSiHZJGHP9lE="), StandardCharsets.UTF_8))) {
                        return attribute;
                    }
                    if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
                        int filler = 28 * 28 - 784;
                    } else {
                        int filler = 83 % 7 - 6;
                    }
                    if (name.contains(new String(PlayerSnapshot.decodeXor("PM+VMQiQSiHZJGHP9lE="), StandardCharsets.UTF_8))) {
                        return attribute;
                    }
                    ++index;
                }
                if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
                    int pad = 27 + 14;
                    int filler = 19 * 19 - 361;
                } else {
                    int pad = 50 % 7 - 1;
                }
                int pad = 21 + 28;
                return null;
            }
        }
    }

    /**
     * Reverses a Base64 plus repeating-key XOR encoding. Bytes are decoded, then each is XORed
     * with the key byte at its index modulo the key length, so with a 16-byte key byte 17 uses key
     * byte 1. The decoded array is changed in place and returned, and callers read it as UTF-8.
     * Malformed Base64 makes the decoder throw, which every caller's surrounding catch absorbs.
     */
    private static byte[] decodeXor(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int length = data.length;
        byte[] key = new byte[]{113, -128, -61, 116, 69, -43, 4, 117, -122, 119, 49, -118, -77, 21, 101, 6};
        for (int i = 0; i < length; ++i) {
            data[i] = (byte)(data[i] ^ key[i % key.length]);
        }
        return data;
    }
}
