/*
 * Feeds a player's movement into the plugin's ground-spoof handler after prediction. It prefers
 * the from/to pair stored in the last move frame. When that frame or either location is missing,
 * it rebuilds the pair from the tick's reported position and the client's per-axis deltas. The
 * handler is fetched from the plugin on every call, and the check does nothing when the plugin
 * returns none.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** Hands the move's from/to locations to the plugin's ground-spoof handler after prediction.
 * Without a complete move frame, the locations are rebuilt from the tick input and client deltas. */
public final class GroundSpoofCheck extends Check2 {

    public GroundSpoofCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return new String(decode16("WAq1bgMad3gkoPk="), StandardCharsets.UTF_8);
    }

    @Override
    public String category() {
        return new String(decode16("UhesfgAbanw="), StandardCharsets.UTF_8);
    }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    @Override
    public void onPostPrediction(PredictionContext ctx) {
        if (data == null || plugin() == null || plugin().getGroundSpoofCheck() == null) return;
        Player p = player();
        // A player without a world is skipped, since the rebuild path needs that world for its new
        // locations.
        if (p == null || p.getWorld() == null) return;
        MoveFrame f = data.lastMoveFrame();
        Location from = null;
        Location to = null;

        // The frame is used only when both locations are present. A frame holding just one falls
        // through to the rebuild.
        if (f != null && f.from != null && f.to != null) {
            from = f.from;
            to = f.to;
        } else {
            World world = p.getWorld();
            // The prediction context's input takes priority. PlayerData's last tick input is the
            // fallback, and is always used when ctx is null.
            MoveInput input = ctx != null && ctx.input() != null ? ctx.input() : data.lastTickInput();
            // The player's current server location is used only when neither source has an input.
            to = p.getLocation();
            if (input != null) {
                to = new Location(world, input.x(), input.y(), input.z(), input.yaw(), input.pitch());
            }
            // Without ctx, from stays an exact copy of to, so the handler sees zero displacement.
            from = to.clone();
            if (ctx != null) {
                // Subtracting the client deltas recovers the start point: a to.y of 64.0 with
                // clientDy 0.42 gives a from.y of 63.58. Yaw and pitch are copied unchanged from
                // to.
                from = new Location(world, to.getX() - ctx.clientDx(), to.getY() - ctx.clientDy(),
                        to.getZ() - ctx.clientDz(), to.getYaw(), to.getPitch());
            }
        }

        plugin().getGroundSpoofCheck().handle(p, data, from, to);
    }

    /**
     * Decodes the obfuscated string literal for this check.
     */
    private static byte[] decode16(String b64) {
        byte[] blob = Base64.getDecoder().decode(b64);
        int n = blob.length;
        byte[] out = new byte[16];
        out[0] = 63;
        out[1] = 120;
        out[2] = -38;
        out[3] = 27;
        out[4] = 109;
        out[5] = 126;
        out[6] = 4;
        out[7] = 8;
        out[8] = 75;
        out[9] = -49;
        out[10] = -97;
        out[11] = 23;
        out[12] = -118;
        out[13] = 28;
        out[14] = -96;
        out[15] = 89;
        for (int i = 0; i < n; i++) {
            blob[i] = (byte) (blob[i] ^ out[i % out.length]);
        }
        return blob;
    }
}
