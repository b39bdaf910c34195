package anticheat;

import org.bukkit.Material;

/**
 * Packed collision shape data for blocks.
 *
 * <p>A packed value holds the material ordinal plus one in bits 0-15, the shape id in
 * bits 16-21 and shape-specific state in bits 22-31. Zero means no block.
 */
public final class CollisionShapes {
    private CollisionShapes() {
    }
    public static final int NONE = 0;
    public static final int BOTTOM_SLAB = 1;
    public static final int TOP_SLAB = 2;
    public static final int CARPET = 3;
    public static final int SNOW = 4;
    public static final int HONEY = 5;
    public static final int SLIME = 6;
    public static final int WEB = 7;
    public static final int FENCE = 8;
    public static final int STAIR = 9;
    public static final int TRAPDOOR_CLOSED = 10;
    public static final int TRAPDOOR_OPEN = 11;
    public static final int BUBBLE = 12;
    public static final int PISTON = 13;
    public static final int GATE = 14;
    public static final int PATH = 15;
    public static final int WALL = 16;
    public static final int CHEST = 17;
    public static final int ENDER_CHEST = 18;
    public static final int ANVIL = 19;
    public static final int BED = 20;
    public static final int ENCHANTING_TABLE = 21;
    public static final int CAKE = 22;
    public static final int DAYLIGHT_DETECTOR = 23;
    public static final int LANTERN = 24;
    public static final int ROD = 25;
    public static final int CAULDRON = 26;
    public static final int COMPOSTER = 27;
    public static final int HOPPER = 28;
    public static final int LECTERN = 29;
    public static final int BELL = 30;
    public static final int CAMPFIRE = 31;
    public static final int SHULKER = 32;
    public static final int CHORUS = 33;
    public static final int PISTON_HEAD = 34;
    public static final int LADDER = 35;
    public static final int SCAFFOLDING = 36;
    public static final int POWDER_SNOW = 37;
    public static final int PANE = 38;
    public static final int DOOR = 39;
    public static final int PRESSURE_PLATE = 40;
    public static final int LILY = 41;
    public static final int END_PORTAL_FRAME = 42;
    public static final int COCOA = 43;
    public static final int SEA_PICKLE = 44;
    public static final int SOUL_SAND = 45;

    private static final org.bukkit.Material[] materials = org.bukkit.Material.values();
    private static final byte[] shapeCache = new byte[materials.length];
    private static final boolean[] stateCache = new boolean[materials.length];

    static {
        for (int i = 0; i < materials.length; i++) {
            Material m = materials[i];
            int shape = shapeFromName(m.name());
            shapeCache[i] = (byte) shape;
            stateCache[i] = isPlainShape(shape, m.name());
        }
    }

    public static int pack(int materialId, int shape, int extra) {
        if (materialId <= 0) {
            return NONE;
        }
        int safeShape = Math.max(0, Math.min(63, shape));
        int safeExtra = Math.max(0, Math.min(1023, extra));
        return (materialId & 0xFFFF) | (safeShape << 16) | (safeExtra << 22);
    }

    public static int materialCode(int packed) {
        return packed & 0xFFFF;
    }

    public static int shape(int packed) {
        return (packed >>> 16) & 0x3F;
    }

    public static int extra(int packed) {
        return (packed >>> 22) & 0x3FF;
    }

    public static int inferShape(Material material) {
        if (material == null) {
            return NONE;
        }
        int ordinal = material.ordinal();
        if (ordinal >= 0 && ordinal < shapeCache.length) {
            return shapeCache[ordinal];
        }
        String name = material.name();
        return shapeFromName(name);
    }

    public static boolean requiresState(Material material) {
        if (material == null) {
            return false;
        }
        int ordinal = material.ordinal();
        if (ordinal >= 0 && ordinal < stateCache.length) {
            return stateCache[ordinal];
        }
        int shape = shapeFromName(material.name());
        return isPlainShape(shape, material.name());
    }

