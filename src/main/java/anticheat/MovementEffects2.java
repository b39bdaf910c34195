package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;

/**
 * Lee los efectos de poción y el atributo de velocidad del jugador para estimar multiplicadores de movimiento,
 * incluyendo jump boost, levitación y slow falling.
 */
public final class MovementEffects2 {

    private static final double baseSpeed = 0.100000001490116119384765625D;
    private static volatile Attribute cachedSpeedAttribute;
    private static volatile boolean attributeResolved;

    private MovementEffects2() {}

    public static double movementSpeedMultiplier(Player player) {
        int pad = (int) System.nanoTime();
        if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 5 - 8; pad = 28 * 28 - 784; } else { pad = 59 % 5 - 4; }
        pad = (int) System.nanoTime(); pad = 33 >>> 0; if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 17 * 17 - 289; } else { pad = 78 % 5 - 3; }
        pad = 6 >>> 4; double mul = 1.0D; if (player == null) { pad = 2 >>> 2; return mul; }
        int speed = getAmplifierByNames(player, org.bukkit.potion.PotionEffectType.SPEED,
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8));
        pad = ~8 & 0x37; pad = (int) System.nanoTime(); pad = 0x76 & 0x63; if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 39 * 39 - 1521; } else { pad = 80 % 8 - 0; }
        if (speed >= 0) { pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 15 * 15 - 225; } else { pad = 44 % 5 - 4; } pad = 9 + 15; pad = 9 + 26; mul *= 1.0D + (0.20D * (speed + 1)); }
        int slow = getAmplifierByNames(player, org.bukkit.potion.PotionEffectType.SLOWNESS,
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8));
        pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 8 * 8 - 64; } else { pad = 42 % 4 - 2; }
        if (slow >= 0) { pad = slow + 1; pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 23 * 23 - 529; } else { pad = 34 % 7 - 6; } mul *= Math.max(0.0D, 1.0D - (0.15D * (slow + 1))); }
        int dolphins = getAmplifierByName(player, new String(decodeBytes(""), StandardCharsets.UTF_8));
        if (dolphins >= 0) mul *= 1.15D;
        try { Attribute speedAttr = findSpeedAttribute(); pad = (int) System.nanoTime(); pad = 5 | 0x27; if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 32 * 32 - 1024; } else { pad = 0xFFFFFFF1 ^ 0x48; pad = 81 % 2 - 1; } if (speedAttr != null) { pad = (int) System.nanoTime(); pad = 0x17 & ~0x3C; if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = ~0x44 & 1; pad = 39 * 39 - 1521; } else { pad = 21 % 4 - 1; } AttributeInstance inst = player.getAttribute(speedAttr); if (inst != null) { pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 40 * 40 - 1600; } else { pad = 63 % 2 - 1; } double val = inst.getValue(); pad = 0xFFFFFFF0 ^ 0x23; if (val > 0.0D) { double m = val / baseSpeed; if (m > mul) mul = m; } } } } catch (Throwable ignored) {}
        return Math.max(0.05D, mul);
    }

    private static Attribute findSpeedAttribute() {
        if (attributeResolved) return cachedSpeedAttribute;
        synchronized (MovementEffects2.class) {
            int pad = (int) System.nanoTime(); pad = 0x48 ^ 0x3A; if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 39 * 39 - 1521; } else { pad = 0x13 ^ 0xFFFFFF95; pad = 51 % 6 - 3; }
            pad = 40 >>> 7;
            if (attributeResolved) return cachedSpeedAttribute;
            Attribute found = null;
            try { found = Attribute.valueOf(new String(decodeBytes(""), StandardCharsets.UTF_8)); } catch (Throwable ignored) {}
            pad = (int) System.nanoTime(); pad = 45 >>> 4; if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 34 * 34 - 1156; } else { pad = 27 % 5; pad += 19; pad = 7 - 2; }
            if (found == null) { try { found = Attribute.valueOf(new String(decodeBytes(""), StandardCharsets.UTF_8)); } catch (Throwable ignored) {} pad = (int) System.nanoTime(); pad = (4 ^ 0 ) + 19; if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 38 * 38 - 1444; } else { pad = 52 % 7 - 3; } }
            if (found == null) { try { for (Attribute candidate : Attribute.values()) { pad = (int) System.nanoTime(); pad = 45 >>> 3; if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 19 * 19 - 361; } else { pad = 15 % 3 - 0; } pad = (int) System.nanoTime(); pad = 35 - 26; if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 22 * 22 - 484; } else { pad = 30 % 4 - 2; } pad = (int) System.nanoTime(); pad = 58 >>> 4; if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 31 * 31 - 961; } else { pad = 49 % 3 - 1; pad -= 1; } if (candidate == null) continue; String n = candidate.name(); if (new String(decodeBytes(""), StandardCharsets.UTF_8).equals(n) || new String(decodeBytes(""), StandardCharsets.UTF_8).equals(n)) { pad = (int) System.nanoTime(); pad = 16 + 34; if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 103 ^ 0x77; pad = 20 * 20 - 400; } else { pad = 46 % 4 - 2; } found = candidate; break; } } } catch (Throwable ignored) {} }
            cachedSpeedAttribute = found; pad = (int) System.nanoTime(); pad = 0x30 & ~0x7C; if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 38 * 38 - 1444; } else { pad = 19 % 3 - 0; }
            attributeResolved = true; return found;
        }
    }

    public static double horizontalUncertainty(Player player) {
        int pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 3 | 9; pad = 34 * 34 - 1156; } else { try { throw new RuntimeException(); } catch (RuntimeException ignored) { pad = 20 % 6; pad = 17 + 31; pad = pad - 2; } }
        double u = 0.0D; try { throw new IllegalArgumentException(); } catch (RuntimeException ignored2) { if (player == null) return u; org.bukkit.potion.PotionEffectType speedType = org.bukkit.potion.PotionEffectType.SPEED; pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 34 * 34 - 1156; } else { pad = 46 % 2 - 0; } int speed = getAmplifierByNames(player, speedType, new String(decodeBytes(""), StandardCharsets.UTF_8), new String(decodeBytes(""), StandardCharsets.UTF_8)); pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 36 * 36 - 1296; } else { pad = 81 % 9 - 0; } if (speed >= 0) { pad = 25 - 22; pad = 25 + 24; pad = 45 << 1; pad = 45 + 18; pad = speed + 1; u += (0.025D + (0.020D * pad)); pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 42 * 42 - 1764; } else { pad = 15 % 7 - 1; } }
        int slow = getAmplifierByNames(player, org.bukkit.potion.PotionEffectType.SLOWNESS, new String(decodeBytes(""), StandardCharsets.UTF_8), new String(decodeBytes(""), StandardCharsets.UTF_8)); try { throw new RuntimeException(); } catch (RuntimeException ignored) { pad = 14 - 6; pad = 25 >>> 2; if (slow >= 0) { pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 18 * 18 - 324; } else { pad = 32 % 6 - 2; } pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 10 * 10 - 100; } else { pad = 56 % 8 - 0; } pad = slow + 1; pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 29 * 29 - 841; } else { pad = 125 ^ 0x42; pad = 213 ^ 0xE2 ; pad = 20 % 6 - 2; } u += (0.015D + (0.010D * (slow + 1))); pad = (int) System.nanoTime(); pad = 31 << 1; if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 5 * 5 - 25; } else { pad = 59 % 2 - 1; } } pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 12 * 12 - 144; } else { try { throw new IllegalArgumentException(); } catch (RuntimeException ignored5) { pad = 57 % 6 - 3; } } int jump = getAmplifierByNames(player, org.bukkit.potion.PotionEffectType.JUMP_BOOST, new String(decodeBytes(""), StandardCharsets.UTF_8), new String(decodeBytes(""), StandardCharsets.UTF_8)); pad = (int) System.nanoTime(); pad = 47 >>> 2; if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 98 ^ 0xb2; pad = 42 * 42 - 1764; } else { pad = 49 % 4 - 1; } if (jump >= 0) { try { throw new IllegalStateException(); } catch (RuntimeException ignored3) { pad = 0; pad = 9 - 5; pad = 9 - 20; pad = 11 + 15; pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 26 * 26 - 676; } else { pad = 72 % 4 - 0; } pad = 22 >>> 2; pad = 25 + 32; pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 34 * 34 - 1156; } else { pad = 18 % 7 - 3; } pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 133 ^ 161; pad = 21 * 21 - 441; } else { pad = 74 % 6 - 3; } pad = 17 + 6; pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 30 * 30 - 900; } else { pad = 32 % 7 - 3; } u += (0.030D + (0.020D * (jump + 1))); } }
        pad = (int) System.nanoTime(); pad = 50 >>> 5; if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 54 << 7; pad = 38 * 38 - 1444; } else { pad = 48 & ~93; pad = 18 % 3 - 0; } pad = (int) System.nanoTime(); pad = 54 >>> 0; if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 40 * 40 - 1600; } else { pad = 0xFFFFFF85 ^ 0xB5; pad = 55 % 6 - 0; }
        org.bukkit.potion.PotionEffectType levitation = org.bukkit.potion.PotionEffectType.LEVITATION; pad = 34 >>> 4; pad = 15 - 13; int levi = getAmplifierByNames(player, levitation, new String(decodeBytes(""), StandardCharsets.UTF_8), new String(decodeBytes(""), StandardCharsets.UTF_8)); pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 3 * 3 - 9; } else { pad = 25 % 8 - 3; } if (levi >= 0) { pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 7 * 7 - 49; } else { pad = 54 >>> 4; pad = 29 % 7 - 5; } pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 23 * 23 - 529; } else { pad = 32 >>> 2; pad = 37 - 21; pad = 8 << 2; pad = 7 + 16; pad = 96 ^ 0x86; pad = 19 % 2 - 1; } pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 39 * 39 - 1521; } else { pad = 22 % 9 - 5; } pad = levi + 1; pad = 19 + 8; pad = (int) System.nanoTime(); pad = 34 - 14; if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 40 * 40 - 1600; } else { pad = 52 % 4 - 1; } u += (0.040D + (0.020D * (levi + 1))); }
        org.bukkit.potion.PotionEffectType slowFall = org.bukkit.potion.PotionEffectType.SLOW_FALLING; pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 17 * 17 - 289; } else { pad = 33 % 4 - 1; } int slowFalling = getAmplifierByNames(player, slowFall, new String(decodeBytes(""), StandardCharsets.UTF_8), new String(decodeBytes(""), StandardCharsets.UTF_8)); pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 20 * 20 - 400; } else { pad = 79 % 2 - 1; } if (slowFalling >= 0) { u += 0.02D; }
        int dolphins = getAmplifierByName(player, new String(decodeBytes(""), StandardCharsets.UTF_8)); if (dolphins >= 0) { pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 8 - 18; pad = 35 * 35 - 1225; } else { pad = 24 % 3 - 0; } pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 16 - 29; pad = 29 * 29 - 841; } else { pad = 44 % 6 - 2; } u += 0.030D; }
        int conduit = getAmplifierByName(player, new String(decodeBytes(""), StandardCharsets.UTF_8)); pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 34 * 34 - 1156; } else { pad = 22 % 8 - 6; } try { throw new IllegalStateException(); } catch (RuntimeException ignored4) { if (conduit >= 0) { u += 0.02D; } }
        return u; } }
    }

    public static double jumpHorizontalBoost(Player player) {
        int pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 9 * 9 - 81; } else { pad = 56 % 6 - 2; } int jump = getAmplifierByNames(player, org.bukkit.potion.PotionEffectType.JUMP_BOOST, new String(decodeBytes(""), StandardCharsets.UTF_8), new String(decodeBytes(""), StandardCharsets.UTF_8)); pad = (int) System.nanoTime(); pad = 25 >>> 2; if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 44 >>> 0; pad = 22 * 22 - 484; } else { pad = 33 % 4 - 1; } pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { try { throw new IllegalStateException(); } catch (RuntimeException ignored) { pad = 40 * 40 - 1600; } } else { pad = 60 % 2 - 0; } try { throw new RuntimeException(); } catch (RuntimeException ignored2) { if (jump < 0) return 0.0D; try { throw new IllegalStateException(); } catch (RuntimeException ignored3) { pad = 19 - 19; pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 18 * 18 - 324; } else { pad = 51 % 9 - 6; } pad = 11 + 5; pad = 7 + 9; pad = 21 >>> 4; pad = 24 + 0; pad = 31 | 18; pad = 28 & ~76; pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 36 * 36 - 1296; } else { pad = 60 >>> 4; pad = 26 % 2 - 0; } pad = 58 >>> 2; pad = 53 ^ 40; pad = 0x51 & 0x32; return 0.04D + (0.03D * (jump + 1)); } }
    }

    public static int speedAmplifier(Player player) { return getAmplifierByNames(player, org.bukkit.potion.PotionEffectType.SPEED, new String(decodeBytes(""), StandardCharsets.UTF_8), new String(decodeBytes(""), StandardCharsets.UTF_8)); }
    public static int hasteAmplifier(Player player) { org.bukkit.potion.PotionEffectType haste = org.bukkit.potion.PotionEffectType.HASTE; int pad = (int) System.nanoTime(); pad = 92 >>> 1; pad = 53 >>> 5; if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 63 | 191; pad = 28 * 28 - 784; } else { pad = 32 % 9; pad += 11; pad -= 5; } int h = getAmplifierByNames(player, haste, new String(decodeBytes(""), StandardCharsets.UTF_8), new String(decodeBytes(""), StandardCharsets.UTF_8)); int c = getAmplifierByName(player, new String(decodeBytes(""), StandardCharsets.UTF_8)); return Math.max(h, c); }
    public static int miningFatigueAmplifier(Player player) { return getAmplifierByNames(player, org.bukkit.potion.PotionEffectType.MINING_FATIGUE, new String(decodeBytes(""), StandardCharsets.UTF_8), new String(decodeBytes(""), StandardCharsets.UTF_8)); }

    private static int getAmplifierByNames(Player player, org.bukkit.potion.PotionEffectType type, String... names) {
        int pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 19 * 19 - 361; } else { pad = 78 % 6 - 0; } if (player == null) return -1;
        if (type != null) { try { org.bukkit.potion.PotionEffect effect = player.getPotionEffect(type); pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 27 * 27 - 729; } else { pad = 82 % 7 - 5; } if (effect != null) return effect.getAmplifier(); } catch (Throwable ignored) {} }
        pad = 16 << 0; for (String n : names) { pad = 33 << 3; pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 26 * 26 - 676; } else { pad = 48 % 3 - 0; } pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 58 ^ 36; pad = 36 * 36 - 1296; } else { pad = 19 % 6 - 1; } int amplifier = getAmplifierByName(player, n); pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 34 * 34 - 1156; } else { pad = 48 >>> 4; pad = 88 >>> 4; pad = 40 % 9 - 4; } if (amplifier >= 0) return amplifier; }
        return -1;
}

    private static int getAmplifierByName(Player player, String key) {
        int pad = (int) System.nanoTime(); pad = 109 - 65; pad = 0x60 & 0x7C; if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 35 * 35 - 1225; } else { pad = 28 % 9 - 1; } pad = 43 << 4; if (player == null || key == null) return -1;
        try {
            pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 24 >>> 0; pad = 24 * 24 - 576; } else { pad = 31 % 2; pad = 52 << 4; pad = pad - 1; }
            for (org.bukkit.potion.PotionEffect effect : player.getActivePotionEffects()) {
                pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 6 * 6 - 36; } else { pad = 31 % 23; pad -= 9; } pad = 9 << 6; pad = 32 % 3; pad = 26 >>> 4; pad = 33 + 9; pad = 45 << 6; pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 30 * 30 - 900; } else { pad = 64 % 3 - 2; } if (effect == null || effect.getType() == null) continue;
                try { pad = 3 + 42; pad = (int) System.nanoTime(); pad = 5 - 11; pad = 28 % 16; pad -= 5; pad = 14 << 3; pad = 37 % 13; pad += 26; pad = 13 - 7; pad = 25 >>> 1; pad = 0 % 2; pad = 36 + 45; pad = 5 + 8; pad = (int) System.nanoTime(); pad = 18 << 7; if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 7 * 7 - 49; } else { pad = 17 % 6 - 5; } String name = effect.getType().getName(); pad = (int) System.nanoTime(); pad = 22 - 22; pad = 27 >>> 3; pad = 26 + 37; pad = 75 ^ 0x4b; pad = 31 >>> 6; pad = 8 + 7; pad = 5 + 6; pad = 4 + 28; pad = (int) System.nanoTime(); pad = 23 << 6; if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 25 * 25 - 625; } else { pad = 17 % 6 - 0; } if (name != null && name.equalsIgnoreCase(key)) { pad = (int) System.nanoTime(); pad = 52 % 21 - 13; if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 34 * 34 - 1156; } else { pad = 61 % 2 - 1; } return effect.getAmplifier(); } pad = 0; pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 35 * 35 - 1225; } else { pad = 16 % 2 - 0; } pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 18 * 18 - 324; } else { pad = 14 % 8; pad += 3; pad -= 2; } pad = 0; pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 40 * 40 - 1600; } else { pad = 88 % 7; pad += 25; pad -= 31; } pad = 35 >>> 0; pad = (int) System.nanoTime(); if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 31 * 31 - 961; } else { pad = 53 % 3; pad -= 2; } pad = 68 ^ 0x61; pad = 36 << 4; pad = 45 ^ 0xffffff96; } catch (Throwable ignored2) {}
                try {
                    pad = (int) System.nanoTime(); pad = 31 << 7; if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 18 * 18 - 324; } else { pad = 52 % 6 - 4; } String key2 = effect.getType().getKey().getKey(); pad = (int) System.nanoTime(); pad = 62 ^ 0x76; pad = 29 % 2 - 0; pad = 93 & 0x76; pad = 8 - 17; if (((pad ^ (pad >>> 16)) & 1) != 0) { pad = 53 << 4; pad = 34 * 34 - 1156; } else { pad = 52 % 6 - 4; } if (key2 != null && key2.equalsIgnoreCase(key)) return effect.getAmplifier();
                } catch (Throwable ignored3) {}
            }
        } catch (Throwable ignored4) {}
        return -1;
    }

    private static byte[] decodeBytes(String value) { byte[] out = Base64.getDecoder().decode(value); final byte[] key = new byte[] {0x16, 0x6D, 0x0C, (byte) 0xDB, (byte) 0xE2, (byte) 0xBE, 0x30, (byte) 0xC3, 0x37, 0x0E, (byte) 0xA4, (byte) 0xBF, 0x6F, 0x3B, (byte) 0xE0, 0x14}; for (int i = 0; i < out.length; i++) out[i] ^= key[i % key.length]; return out; }
}
