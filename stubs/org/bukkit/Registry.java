// Stand-in for the Bukkit API (org.bukkit.Registry): only the members this project calls.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

/** Game objects looked up by key. */
public interface Registry<T> {
    Registry<Sound> SOUNDS = new SimpleRegistry<>(Sound.values(), Sound::getKey);

    T get(NamespacedKey key);

    /** A registry over a fixed set of values. */
    final class SimpleRegistry<T> implements Registry<T> {
        private final Map<NamespacedKey, T> byKey = new HashMap<>();

        SimpleRegistry(T[] values, java.util.function.Function<T, NamespacedKey> keyOf) {
            for (T value : values) byKey.put(keyOf.apply(value), value);
        }

        @Override
        public T get(NamespacedKey key) { return byKey.get(key); }
    }
}
