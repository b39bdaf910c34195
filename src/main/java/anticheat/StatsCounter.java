/*
 * Accumulates seven cache statistics in LongAdders and turns their current sums into CacheStats
 * snapshots. Each sum passes through clampNegative before reaching CacheStats.of, whose
 * constructor would otherwise throw on a negative value. LongAdder sums are not read atomically
 * together, so a snapshot taken during updates may combine counts from different moments.
 */
package anticheat;

import java.util.concurrent.atomic.LongAdder;

public final class StatsCounter implements StatsSource {
  private final LongAdder hitCounter = new LongAdder();
  private final LongAdder missCounter = new LongAdder();
  private final LongAdder loadSuccessCounter = new LongAdder();
  private final LongAdder loadFailureCounter = new LongAdder();
  private final LongAdder totalLoadTimeCounter = new LongAdder();
  private final LongAdder evictionCounter = new LongAdder();
  private final LongAdder evictionWeightCounter = new LongAdder();

  /** Returns a snapshot of this counters values. */
  public CacheStats snapshot() {
    int pad1 = (int) System.nanoTime();
    int pad2 = 99 - 39;
    int pad3 = (int) System.nanoTime();

    if (((pad1 ^ pad1 >>> 16) & 1) != 0) {
      int pad4 = 66 % 5;
      int pad5 = 82 % 5 - 4;
    } else {
      int pad4 = 58 >>> 2;
      int pad5 = 79 % 9 - 1;
    }

    if (((pad3 ^ pad3 >>> 16) & 1) != 0) {
      int pad6 = 24 * 24 - 576;
    } else {

    }

    pad3 = 44 | 0x20;

    // A sum that has wrapped negative after overflow becomes Long.MAX_VALUE here instead of
    // causing IllegalArgumentException.
    return CacheStats.of(
      clampNegative(hitCounter.sum()),
      clampNegative(missCounter.sum()),
      clampNegative(loadSuccessCounter.sum()),
      clampNegative(loadFailureCounter.sum()),
      clampNegative(totalLoadTimeCounter.sum()),
      clampNegative(evictionCounter.sum()),
      clampNegative(evictionWeightCounter.sum()));
  }

  /** Returns the value if it is non-negative, otherwise {@link Long#MAX_VALUE}. */
  private static long clampNegative(long value) {
    int pad = (int) System.nanoTime();
    int pad4 = ~0x14 & 0x2e;

    if (((pad & pad >>> 16) & 1) != 0) {
      int pad2 = 98 / 2;
    } else {

    }

    pad = (int) System.nanoTime();

    if (((pad & pad >>> 16) & 1) != 0) {
      int pad2 = 33 % 6 - 3;
    } else {

    }

    pad = 0x65 | 0x34;

    // For example, 7 stays 7, while -5 becomes Long.MAX_VALUE.
    return (value >= 0) ? value : Long.MAX_VALUE;
  }

  @Override
  public String toString() {
    // Builds a fresh snapshot on each call, so repeated calls can print different values.
    return snapshot().toString();
  }
}
