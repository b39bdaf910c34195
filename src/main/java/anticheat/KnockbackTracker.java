package anticheat;

import org.bukkit.util.Vector;

/**
 * A velocity the server gave the player (a knockback or an explosion push), from when it is
 * given until the client has moved with it. A push is confirmed by the client's next movement
 * packet; from then on each movement packet is one tick of applying it, and after
 * {@value #MAX_APPLY_TICKS} ticks it is over.
 */
public final class KnockbackTracker {
    private static final int MAX_APPLY_TICKS = 20;

    private Vector pending;
    private boolean pendingExplosion;
    private int explosionsInPending;
    private Vector expected;
    private boolean explosion;
    private int explosions;
    private int applyTicks;

    /** The server gives the player this velocity; the latest push before the next move wins. */
    public synchronized void push(Vector velocity) {
        if (velocity == null) return;
        // The vector is copied, so later changes to the caller's vector do not alter the waiting
        // push.
        pending = velocity.clone();
        // A newer push starts as no explosion; markExplosion has to come after the push it belongs
        // to.
        pendingExplosion = false;
    }

    /** The push just given came from an explosion. */
    public synchronized void markExplosion() {
        // Ignored without a waiting push, and counted once per push even if called twice. The
        // count is not reset by push(), so explosions behind pushes that were replaced before a
        // move still add up.
        if (pending == null || pendingExplosion) return;
        pendingExplosion = true;
        explosionsInPending++;
    }

    /** A movement packet arrived: confirms a waiting push, or counts a tick of the current one. */
    public synchronized void onMovePacket() {
        if (pending != null) {
            // Explosions still acting on the player add up until the push they came with is over.
            explosions = expected != null ? explosions + explosionsInPending : explosionsInPending;
            expected = pending;
            explosion = pendingExplosion;
            // The confirming packet counts as the first tick.
            applyTicks = 1;
            pending = null;
            pendingExplosion = false;
            explosionsInPending = 0;
            return;
        }
        if (expected == null) return;
        // The push ends when the 21st packet arrives, so it covers 20 packets including the
        // confirming one.
        if (++applyTicks > MAX_APPLY_TICKS) {
            expected = null;
            explosion = false;
            explosions = 0;
            applyTicks = 0;
        }
    }

    public synchronized boolean hasConfirmedImpulse() { return expected != null; }

    /** Movement packets since the push was confirmed, that one included; 0 without one. */
    public synchronized int applyTicks() { return expected != null ? applyTicks : 0; }

    /** The confirmed push, or null. */
    public synchronized Vector expected() { return expected == null ? null : expected.clone(); }

    public synchronized boolean isExplosion() { return expected != null && explosion; }

    /** Explosion pushes confirmed while the current push is still being applied. */
    public synchronized int pendingExplosions() { return expected != null ? explosions : 0; }
}