    private static int shapeFromName(String name) {

        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) || name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return BOTTOM_SLAB;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return CARPET;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) && !name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return SNOW;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return HONEY;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return SLIME;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) || name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return WEB;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) && !name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))
                && !name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) && !name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) && !name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) && !name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) && !name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return WALL;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return FENCE;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return STAIR;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return TRAPDOOR_CLOSED;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return BUBBLE;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return PISTON_HEAD;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return PISTON;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return SHULKER;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return CHORUS;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return LADDER;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return SCAFFOLDING;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return POWDER_SNOW;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) || name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return PANE;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) && !name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return DOOR;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))
                && name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return PRESSURE_PLATE;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return PRESSURE_PLATE;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) || name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return LILY;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return END_PORTAL_FRAME;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return COCOA;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return SEA_PICKLE;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return GATE;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) || name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return PATH;
        }
        if (name.equals(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) || name.equals(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return CHEST;
        }
        if (name.equals(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return ENDER_CHEST;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return ANVIL;
        }
        if (name.endsWith(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) || name.equals(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return BED;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return ENCHANTING_TABLE;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return CAKE;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return DAYLIGHT_DETECTOR;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return LANTERN;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) || name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) || name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return ROD;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return CAULDRON;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return COMPOSTER;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return HOPPER;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return LECTERN;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return BELL;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return CAMPFIRE;
        }
        if (name.equals(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return SOUL_SAND;
        }
        return NONE;
    }

    private static boolean isPlainShape(int shape, String name) {
        return shape == BOTTOM_SLAB
                || shape == SNOW
                || shape == STAIR
                || shape == TRAPDOOR_CLOSED
                || shape == GATE
                || shape == FENCE
                || shape == PANE
                || shape == DOOR
                || shape == WALL
                || shape == ANVIL
                || shape == LANTERN
                || shape == PISTON
                || shape == PISTON_HEAD
                || shape == SHULKER
                || shape == LADDER
                || shape == CHORUS
                || shape == BUBBLE
                || name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))
                || name.equals(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))
                || name.equals(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))
                || name.equals(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8));
    }

    public static int fromStateText(Material material, String stateText) {
        if (material == null) {
            return NONE;
        }
        int shape = inferShape(material);
        if (stateText == null || !requiresState(material)) {
            return pack(material.ordinal() + 1, shape, 0);
        }
        String s = stateText.toLowerCase();
        String name = material.name();
        int extra = 0;

        if (shape == BOTTOM_SLAB || shape == TOP_SLAB
                || name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) || name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            shape = s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) || s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? TOP_SLAB
                    : s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) || s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))
                    || s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))
                    ? (s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? NONE : BOTTOM_SLAB)
                    : shape;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) && !name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            shape = SNOW;
            extra = parseLayers(s);
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            shape = STAIR;
            extra = parseHalf(s);
            if (s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
                extra |= 4;
            }
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            shape = s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? TRAPDOOR_OPEN : TRAPDOOR_CLOSED;
            extra = parseHalf(s) | (s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? 4 : 0);
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            shape = GATE;
            // bit 0: open, bits 1-2: facing
            extra = s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? 1 : 0;
            extra |= (parseFacing(s) & 3) << 1;
        }
        if (shape == FENCE || name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) && !name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            shape = FENCE;
            extra = (s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? 2 : 0)
                    | (s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? 4 : 0)
                    | (s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? 8 : 0)
                    | (s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? 16 : 0);
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) || name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            shape = PANE;
            extra = (s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? 2 : 0)
                    | (s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? 4 : 0)
                    | (s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? 8 : 0)
                    | (s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? 16 : 0);
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) && !name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            shape = DOOR;
            extra = parseFacing(s);
            if (s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
                extra |= 16;
            }
            if (s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
                extra |= 32;
            }
        }
        if (shape == WALL || name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))
                && !name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))
                && !name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))
                && !name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))
                && !name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))
                && !name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))
                && !name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            shape = WALL;
            extra = (s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? 1 : 0)
                    | (s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) || s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))
                            || s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? 2 : 0)
                    | (s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) || s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))
                            || s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? 4 : 0)
                    | (s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) || s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))
                            || s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? 8 : 0)
                    | (s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) || s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))
                            || s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? 16 : 0);
        }
        if (shape == ANVIL || name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            shape = ANVIL;
            extra = parseHalf(s);
        }
        if (shape == LANTERN || name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            shape = LANTERN;
            extra = s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? 1 : 0;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            shape = name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? PISTON_HEAD : PISTON;
            extra = parseFacing(s);
            if (s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) || s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
                extra |= 8;
            }
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            shape = SHULKER;
            extra = parseFacing(s);
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            shape = LADDER;
            extra = parseFacing(s);
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) || name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            shape = CHORUS;
            extra = (s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? 1 : 0)
                    | (s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? 2 : 0)
                    | (s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? 4 : 0)
                    | (s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? 8 : 0)
                    | (s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? 16 : 0)
                    | (s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? 32 : 0);
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) || name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            shape = BUBBLE;
            extra = s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? 1
                    : s.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) ? 2 : extra;
        }
        if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))
                || name.equals(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))
                || name.equals(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))
                || name.equals(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            extra = parseLevel(s);
        }
        return pack(material.ordinal() + 1, shape, extra);
    }

    public static int fluidLevel(int packed) {
        if (packed <= 0) {
            return -1;
        }
        int code = materialCode(packed) - 1;
        Material[] values = materials;
        if (code >= 0 && code < values.length) {
            String name = values[code].name();
            if (name.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) || name.equals(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) || name.equals(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8)) || name.equals(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
                return Math.max(0, Math.min(15, extra(packed)));
            }
        }
        return -1;
    }

    private static int parseLevel(String state) {
        if (state == null) {
            return 0;
        }
        int idx = state.indexOf(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8));
        if (idx < 0) {
            return 0;
        }
        int start = idx + 6;
        int end = start;
        while (end < state.length() && state.charAt(end) >= '0' && state.charAt(end) <= '9') {
            end++;
        }
        if (end == start) {
            return 0;
        }
        try {
            return Math.max(0, Math.min(15, Integer.parseInt(state.substring(start, end))));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static int parseFacing(String state) {
        if (state == null) {
            return 5;
        }
        if (state.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return 0;
        }
        if (state.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return 1;
        }
        if (state.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return 2;
        }
        if (state.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return 3;
        }
        if (state.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return 4;
        }
        if (state.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return 5;
        }
        return 5;
    }

    private static int parseHalf(String state) {
        if (state.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return 1;
        }
        if (state.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return 2;
        }
        if (state.contains(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return 3;
        }
        return 0;
    }

    private static int parseLayers(String state) {
        int idx = state.indexOf(new String(decode40(""), java.nio.charset.StandardCharsets.UTF_8));
        if (idx < 0) {
            return 1;
        }
        int start = idx + 7;
        int end = start;
        while (end < state.length() && Character.isDigit(state.charAt(end))) {
            end++;
        }
        if (end == start) {
            return 1;
        }
        try {
            return Math.max(1, Math.min(8, Integer.parseInt(state.substring(start, end))));
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }

    public static double[] collisionBox(int packed, int x, int y, int z) {
        int shape = shape(packed);
        int extra = extra(packed);
        double minX = x;
        double minY = y;
        double minZ = z;
        double maxX = x + 1.0d;
        double maxY = y + 1.0d;
        double maxZ = z + 1.0d;

        switch (shape) {
            case BOTTOM_SLAB:
                maxY = y + 0.5d;
                break;
            case TOP_SLAB:
                minY = y + 0.5d;
                break;
            case CARPET:
                maxY = y + 0.0625d;
                break;
            case SNOW:
                maxY = y + Math.max(0.125d, extra * 0.125d);
                break;
            case STAIR:
                return collisionBoxes(packed, x, y, z)[0];
            case TRAPDOOR_CLOSED: {
                boolean top = (extra & 4) != 0;
                if (top) {
                    minY = y + 0.8125d;
                    maxY = y + 1.0d;
                } else {
                    minY = y;
                    maxY = y + 0.1875d;
                }
                break;
            }
            case TRAPDOOR_OPEN: {
                int facing = extra & 3;
                maxY = y + 1.0d;
                switch (facing) {
                    case 0:
                        minX = x + 0.8125d;
                        break;
                    case 1:
                        maxX = x + 0.1875d;
                        break;
                    case 2:
                        minZ = z + 0.8125d;
                        break;
                    default:
                        maxZ = z + 0.1875d;
                        break;
                }
                break;
            }
            case WEB:
            case BUBBLE: {
                maxY = y;
                break;
            }
            case FENCE:
                minX = x + 0.375d;
                maxX = x + 0.625d;
                minZ = z + 0.375d;
                maxZ = z + 0.625d;
                maxY = y + 1.5d;
                break;
            case GATE: {
                boolean open = (extra & 1) != 0;
                int facing = extra >> 1 & 3;
                if (open) {
                    maxY = y;
                } else {
                    maxY = y + 1.5d;
                    if (facing == 2 || facing == 3) {
                        minZ = z + 0.375d;
                        maxZ = z + 0.625d;
                    } else {
                        minX = x + 0.375d;
                        maxX = x + 0.625d;
                    }
                }
                break;
            }
            case WALL:
                minX = x + 0.25d;
                maxX = x + 0.75d;
                minZ = z + 0.25d;
                maxZ = z + 0.75d;
                maxY = y + 1.5d;
                break;
            case ANVIL:
                minX = x + 0.125d;
                maxX = x + 0.875d;
                minZ = z + 0.125d;
                maxZ = z + 0.875d;
                maxY = y + 1.0d;
                break;
            case CHEST:
            case ENDER_CHEST:
                minX = x + 0.0625d;
                maxX = x + 0.9375d;
                minZ = z + 0.0625d;
                maxZ = z + 0.9375d;
                maxY = y + 0.875d;
                break;
            case BED:
                maxY = y + 0.5625d;
                break;
            case ENCHANTING_TABLE:
                maxY = y + 0.75d;
                break;
            case CAKE:
                minX = x + 0.0625d;
                maxX = x + 0.9375d;
                minZ = z + 0.0625d;
                maxZ = z + 0.9375d;
                maxY = y + 0.4375d;
                break;
            case DAYLIGHT_DETECTOR:
                maxY = y + 0.375d;
                break;
            case LANTERN:
                minX = x + 0.3125d;
                maxX = x + 0.6875d;
                minZ = z + 0.3125d;
                maxZ = z + 0.6875d;
                if ((extra & 1) != 0) {
                    minY = y + 0.125d;
                    maxY = y + 0.6875d;
                } else {
                    minY = y;
                    maxY = y + 0.5625d;
                }
                break;
            case ROD:
                minX = x + 0.375d;
                maxX = x + 0.625d;
                minZ = z + 0.375d;
                maxZ = z + 0.625d;
                maxY = y + 1.0d;
                break;
            case PATH:
                maxY = y + 0.9375d;
                break;
            case BELL:
                minX = x + 0.125d;
                maxX = x + 0.875d;
                minZ = z + 0.125d;
                maxZ = z + 0.875d;
                maxY = y + 0.75d;
                break;
            case LECTERN:
                maxY = y + 0.875d;
                break;
            case CAMPFIRE:
                maxY = y + 0.4375d;
                break;
            case SHULKER:
                maxY = y + 1.0d;
                break;
            case CHORUS:
                minX = x + 0.1875d;
                maxX = x + 0.8125d;
                minZ = z + 0.1875d;
                maxZ = z + 0.8125d;
                maxY = y + 1.0d;
                break;
            case PISTON_HEAD: {
                int facing = extra & 7;
                switch (facing) {
                    case 0:
                        maxY = y + 0.25d;
                        break;
                    case 1:
                        minY = y + 0.75d;
                        break;
                    case 2:
                        maxZ = z + 0.25d;
                        break;
                    case 3:
                        minZ = z + 0.75d;
                        break;
                    case 4:
                        maxX = x + 0.25d;
                        break;
                    default:
                        minX = x + 0.75d;
                        break;
                }
                break;
            }
            case PISTON: {
                boolean extended = (extra & 8) != 0;
                int facing = extra & 7;
                if (extended) {
                    switch (facing) {
                        case 0:
                            maxY = y + 0.75d;
                            break;
                        case 1:
                            minY = y + 0.25d;
                            break;
                        case 2:
                            maxZ = z + 0.75d;
                            break;
                        case 3:
                            minZ = z + 0.25d;
                            break;
                        case 4:
                            maxX = x + 0.75d;
                            break;
                        default:
                            minX = x + 0.25d;
                            break;
                    }
                }
                break;
            }
            case SCAFFOLDING:
                minY = y + 0.0d;
                maxY = y + 0.125d;
                break;
            case POWDER_SNOW:
                maxY = y + 1.0d;
                break;
            case LADDER:
                maxY = y + 1.0d;
                switch (extra & 3) {
                    case 1:
                        maxX = x + 0.1875d;
                        break;
                    case 2:
                        minZ = z + 0.8125d;
                        break;
                    case 3:
                        maxZ = z + 0.1875d;
                        break;
                    default:
                        minX = x + 0.8125d;
                        break;
                }
                break;
            case PANE:
                minX = x + 0.4375d;
                maxX = x + 0.5625d;
                minZ = z + 0.4375d;
                maxZ = z + 0.5625d;
                break;
            case DOOR: {
                boolean open = (extra & 16) != 0;
                int facing = extra & 7;
                if (open) {
                    switch (facing) {
                        case 2:
                            maxX = x + 0.1875d;
                            break;
                        case 3:
                            minX = x + 0.8125d;
                            break;
                        case 4:
                            maxZ = z + 0.1875d;
                            break;
                        default:
                            minZ = z + 0.8125d;
                            break;
                    }
                } else {
                    switch (facing) {
                        case 2:
                            minZ = z + 0.8125d;
                            break;
                        case 3:
                            maxZ = z + 0.1875d;
                            break;
                        case 4:
                            minX = x + 0.8125d;
                            break;
                        default:
                            maxX = x + 0.1875d;
                            break;
                    }
                }
                break;
            }
            case PRESSURE_PLATE:
                maxY = y + 0.0625d;
                break;
            case LILY:
                maxY = y + 0.09375d;
                break;
            case END_PORTAL_FRAME:
                maxY = y + 0.8125d;
                break;
            case COCOA:
                minX = x + 0.375d;
                maxX = x + 0.625d;
                minZ = z + 0.375d;
                maxZ = z + 0.625d;
                maxY = y + 0.75d;
                break;
            case SEA_PICKLE:
                minX = x + 0.375d;
                maxX = x + 0.625d;
                minZ = z + 0.375d;
                maxZ = z + 0.625d;
                maxY = y + 0.375d;
                break;
            case SOUL_SAND:
                maxY = y + 0.875d;
                break;
            default:
                break;
        }
        return new double[]{minX, minY, minZ, maxX, maxY, maxZ};
    }

    public static double[][] collisionBoxes(int packed, int x, int y, int z) {
        int shape = shape(packed);
        if (shape == SCAFFOLDING) {
            java.util.List<double[]> boxes = new java.util.ArrayList<double[]>(2);
            boxes.add(new double[]{x, y, z, x + 1.0d, y + 0.125d, z + 1.0d});
            boxes.add(new double[]{x + 0.0d, y + 0.125d, z + 0.0d, x + 0.125d, y + 1.0d, z + 0.125d});
            boxes.add(new double[]{x + 0.875d, y + 0.125d, z + 0.0d, x + 1.0d, y + 1.0d, z + 0.125d});
            boxes.add(new double[]{x + 0.0d, y + 0.125d, z + 0.875d, x + 0.125d, y + 1.0d, z + 1.0d});
            boxes.add(new double[]{x + 0.875d, y + 0.125d, z + 0.875d, x + 1.0d, y + 1.0d, z + 1.0d});
            return boxes.toArray(new double[0][]);
        }
        if (shape == FENCE || shape == WALL || shape == PANE) {
            int extra = extra(packed);
            boolean u = (extra & 1) != 0;
            boolean n = (extra & 2) != 0;
            boolean s = (extra & 4) != 0;
            boolean e = (extra & 8) != 0;
            boolean w = (extra & 16) != 0;
            boolean post = shape == WALL ? u || !n && !e && !s && !w : true;
            if (shape == PANE) {
                post = !n && !e && !s && !w;
            }
            java.util.List<double[]> boxes = new java.util.ArrayList<double[]>(5);
            if (shape == FENCE) {
                if (post) boxes.add(new double[]{x + 0.375d, y, z + 0.375d, x + 0.625d, y + 1.5d, z + 0.625d});
                if (n) boxes.add(new double[]{x + 0.375d, y, z, x + 0.625d, y + 1.5d, z + 0.375d});
                if (s) boxes.add(new double[]{x + 0.375d, y, z + 0.625d, x + 0.625d, y + 1.5d, z + 1.0d});
                if (w) boxes.add(new double[]{x, y, z + 0.375d, x + 0.375d, y + 1.5d, z + 0.625d});
                if (e) boxes.add(new double[]{x + 0.625d, y, z + 0.375d, x + 1.0d, y + 1.5d, z + 0.625d});
            } else if (shape == WALL) {
                if (post) boxes.add(new double[]{x + 0.25d, y, z + 0.25d, x + 0.75d, y + 1.5d, z + 0.75d});
                if (n) boxes.add(new double[]{x + 0.25d, y, z, x + 0.75d, y + 1.5d, z + 0.25d});
                if (s) boxes.add(new double[]{x + 0.25d, y, z + 0.75d, x + 0.75d, y + 1.5d, z + 1.0d});
                if (w) boxes.add(new double[]{x, y, z + 0.25d, x + 0.25d, y + 1.5d, z + 0.75d});
                if (e) boxes.add(new double[]{x + 0.75d, y, z + 0.25d, x + 1.0d, y + 1.5d, z + 0.75d});
            } else {
                if (post) boxes.add(new double[]{x + 0.4375d, y, z + 0.4375d, x + 0.5625d, y + 1.0d, z + 0.5625d});
                if (n) boxes.add(new double[]{x + 0.4375d, y, z, x + 0.5625d, y + 1.0d, z + 0.4375d});
                if (s) boxes.add(new double[]{x + 0.4375d, y, z + 0.5625d, x + 0.5625d, y + 1.0d, z + 1.0d});
                if (w) boxes.add(new double[]{x, y, z + 0.4375d, x + 0.4375d, y + 1.0d, z + 0.5625d});
                if (e) boxes.add(new double[]{x + 0.5625d, y, z + 0.4375d, x + 1.0d, y + 1.0d, z + 0.5625d});
            }
            if (boxes.isEmpty()) {
                boxes.add(collisionBox(packed, x, y, z));
            }
            return boxes.toArray(new double[0][]);
        }
        if (shape == CHORUS) {
            int extra = extra(packed);
            java.util.List<double[]> boxes = new java.util.ArrayList<double[]>(7);
            boxes.add(new double[]{x + 0.1875d, y + 0.1875d, z + 0.1875d, x + 0.8125d, y + 0.8125d, z + 0.8125d});
            if ((extra & 1) != 0) boxes.add(new double[]{x + 0.1875d, y + 0.1875d, z, x + 0.8125d, y + 0.8125d, z + 0.1875d});
            if ((extra & 2) != 0) boxes.add(new double[]{x + 0.8125d, y + 0.1875d, z + 0.1875d, x + 1.0d, y + 0.8125d, z + 0.8125d});
            if ((extra & 4) != 0) boxes.add(new double[]{x + 0.1875d, y + 0.1875d, z + 0.8125d, x + 0.8125d, y + 0.8125d, z + 1.0d});
            if ((extra & 8) != 0) boxes.add(new double[]{x, y + 0.1875d, z + 0.1875d, x + 0.1875d, y + 0.8125d, z + 0.8125d});
            if ((extra & 16) != 0) boxes.add(new double[]{x + 0.1875d, y + 0.8125d, z + 0.1875d, x + 0.8125d, y + 1.0d, z + 0.8125d});
            if ((extra & 32) != 0) boxes.add(new double[]{x + 0.1875d, y, z + 0.1875d, x + 0.8125d, y + 0.1875d, z + 0.8125d});
            return boxes.toArray(new double[0][]);
        }
        if (shape == DOOR) {
            int extra = extra(packed);
            boolean open = (extra & 16) != 0;
            int facing = extra & 7;
            if (open) {
                switch (facing) {
                    case 2: return new double[][]{{x, y, z, x + 0.1875d, y + 1.0d, z + 1.0d}};
                    case 3: return new double[][]{{x + 0.8125d, y, z, x + 1.0d, y + 1.0d, z + 1.0d}};
                    case 4: return new double[][]{{x, y, z, x + 1.0d, y + 1.0d, z + 0.1875d}};
                    default: return new double[][]{{x, y, z + 0.8125d, x + 1.0d, y + 1.0d, z + 1.0d}};
                }
            }
            switch (facing) {
                case 2: return new double[][]{{x, y, z + 0.8125d, x + 1.0d, y + 1.0d, z + 1.0d}};
                case 3: return new double[][]{{x, y, z, x + 1.0d, y + 1.0d, z + 0.1875d}};
                case 4: return new double[][]{{x + 0.8125d, y, z, x + 1.0d, y + 1.0d, z + 1.0d}};
                default: return new double[][]{{x, y, z, x + 0.1875d, y + 1.0d, z + 1.0d}};
            }
        }
        if (shape != STAIR) {
            return new double[][]{collisionBox(packed, x, y, z)};
        }
        int extra = extra(packed);
        boolean top = (extra & 4) != 0;
        int facing = extra & 3;
        double[] base = top
                ? new double[]{x, y + 0.5d, z, x + 1.0d, y + 1.0d, z + 1.0d}
                : new double[]{x, y, z, x + 1.0d, y + 0.5d, z + 1.0d};
        double[] step;
        switch (facing) {
            case 1:
                step = top
                        ? new double[]{x, y, z, x + 0.5d, y + 0.5d, z + 1.0d}
                        : new double[]{x, y + 0.5d, z, x + 0.5d, y + 1.0d, z + 1.0d};
                break;
            case 2:
                step = top
                        ? new double[]{x, y, z + 0.5d, x + 1.0d, y + 0.5d, z + 1.0d}
                        : new double[]{x, y + 0.5d, z + 0.5d, x + 1.0d, y + 1.0d, z + 1.0d};
                break;
            case 3:
                step = top
                        ? new double[]{x, y, z, x + 1.0d, y + 0.5d, z + 0.5d}
                        : new double[]{x, y + 0.5d, z, x + 1.0d, y + 1.0d, z + 0.5d};
                break;
            default:
                step = top
                        ? new double[]{x + 0.5d, y, z, x + 1.0d, y + 0.5d, z + 1.0d}
                        : new double[]{x + 0.5d, y + 0.5d, z, x + 1.0d, y + 1.0d, z + 1.0d};
                break;
        }
        return new double[][]{base, step};
    }

    public static boolean hasCollision(int packed) {
        int shape = shape(packed);
        return shape != WEB && shape != BUBBLE && shape != POWDER_SNOW;
    }

    private static byte[] decode40(String b64) {
        byte[] data = java.util.Base64.getDecoder().decode(b64);
        byte[] key = new byte[]{0x2F,0x1A,-0x52,0x52,-0x53,0x35,-0x29,0x70,-0x4F,-0x66,-0x53,-0x4B,-0x01,0x2D,0x13,0x2D};
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return data;
    }
}
