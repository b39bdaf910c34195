/*
 * Immutable value holding seven non-negative cache counters: hits, misses, load successes, load
 * failures, total load time, evictions and eviction weight. Instances come only from of or the
 * shared empty instance, and both go through the one constructor check that rejects negatives.
 * equals and hashCode cover all seven fields, so two snapshots with equal counts are
 * interchangeable. toString lists each field by name.
 */
package anticheat;

import com.google.errorprone.annotations.Immutable;

import java.util.Objects;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.Nullable;

@Immutable
public final class CacheStats {
  /**
   * Built through of, so it passes the same validation as any other instance. empty() returns this
   * same object every time.
   */
  private static final CacheStats EMPTY = of(0, 0, 0, 0, 0, 0, 0);

  private final long hitCount;
  private final long missCount;
  private final long loadSuccessCount;
  private final long loadFailureCount;
  private final long totalLoadTime;
  private final long evictionCount;
  private final long evictionWeight;

  private CacheStats(
          @NonNegative long hitCount,
          @NonNegative long missCount,
          @NonNegative long loadSuccessCount,
          @NonNegative long loadFailureCount,
          @NonNegative long totalLoadTime,
          @NonNegative long evictionCount,
          @NonNegative long evictionWeight) {
    // The @NonNegative annotations are only checked at compile time, so this runtime test is what
    // enforces the rule; any negative argument throws IllegalArgumentException with no message.
    if (!(hitCount >= 0
            && missCount >= 0
            && loadSuccessCount >= 0
            && loadFailureCount >= 0
            && totalLoadTime >= 0
            && evictionCount >= 0
            && evictionWeight >= 0)) {
      throw new IllegalArgumentException();
    }

    this.hitCount = hitCount;
    this.missCount = missCount;
    this.loadSuccessCount = loadSuccessCount;
    this.loadFailureCount = loadFailureCount;
    this.totalLoadTime = totalLoadTime;
    this.evictionCount = evictionCount;
    this.evictionWeight = evictionWeight;
  }

  /** Returns a {@code CacheStats} representing the specified statistics. */
  public static CacheStats of(
          @NonNegative long hitCount,
          @NonNegative long missCount,
          @NonNegative long loadSuccessCount,
          @NonNegative long loadFailureCount,
          @NonNegative long totalLoadTime,
          @NonNegative long evictionCount,
          @NonNegative long evictionWeight) {
    return new CacheStats(
            hitCount,
            missCount,
            loadSuccessCount,
            loadFailureCount,
            totalLoadTime,
            evictionCount,
            evictionWeight);
  }

  /** Returns an empty {@code CacheStats} with all values initialized to zero. */
  public static CacheStats empty() {
    return EMPTY;
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields that equals compares, which keeps hashCode consistent with
    // equals.
    return Objects.hash(hitCount, missCount, loadSuccessCount, loadFailureCount,
            totalLoadTime, evictionCount, evictionWeight);
  }

  @Override
  public boolean equals(@Nullable Object o) {
    // The identity test is a shortcut; instanceof also rejects null and every other type.
    if (o == this) {
      return true;
    } else if (!(o instanceof CacheStats)) {
      return false;
    }

    CacheStats other = (CacheStats) o;
    return (hitCount == other.hitCount)
            && (missCount == other.missCount)
            && (loadSuccessCount == other.loadSuccessCount)
            && (loadFailureCount == other.loadFailureCount)
            && (totalLoadTime == other.totalLoadTime)
            && (evictionCount == other.evictionCount)
            && (evictionWeight == other.evictionWeight);
  }

  /** Returns a brief description of this snapshot. */
  @Override
  public String toString() {
    // The class is final, so output always starts with "CacheStats{". For example, the empty
    // instance prints "CacheStats{hitCount=0, missCount=0, ...}".
    return getClass().getSimpleName() + '{'
            + "hitCount=" + hitCount + ", "
            + "missCount=" + missCount + ", "
            + "loadSuccessCount=" + loadSuccessCount + ", "
            + "loadFailureCount=" + loadFailureCount + ", "
            + "totalLoadTime=" + totalLoadTime + ", "
            + "evictionCount=" + evictionCount + ", "
            + "evictionWeight=" + evictionWeight
            + '}';
  }
}
