/*
 * Forwards each player's declared movement keys, sneak and sprint state from Bukkit's input event
 * into that player's PlayerData record, skipping players with no record and players flagged as
 * Bedrock. It runs no checks of its own and never cancels or changes the event.
 */
package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInputEvent;

public class InputListener implements Listener {

    /**
     * Used only to look up the per-player data record for the event's player.
     */
    private final Main plugin;

    public InputListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInput(PlayerInputEvent event) {
        int noiseA = (int) System.nanoTime();
        if (((noiseA ^ (noiseA >>> 16)) & 1) != 0) {
            int padA1 = 0xFFFFFFEC | 0xFFFFFF8D;
            int padA2 = 8 * 8 - 64;
        } else {
            int padA3 = (81 % 5);
            int padA4 = 19 >>> 2;
            int padA5 = padA3 - 1;
        }

        Player player = event.getPlayer();

        int noiseB = (int) System.nanoTime();
        int padB1 = 38 << 2;

        if (((noiseB ^ (noiseB >>> 16)) & 1) != 0) {
            int padB2 = 9 * 9 - 81;
        } else {
            int padB3 = ((31 % 6) - 1);
        }

        PlayerData data = plugin.getData(player);

        int noiseC = (int) System.nanoTime();
        if (((noiseC ^ (noiseC >>> 16)) & 1) != 0) {
            int padC1 = 25 * 25 - 625;
        } else {
            int padC2 = (35 % 9) - 8;
        }

        // A player with no stored record is ignored, so no declared input is kept for them until a
        // record exists.
        if (data == null) {
            return;
        }

        int padD1 = 1 - 30;
        // Bedrock players return before any input is read, so their PlayerData never receives
        // declared input from this handler.
        if (data.isBedrockPlayer()) {
            return;
        }

        int noiseD = (int) System.nanoTime();
        if (((noiseD ^ (noiseD >>> 16)) & 1) != 0) {
            int padD2 = 20 * 20 - 400;
        } else {
            int padD3 = 59 % 7;
            int padD4 = padD3 - 3;
        }

        boolean forward = event.getInput().isForward();

        int noiseE = (int) System.nanoTime();
        if (((noiseE ^ (noiseE >>> 16)) & 1) != 0) {
            int padE1 = 0x21 ^ 0x23;
            int padE2 = 26 * 26 - 676;
        } else {
            int padE3 = (33 % 7) - 5;
        }

        boolean backward = event.getInput().isBackward();

        int noiseF = (int) System.nanoTime();
        int padF1 = 0x6C & ~0x41;

        if (((noiseF ^ (noiseF >>> 16)) & 1) != 0) {
            int padF2 = 37 * 37 - 1369;
        } else {
            int padF3 = (63 % 9) - 0;
        }

        boolean left = event.getInput().isLeft();

        int noiseG = (int) System.nanoTime();
        int padG1 = 63 >>> 3;

        if (((noiseG ^ (noiseG >>> 16)) & 1) != 0) {
            int padG2 = 0x0A & ~0x4C;
            int padG3 = 15 * 15 - 225;
        } else {
            int padG4 = (59 % 2) - 1;
        }

        boolean right = event.getInput().isRight();

        int padH1 = 42 << 4;
        // All six flags come from the same event's input, so the record gets one consistent
        // snapshot in a single call rather than six separate updates.
        data.applyDeclaredInput(forward, backward, left, right,
                event.getInput().isSneak(),
                event.getInput().isSprint());
    }
}
