/*
 * Layers a map of block IDs over another BlockAccess, so positions written through setBlockId read
 * back the written ID and all other positions fall through to the wrapped source. Every read packs
 * the coordinates into one long key and checks the overlay first. On a miss, it asks the delegate
 * if one was given, or else reports AIR, 0 or unknown. Writes only ever touch the overlay, never
 * the delegate. The overlay is a plain HashMap with no locking, so this class does not coordinate
 * concurrent writes and reads on one instance.
 */
package anticheat;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;

public final class BlockSnapshotMutator implements BlockAccess {

    /**
     * May be null; every read method checks for null before falling back to it.
     */
    private final BlockAccess delegate;
    /**
     * Keys come from packKey and values are block IDs exactly as passed to setBlockId.
     */
    private final Map<Long, Integer> overlay = new HashMap<>();

    public BlockSnapshotMutator(BlockAccess delegate) {
        this.delegate = delegate;
    }

    /**
     * Puts the low 26 bits of x in bits 38-63, the low 26 bits of z in bits 12-37 and the low 12
     * bits of y in bits 0-11. For example, (1, 2, 3) becomes (1 << 38) | (3 << 12) | 2. Negative
     * values wrap into the masked range, so y = -1 stores as 4095 and collides with y = 4095, and
     * coordinates that share their low bits share a key.
     */
    private static long packKey(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38)
                | ((long) (z & 0x3FFFFFF) << 12)
                | ((long) (y & 0xFFF));
    }

    /**
     * Records the ID only in the overlay, so later reads of this position on this instance return
     * it ahead of whatever the delegate holds.
     */
    public void setBlockId(int x, int y, int z, int blockId) {
        int pad5 = (int) System.nanoTime();
        int pad6 = 58 << 7;
        int pad7 = (int) System.nanoTime();

        if (((pad5 ^ pad5 >>> 16) & 1) != 0) {
            int pad9 = 37 * 37 - 1369;
        } else {

        }

        int pad11 = (int) System.nanoTime();
        int pad12 = 69 % 6;

        if (((pad11 ^ pad11 >>> 16) & 1) != 0) {
            int pad13 = 9 * 9 - 81;
        } else {

        }

        Long key = packKey(x, y, z);
        int pad16 = 54 % 6 - 0;
        // A second write to the same key replaces the first.
        overlay.put(key, blockId);

        int pad18 = (int) System.nanoTime();
        int pad19 = 28 << 5;
        if (((pad18 ^ pad18 >>> 16) & 1) != 0) {
            int pad20 = 16 * 16 - 256;
        } else {
            int pad20 = 19 % 2 - 1;
        }
    }

    @Override
    public Material getMaterial(int x, int y, int z) {
        Integer id = overlay.get(packKey(x, y, z));
        if (id != null) {
            // The stored ID is turned back into a Material through MaterialCodec, and a null
            // result is reported as AIR.
            Material mat = MaterialCodec.decodeCachedMaterial(id);

            int pad7 = (int) System.nanoTime();
            int pad8 = ~0x5e ^ 0xffffffc7;
            int pad9 = 0xffffff96 & 0x5c;

            if (((pad7 ^ pad7 >>> 16) & 1) != 0) {

                int pad11 = 38 * 38 - 1444;
            } else {

            }

            var pad12 = 51 - 54;
            int pad13 = (int) System.nanoTime();
            pad12 = ~0x74 & 0xffffffb8;

            if (((pad13 ^ pad13 >>> 16) & 1) != 0) {

                int pad15 = 29 * 29 - 841;
            } else {

            }

            return mat != null ? mat : Material.AIR;
        }
        int pad3 = 61 + 2;
        int pad4 = 55 * 55 - 3025;
        int pad5 = 0 - 30;

        if (delegate != null) {

            int pad7 = 50 % 8 - 5;
            int pad8 = 50 % 9;
            int pad9 = 44 << 6;
            int pad10 = 4 % 3;

            int pad11 = 8 - 23;

            // On an overlay miss, the delegate is asked through getBlockType rather than
            // getMaterial.
            return delegate.getBlockType(x, y, z);
        } else {
            return Material.AIR;
        }
    }

    @Override
    public int getBlockId(int x, int y, int z) {
        int pad4 = (int) System.nanoTime();
        int pad5 = 41 - 28;
        if (((pad4 ^ pad4 >>> 16) & 1) != 0) {
            int pad6 = 4 * 4 - 16;
        } else {

        }

        int pad10 = (int) System.nanoTime();
        int pad11 = 64 % 8 - 2;
        if (((pad10 ^ pad10 >>> 16) & 1) != 0) {
            int pad12 = 43 * 43 - 1849;
        } else {

        }

        int pad15 = 17 << 1;
        long nanos = System.nanoTime();
        int pad13 = 28 - 26;
        int pad14 = (int) nanos;
        pad13 = 11 >>> 1;
        if (((pad14 ^ pad14 >>> 16) & 1) != 0) {
            int pad17 = 95 / 1;
        } else {

        }

        Long key = packKey(x, y, z);
        pad13 = 47 >>> 3;
        pad10 = (int) System.nanoTime();
        if (((pad10 ^ pad10 >>> 16) & 1) != 0) {
            int pad18 = 28 * 28 - 784;
        } else {

        }



        Integer id = overlay.get(key);
        pad13 = 27 - 23;
        pad10 = (int) System.nanoTime();
        if (((pad10 ^ pad10 >>> 16) & 1) != 0) {
            try {
                throw new IllegalArgumentException();
            } catch (RuntimeException ex) {

            }
        } else {

        }

        if (id != null) {

            return id;
        } else {
            int pad20 = (int) System.nanoTime();
            pad13 = 86 % 9;
            int pad25 = 34 << 0;
            if (((pad20 ^ pad20 >>> 16) & 1) != 0) {
                int pad21 = 51 >>> 2;
            } else {

            }

            int pad23 = (int) System.nanoTime();
            if (((pad23 ^ pad23 >>> 16) & 1) != 0) {
                int pad24 = ~0x29 & 0x27;
            } else {

            }

            if (this.delegate != null) {

                int pad27 = (int) System.nanoTime();
                pad13 = 0xffffffef | 0x5d;
                pad25 = 54 * 54 - 2916;
                if (((pad27 ^ pad27 >>> 16) & 1) != 0) {
                    int pad28 = 0xffffffe4 | 0x3a;
                    int pad29 = 47 * 47 - 2209;
                } else {

                }

                return this.delegate.getBlockId(x, y, z);
            } else {
                int pad27 = (int) System.nanoTime();
                if (((pad27 ^ pad27 >>> 16) & 1) != 0) {
                    try {
                        throw new IllegalStateException();
                    } catch (RuntimeException ex) {

                    }
                } else {

                }

                int pad33 = 70 % 2;
                pad33 = 0x55 | 0x22;
                // With no delegate, every position never written here reads as ID 0.
                return 0;
            }
        }
    }

    @Override
    public boolean isKnown(int x, int y, int z) {
        int pad2 = ~0x50 ^ 0xffffff91;
        int pad3 = 99 - 37;
        int pad4 = 19 >>> 2;
        if (this.overlay.containsKey(packKey(x, y, z))) {
            int pad5 = (int) System.nanoTime();
            if (((pad5 ^ pad5 >>> 16) & 1) != 0) {
                int pad6 = 17 * 17 - 289;
            } else {

            }

            return true;
        } else {

            return this.delegate != null && this.delegate.isKnown(x, y, z);
        }
    }

    @Override
    public boolean hasKnownData() {
        int pad1 = (int) System.nanoTime();
        int pad2 = 0 - 24;
        int pad3 = 51 % 3 - 2;
        int pad4 = 62 + 37;
        if (((pad1 ^ pad1 >>> 16) & 1) != 0) {
            int pad5 = 23 * 23 - 529;
        } else {

        }

        if (this.overlay.isEmpty()) {

            if (this.delegate != null) {
                pad4 = 11 - 23;
                try {
                    throw new RuntimeException();
                } catch (RuntimeException ex) {
                    return this.delegate.hasKnownData();
                }
            } else {

                return false;
            }
        } else {

            return true;
        }
    }
}
