/*
 * Interface with no methods, implemented by StatsCounter.
 */
package anticheat;

public interface StatsSource {
}
