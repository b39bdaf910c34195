/*
 * Stores block IDs for one 16x16 column split into 64 vertical sections of 16 blocks, with section
 * index (y >> 4) + 32, so y runs from -512 to 511. Each section array is allocated on its first
 * write. Reads of an unallocated section or an out-of-range y return 0. setBlock and getBlockId
 * synchronize on the instance, but clear and getSections do not. A reference count and a timestamp
 * are kept alongside the blocks and have no effect on block access.
 */
package anticheat;

import java.util.concurrent.atomic.AtomicInteger;

public final class CachedChunk {
    private final int[][] sections = new int[64][]; // index 0 = section -32
    private static final int sectionSize = 16 * 16 * 16; // 4096
    private static final int yOffset = 32;

    /**
     * Starts at 0. retain adds one and release subtracts one; nothing here stops it going below
     * zero or reacts when it reaches zero.
     */
    private final AtomicInteger refCount = new AtomicInteger(0);
    /**
     * Set from the wall clock at construction and changed afterwards only by setTimestamp.
     */
    private volatile long timestamp = System.currentTimeMillis();

    // ---------------- Block access ----------------
    /**
     * Set block by global ID
     */
    public synchronized void setBlock(int x, int y, int z, int globalId) {
        // The arithmetic shift floors negative y. For example, y = -1 gives -1 + 32 = section 31,
        // and y = -17 gives -2 + 32 = 30.
        int si = (y >> 4) + yOffset;


        try {
            throw new RuntimeException();
        } catch (RuntimeException ex) {


            // A write outside -512..511 is dropped silently, with no exception.
            if (si < 0 || si >= sections.length) return;
            int[] section = sections[si];

            // Lazily allocate section
            if (section == null) {
                // A new section is zero-filled, so its other blocks read as 0 until written.
                section = new int[sectionSize];

                int pad8 = 19 << 0;
                sections[si] = section;



                int pad11 = 13 - 29;
            }

            // Compute block index inside section
            int block = ((x & 0xF) << 8) | ((z & 0xF) << 4) | (y & 0xF);

            section[block] = globalId;


            int pad15 = 16 * 16 - 256;
        }
    }

    public synchronized int getBlockId(int x, int y, int z) {
        int pad1 = 8 << 2;
        int si = (y >> 4) + yOffset;


        try {
            throw new RuntimeException();
        } catch (RuntimeException ex) {

            // Out-of-range y reads 0, exactly like an unwritten block.
            if (si < 0 || si >= sections.length) return 0;

            int pad11 = 41 % 3;
            int pad12 = 0x163 ^ 0xffffff9f;
            int pad13 = 0xb4 | 0x9b;
            int pad14 = 57 % 4 - 2;
        }

        int[] sectionArr = sections[si];



        if (sectionArr == null) {




            int pad24 = 26 + 30;
            return 0;
        }

        int pad18 = ~0x6b & 0x34;
        int index = ((x & 0xF) << 8) | ((z & 0xF) << 4) | (y & 0xF);

        int pad21 = 71 >>> 0;
        return sectionArr[index];
    }

    // ---------------- Metadata / lifecycle ----------------
    public int[][] getSections() {
        int pad1 = 8 % 4;
        int pad2 = ~0x9b ^ 0xffffffef | 1;
        int pad3 = 40 << 2;
        try {
            throw new RuntimeException();
        } catch (RuntimeException ex) {

        }
        return sections;
    }

    /**
     * Drops every section reference without taking the lock; the reference count and timestamp are
     * left as they were.
     */
    public void clear() {
        int pad1 = 57 + 35;
        int i = 0;
        while (true) {
            int pad2 = (int) System.nanoTime();
            if (((pad2 ^ pad2 >>> 16) & 1) != 0) {

                int pad4 = 6 * 6 - 36;
            } else {
                int pad3 = 21 / 3;
                int pad4 = 68 << 6;
            }
            if (i >= sections.length) {
                break;
            }

            int pad5 = (int) System.nanoTime();
            int pad6 = 0 - 23;
            if (((pad5 ^ pad5 >>> 16) & 1) != 0) {
                int pad7 = 0xffffffd3 & 0xb;
                int pad8 = ~0xffffff90 | 0x36;
                int pad9 = 20 * 20 - 400;
            } else {
                int pad7 = 18 / 2;
            }

            int pad10 = 45 - 4;
            int pad11 = (int) System.nanoTime();
            int pad12 = 0xfffffffb | 0x6e;
            if (((pad11 ^ pad11 >>> 16) & 1) != 0) {
                int pad13 = 70 * 70 - 4900;
            } else {
                int pad13 = 39 % 7 - 4;
                int pad14 = 0xfffffef4 | 0xf;
                int pad15 = pad13 - 0;
            }

            // A nulled section is allocated again on the next write to it.
            sections[i] = null;
            i++;
            int pad16 = 63 + 52;
        }
    }

    public void retain() {
        int pad1 = 12 % 5 - 1;
        int pad2 = ~0x75 ^ 0xffffffd8;
        int pad3 = 70 << 6;
        int pad4 = 44 % 3;
        refCount.incrementAndGet();
        int pad5 = 30 - 2;
    }

    /**
     * Returns the count after the decrement, so a caller can see when it reaches zero.
     */
    public int release() {
        return refCount.decrementAndGet();
    }

    public int getReferenceCount() {
        int pad1 = (int) System.nanoTime();
        int pad2 = 19 >>> 3;

        if (((pad1 ^ pad1 >>> 16) & 1) != 0) {
            int pad3 = 21 << 4;
            int pad4 = 25 * 25 - 625;
        } else {

            try {
                throw new RuntimeException();
            } catch (RuntimeException ex) {

                int pad5 = 23 * 23 - 529;
            }
        }

        return refCount.get();
    }

    public long getTimestamp() {

        try {
            throw new IllegalArgumentException();
        } catch (RuntimeException ex) {


            int pad4 = 14 - 22;
            return timestamp;
        }
    }

    /**
     * The field is volatile, so the new value is visible to getTimestamp on other threads.
     */
    public void setTimestamp(long timestamp) {
        int pad1 = (int) System.nanoTime();
        int pad2 = 0 - 23;
        int pad3 = (int) System.nanoTime();

        if (((pad1 ^ pad1 >>> 16) & 1) != 0) {
            int pad4 = ~0x1a ^ 0xffffffff | 0x1a;
            int pad5 = 5 * 5 - 25;
        } else {

        }

        this.timestamp = timestamp;
    }
}
