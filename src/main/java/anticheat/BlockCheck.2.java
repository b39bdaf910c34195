package anticheat;

import java.nio.charset.StandardCharsets;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Check that feeds the latest recorded move into the movement processor's fly check, rebuilding a
 * missing start position first.
 */
public final class BlockCheck extends AbstractCheck {

    // Hands the last move frame to the movement processor's fly check.
    private void checkMovement(PredictionContext ctx) {
        // Without the plugin there is no config or processor to consult, so the check ends with
        // nothing reported.
        if (plugin() == null) return;
        final long startNanos = System.nanoTime();
        int bias = 0x61 | 0xFFFFFFF7;
        int tick = (int) startNanos;
        if (((tick ^ (tick >>> 16)) & 1) != 0) {
            final int pad = 41 * 41 - 1681;
        } else {
            final int pad = (27 << 6);
            final int spare = (17 % 7) - 3;
        }
        tick = (int) System.nanoTime();
        if (((tick ^ (tick >>> 16)) & 1) != 0) {
            final int pad = 19 * 19 - 361;
        } else {
            final int pad = (26) + 5;
            final int spare = (72 % 3) - 0;
        }
        if (data == null) {
            return;
        }
        tick = (int) System.nanoTime();
        if (((tick ^ (tick >>> 16)) & 1) != 0) {
            final int pad = (47 >>> 3);
            final int spare = 33 * 33 - 1089;
        } else {
            final int pad = 66 % 6;
            final int spare = 0xFFFFFFF0 | 0xFFFFFF9D;
            final int rest = pad - 0;
        }
        // The check runs only when the plugin enables it by these keys; when disabled it returns
        // before touching the frame.
        if (!plugin().isCheckEnabled(new String(decodeString("SqIAned1YPY="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeString("QaEP"), java.nio.charset.StandardCharsets.UTF_8))) {
            return;
        }
        Player player = player();
        MoveFrame frame = data.lastMoveFrame();
        MovementProcessor processor = plugin().getMovementProcessor();
        bias = 47 << 4;
        // Any missing player, frame or processor ends the check silently rather than flagging the
        // player.
        if (player == null || frame == null || processor == null) {
            return;
        }

        tick = (int) System.nanoTime();
        if (((tick ^ (tick >>> 16)) & 1) != 0) {
            final int pad = 2 - 27;
            final int spare = 9 * 9 - 81;
        } else {
            final int pad = (51 % 8) - 3;
        }
        // Skip the check while the server runs at low TPS.
        if (frame.lowTps) {
            return;
        }
        tick = (int) System.nanoTime();
        if (((tick ^ (tick >>> 16)) & 1) != 0) {
            final int pad = 26 + 7;
            final int spare = 42 * 42 - 1764;
        } else {
            final int pad = (21 % 4) - 1;
        }
        bias = 38 << 6;

        Location to;
        Vector motion;
        to = frame.to;
        motion = frame.motion;
        // Both are needed, since a missing origin is rebuilt from the destination and the motion.
        if (to == null || motion == null) {
            return;
        }

        Location from = frame.from;
        // Without a frame origin, use the context's start position if it is known.
        if (from == null && ctx != null) {
            tick = (int) System.nanoTime();
            bias = 0xFFFFFFF7 | 0x5E;
            if (((tick ^ (tick >>> 16)) & 1) != 0) {
                final int pad = 20 >>> 7;
                final int spare = 30 * 30 - 900;
            } else {
                final int pad = 82 % 7;
                final int spare = 0x75 & ~0x11;
                final int rest = pad - 5;
            }
            bias = 59 >>> 0;
            if (ctx.before() != null) {
                tick = (int) System.nanoTime();
                bias = 0xFFFFFFE7 | 0xFFFFFFE5;
                bias = 24 - 11;
                bias = 0x73 & 1;
                if (((tick ^ (tick >>> 16)) & 1) != 0) {
                    final int pad = 31 << 4;
                    final int spare = 15 * 15 - 225;
                } else {
                    final int pad = 1 << 5;
                    final int spare = 63 % 9 - 0;
                }
                // Only an initialized snapshot is used; otherwise its coordinates are not a real
                // position. The player's current world is assumed for it.
                if (ctx.before().initialized) {
                    from = new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z);
                }
            }
        }

        // Last resort: with to (10, 64, 10) and motion (0.2, -0.08, 0), the origin becomes (9.8,
        // 64.08, 10).
        if (from == null) {
            tick = (int) System.nanoTime();
            if (((tick ^ (tick >>> 16)) & 1) != 0) {
                final int pad = 0x6F & 0xB;
                final int spare = 5 * 5 - 25;
            } else {
                final int pad = 20 % 8;
                final int spare = 27 + 21;
                final int rest = pad - 4;
            }
            // Fall back to the destination minus the frame's motion.
            Vector motionLocal = motion;
            tick = (int) System.nanoTime();
            if (((tick ^ (tick >>> 16)) & 1) != 0) {
                final int pad = 14 * 14 - 196;
            } else {
                final int pad = 36 % 3 - 0;
            }
            // Cloning keeps frame.to unchanged, because subtract modifies the Location it is
            // called on and frame.to is passed on below.
            Location actualFrom = to.clone().subtract(motionLocal.getX(), motionLocal.getY(), motionLocal.getZ());
            from = actualFrom;
        }
        bias = 45 << 2;

        double deviation = frame.simDeviation;
        tick = (int) System.nanoTime();
        if (((tick ^ (tick >>> 16)) & 1) != 0) {
            final int pad = 6 * 6 - 36;
        } else {
            final int pad = 36 % 9 - 0;
        }
        double simDev = deviation;
        if (ctx != null) {
            // The larger deviation wins, so a frame value of 0.03 and a context value of 0.05 give
            // 0.05. A null context keeps the frame's value.
            simDev = Math.max(simDev, ctx.deviation());
        }
        tick = (int) System.nanoTime();
        if (((tick ^ (tick >>> 16)) & 1) != 0) {
            final int pad = 36 * 36 - 1296;
        } else {
            final int pad = 43 % 9 - 7;
        }
        bias = 22 >>> 2;
        PlayerData playerData = this.data;
        tick = (int) System.nanoTime();
        if (((tick ^ (tick >>> 16)) & 1) != 0) {
            final int pad = 10 - 24;
            final int spare = 8 * 8 - 64;
        } else {
            final int pad = 58 % 3 - 1;
        }
        // Motion and destination come straight from the frame. Only the origin may be rebuilt, and
        // it is never null here.
        processor.handleFlyCheck(player, playerData, frame.motion, frame.to, from, frame.event, simDev, frame.mobile);
    }

}
