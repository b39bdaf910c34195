/*
 * Generic policy type over keys and values that declares no methods.
 */
package anticheat;

public interface ExpiryPolicy<K, V> {
}
