/*
 * Bundles the data for one move: start and end locations, a motion vector, horizontal distance,
 * ground and mobility flags, a simulation deviation, a low-TPS flag and the Bukkit PlayerMoveEvent
 * it came from. All fields are public finals set once, so a frame cannot be reassigned after it is
 * built.
 */
package anticheat;

import org.bukkit.Location;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.Vector;

public final class MoveFrame {
    public final Location from;
    public final Location to;
    public final Vector motion;
    public final double horizontal;
    public final boolean serverGround;
    public final boolean mobile;
    public final double simDeviation;
    public final boolean lowTps;
    public final PlayerMoveEvent event;

    /**
     * Stores the given references without cloning, so later changes to the passed Location, Vector
     * or event objects show through this frame.
     */
    public MoveFrame(Location from, Location to, Vector motion, double horizontal, boolean serverGround, boolean mobile, double simDeviation, boolean lowTps, PlayerMoveEvent event) {
        this.from = from;
        this.to = to;
        this.motion = motion;
        this.horizontal = horizontal;
        this.serverGround = serverGround;
        this.mobile = mobile;
        this.simDeviation = simDeviation;
        this.lowTps = lowTps;
        this.event = event;
    }
}
