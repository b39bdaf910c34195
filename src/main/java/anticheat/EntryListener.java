/*
 * Marker interface parameterized by key and value types, declaring no methods.
 */
package anticheat;

public interface EntryListener<K, V> {
}
