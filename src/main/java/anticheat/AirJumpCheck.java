package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Hands the player's last movement frame to the movement processor's
 * air-jump handling. Geyser-exempt players and frames recorded under
 * low TPS are skipped.
 */
public final class AirJumpCheck extends Check2 {
    public AirJumpCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return new String(decode("q27OE/oOhg=="), StandardCharsets.UTF_8);
    }

    @Override
    public String category() {
        return new String(decode("p2jKHOIGmLc="), StandardCharsets.UTF_8);
    }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    @Override
    public void onPostPrediction(PredictionContext ctx) {
        if (data != null && data.isGeyserExempt()) {
            return;
        }
        Player player = player();
        MoveFrame frame = data == null ? null : data.lastMoveFrame();
        MovementProcessor processor = plugin() == null ? null : plugin().getMovementProcessor();
        if (player == null || frame == null || processor == null) {
            return;
        }
        if (frame.lowTps) {
            return;
        }
        Vector motion = frame.motion;
        processor.handleAirJumpCheck(player, data, motion, frame.event);
    }

    private static byte[] decode(String s) {
        byte[] bytes = Base64.getDecoder().decode(s);
        int length = bytes.length;
        // XOR key (placeholder)
        byte[] key = new byte[16];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key[i % 16]);
        }
        return bytes;
    }
}
