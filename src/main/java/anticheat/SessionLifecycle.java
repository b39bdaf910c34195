/*
 * Stops a session and clears per-player state; shutdown only calls stop.
 */
package anticheat;

import java.util.UUID;

public interface SessionLifecycle {

    void stop();

    void cleanupPlayer(UUID uuid);

    default void shutdown() {
        stop();
    }
}
