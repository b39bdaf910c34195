/*
 * A ConcurrentMap that also exposes an optional expiry policy and extended compute and
 * computeIfAbsent overloads that take statistics flags. The standard Map compute methods are
 * defaults that forward to these overloads with every flag set to true, so an implementation
 * supplies only the extended versions.
 */
package anticheat;

import java.util.concurrent.ConcurrentMap;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.Nullable;

interface ExpiringMap<K, V> extends ConcurrentMap<K, V> {
  /**
   * May return null, and compute passes that result on unchanged.
   */
  @Nullable
  ExpiryPolicy<K, V> expiry();

  @Override
  default @Nullable V compute(
      K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
    int pad1 = (int) System.nanoTime();
    int pad2 = 0x7b ^ 0x5b;
    int pad3 = 29 * 29 - 841;

    if (((pad1 ^ pad1 >>> 16) & 1) != 0) {

    } else {

    }

    // Forwards the map's own expiry() result, with both miss and load recording enabled.
    return compute(key, remappingFunction, expiry(), /* recordMiss= */ true, /* recordLoad= */ true);
  }

  @Nullable
  V compute(K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction,
            @Nullable ExpiryPolicy<? super K, ? super V> expiry,
            boolean recordMiss, boolean recordLoad);

  @Override
  default @Nullable V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
    int pad1 = (int) System.nanoTime();
    int pad2 = 58 % 9;
    int pad3 = 41 * 41 - 1681;

    if (((pad1 ^ pad1 >>> 16) & 1) != 0) {

    } else {

    }

    pad1 = (int) System.nanoTime();
    pad2 = 0xffffffeb | 0xb;
    pad3 = 34 << 0;

    if (((pad1 ^ pad1 >>> 16) & 1) != 0) {

    } else {

    }

    // Forwards with both statistics and load recording enabled.
    return computeIfAbsent(key, mappingFunction, /* recordStats= */ true, /* recordLoad= */ true);
  }

  @Nullable V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction,
                              boolean recordStats, boolean recordLoad);

}
