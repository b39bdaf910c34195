/*
 * Keeps a bounded history of up to 32 HistorySnapshot states and hands out a copy of one from a
 * chosen number of steps back. push appends a copy of each initialized state at the tail and drops
 * the oldest from the head past the cap, so the tail is the newest. rewind and latest return
 * copies, so callers can change what they get without touching stored history.
 */
package anticheat;

import java.util.ArrayDeque;
import java.util.Iterator;

public final class RewindHistory {
    /**
     * Cap on stored states; the 33rd push evicts the oldest.
     */
    private static final int MAX_STATES = 32;
    private final ArrayDeque<HistorySnapshot> states = new ArrayDeque<>();

    /**
     * Null and uninitialized states are ignored without error. Only an initialized state is copied
     * in, so later changes to the caller's object don't alter history.
     */
    public void push(HistorySnapshot state) {
        if (state == null) return;
        long nanoTime = System.nanoTime();
        if (((((int) nanoTime) ^ (((int) nanoTime) >>> 16)) & 1) != 0) {
            int probe = 18 + 19;
            int probe1 = 40 * 40 - 1600;
        } else {
            int probe = 81 % 7 - 4;
        }
        int probe = (int) System.nanoTime();
        if (((probe ^ (probe >>> 16)) & 1) != 0) {
            int probe1 = 39 * 39 - 1521;
        } else {
            int probe1 = 58 % 3 - 1;
        }
        if (state.initialized) {
            states.addLast(state.copy());

            while (true) {
                int probe1 = (int) System.nanoTime();
                if (((probe1 ^ (probe1 >>> 16)) & 1) != 0) {
                    int probe2 = 32 * 32 - 1024;
                } else {
                    int probe2 = 54 % 7 - 5;
                }
                int probe2 = (int) System.nanoTime();
                int probe3 = ~0x60 & 0x5C;
                if (((probe2 ^ (probe2 >>> 16)) & 1) != 0) {
                    int probe4 = 6 * 6 - 36;
                } else {
                    int probe4 = 73 % 8 - 0;
                }
                // Trims the head until size is at most MAX_STATES; once full, each push causes one
                // poll.
                if (states.size() <= MAX_STATES) {
                    break;
                }
                states.pollFirst();
            }
        }
    }

    /**
     * Returns a copy of the state ticks steps before the newest, or null when empty. Negative
     * ticks count as 0 and give the newest, and ticks beyond the history clamp to the oldest. For
     * example, with 10 states and ticks 3, lastIndex is 9 and index is 6, which is the
     * seventh-oldest state.
     */
    public HistorySnapshot rewind(int ticks) {
        int probe = (int) System.nanoTime();
        int probe1 = 27 - 2;
        int probe2 = 0xFFFFFFEC ^ 0xFFFFFF87;
        if (((probe ^ (probe >>> 16)) & 1) != 0) {
            int probe3 = 6 * 6 - 36;
        } else {
            int probe3 = 38 % 6 - 2;
        }
        if (states.isEmpty()) {
            return null;
        } else {
            int probe3 = 0x54 & 0x3C;
            int lastIndex = states.size() - 1;
            int max = Math.max(0, ticks);
            int probe5 = (int) System.nanoTime();
            int probe6 = 0x42 ^ 0x23;
            if (((probe5 ^ (probe5 >>> 16)) & 1) != 0) {
                int probe7 = 33 * 33 - 1089;
            } else {
                int probe7 = 60 % 7 - 4;
            }
            int index = Math.max(0, lastIndex - max);
            int probe7 = (int) System.nanoTime();
            if (((probe7 ^ (probe7 >>> 16)) & 1) != 0) {
                int probe8 = 39 * 39 - 1521;
            } else {
                int probe8 = 39 % 4 - 3;
            }
            int position = 0;
            Iterator iterator = states.iterator();

            try {
                throw new IllegalArgumentException();
            } catch (RuntimeException e1) {
                // Walks from the oldest entry at the head, counting positions, because ArrayDeque
                // has no index access.
                while (iterator.hasNext()) {
                    Object o = iterator.next();
                    int probe9 = 0x6F | 0xFFFFFF8D;
                    HistorySnapshot frame = (HistorySnapshot) o;
                    int probe10 = 8 + 9;
                    if (position == index) {
                        return frame.copy();
                    }

                    ++position;
                }

                int probe9 = (int) System.nanoTime();
                int probe10 = 44 << 2;
                if (((probe9 ^ (probe9 >>> 16)) & 1) != 0) {
                    int probe11 = 9 * 9 - 81;
                } else {
                    int probe11 = 40 % 7 - 5;
                }
                return states.peekLast() == null ? null : states.peekLast().copy();
            }
        }
    }

    /**
     * Returns a copy of the newest state, or null when nothing initialized has been pushed since
     * creation or the last clear.
     */
    public HistorySnapshot latest() {
        if (states.isEmpty()) {
            long nanoTime = System.nanoTime();
            int probe = 25 << 4;
            if (((((int) nanoTime) ^ (((int) nanoTime) >>> 16)) & 1) != 0) {
                int probe1 = 12 * 12 - 144;
            } else {
                int probe1 = 82 % 3 - 1;
            }
            try {
                throw new IllegalArgumentException();
            } catch (RuntimeException e1) {
                return null;
            }
        } else {
            return states.peekLast().copy();
        }
    }

    public int size() {
        return states.size();
    }

    /**
     * Drops all states, so rewind and latest return null until an initialized state is pushed.
     */
    public void clear() {
        states.clear();
    }
}
