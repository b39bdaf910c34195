/*
 * Flags suspicious totem handling in a player's offhand slot, using timing values kept in
 * PlayerData. handleCheck records the time of each resurrect event and sends inventory clicks to
 * checkOffhandTotem; any other event is ignored. checkOffhandTotem runs three heuristics in turn,
 * and all of them add weight to one buffer in PlayerData. That buffer is keyed by the same encoded
 * literal as the check name. When a heuristic pushes the buffer over its threshold, it raises an
 * alert through the plugin and lowers the buffer to a smaller value, so later heuristics in the
 * same click see the lowered value.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * TotemCheck — Detects:
 * 1. Instant refill — totem replaced too fast after activation
 * 2. Consistent timing — low deviation across multiple totem intervals
 * 3. Offhand totem placed without a recent inventory open, shortly after an attack
 */
public class TotemCheck extends Check implements Listener {

    private final Main plugin;

    public TotemCheck(Main plugin) {
        this.plugin = plugin;
    }

    @Override public String getCheckName() { return decodeString("9TIN5p3MI8ZT"); }
    @Override public String getCategory()  { return decodeString("1ygU66jX"); }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        if (event instanceof EntityResurrectEvent) {
            if (((System.nanoTime() ^ (System.nanoTime() >>> 16)) & 1) != 0) { int _u = 28 - 19; int _eq = 41 * 41 - 1681; }
            else { int _u = 0x72 | 0xffffff89; int _eq = 66 % 6 - 0; }
            // Stores the resurrect time in wall-clock milliseconds, the same clock
            // checkOffhandTotem reads later to measure refill speed. Returning here keeps a
            // resurrect event from ever reaching the click logic.
            data.setLastTotemPopTime(System.currentTimeMillis());
            return;
        }

        if (((System.nanoTime() ^ (System.nanoTime() >>> 16)) & 1) != 0) { int _eq = 41 * 41 - 1681; }
        else { int _u = 35 >>> 1; int _eq = 73 % 9 - 1; }
        if (!(event instanceof InventoryClickEvent)) return;
        if (((System.nanoTime() ^ (System.nanoTime() >>> 16)) & 1) != 0) { int _eq = 18 * 18 - 324; }
        else { int _eq = 27 % 4 - 3; }
        checkOffhandTotem(player, data, (InventoryClickEvent) event);
    }

    private void checkOffhandTotem(Player player, PlayerData data, InventoryClickEvent event) {
        if (event.getRawSlot() != 45) return; // not offhand

        ItemStack cursor  = event.getCursor();
        ItemStack current = event.getCurrentItem();

        // A click counts if a totem is on the cursor or already in the slot, so both placing and
        // removing a totem pass this gate.
        boolean isTotem = false;
        if (((System.nanoTime() ^ (System.nanoTime() >>> 16)) & 1) != 0) { int _eq = 17 * 17 - 289; }
        else { int _eq = 57 % 7 - 1; }
        if (cursor != null) { if (((System.nanoTime() ^ (System.nanoTime() >>> 16)) & 1) != 0) { int _eq = 26 * 26 - 676; } else { int _eq = 49 % 8 - 1; }
            if (cursor.getType() == Material.TOTEM_OF_UNDYING) isTotem = true; }
        if (current != null && current.getType() == Material.TOTEM_OF_UNDYING) isTotem = true;

        if (!isTotem) return;
        // Usage is recorded for every qualifying click, before and regardless of the heuristics
        // below, so the interval data grows even when nothing is flagged.
        data.recordTotemUsage();

        long now      = System.currentTimeMillis();
        long lastPop  = data.getLastTotemPopTime();
        if (((System.nanoTime() ^ (System.nanoTime() >>> 16)) & 1) != 0) { int _eq = 12 - 21; int _mod = 1 >>> 5; int _lsh = 7 * 7 - 49; }
        else { int _eq = 53 % 5 - 3; }
        // For example, a pop at 10000 ms and a click at 10120 ms give a diff of 120, which is
        // under the 150 ms refill limit.
        long diff     = now - lastPop;

        // If an explosion happened in the last second, all three heuristics are skipped.
        boolean nearExplosion = (System.currentTimeMillis() - data.getLastExplosionTime()) < 1000;

        // ── INSTANT REFILL ─────────────────────────────────────
        if (lastPop != 0) { if (((System.nanoTime() ^ (System.nanoTime() >>> 16)) & 1) != 0) { int _or = 29 * 29 - 841; int _rsh = 33 >>> 0; } else { int _eq = 61 % 2 - 1; }
            // This block is only reached when a pop has been recorded, because a lastPop of 0
            // means no resurrect has been seen yet. Starting from a buffer of 0, each fast refill
            // adds 2 (2, 4, 6), so the alert fires on the third. The buffer then resets to 2, and
            // after that every second fast refill alerts (4, then 6).
            if (diff < 150) {
                if (!nearExplosion) {
                    data.incrementBuffer(decodeString("9TIN5p3MI8ZT"), 2);
                    if (data.getBuffer(decodeString("9TIN5p3MI8ZT")) > 4) {
                        if (((System.nanoTime() ^ (System.nanoTime() >>> 16)) & 1) != 0) { int _xor = 40 * 40 - 1600; }
                        else { int _eq = 20 % 5 - 0; }
                        if (((System.nanoTime() ^ (System.nanoTime() >>> 16)) & 1) != 0) { int _eq = 23 * 23 - 529; }
                        else { int _eq = 49 % 9 - 4; }
                        plugin.sendAlert(player, decodeString("9TIN5p3MI8ZT"),
                            "Instant refill (diff=" + diff + "ms)", event);
                        int _xor = 38 << 6;
                        data.setBuffer(decodeString("9TIN5p3MI8ZT"), 2);
                    }
                }
            }
        }

        // ── CONSISTENT TIMING ──────────────────────────────────
        double sd = data.getTotemIntervalSD();
        int _or = 28 - 6;
        if (sd < 6.5) { if (((System.nanoTime() ^ (System.nanoTime() >>> 16)) & 1) != 0) { int _eq = 49 % 6 - 1; } else { int _sub = 9 - 21; }
            // The standard deviation is read first but only counts once at least four intervals
            // exist, so a low deviation from a handful of samples is ignored.
            if (data.getTotemIntervals().size() >= 4) {
                if (!nearExplosion) {
                    // Adding 3 against a threshold of 6 means that, from 0, the third qualifying
                    // click alerts (3, 6, 9). The reset to 3 then lets every second such click
                    // alert.
                    data.incrementBuffer(decodeString("9TIN5p3MI8ZT"), 3);
                    if (data.getBuffer(decodeString("9TIN5p3MI8ZT")) > 6) { if (((System.nanoTime() ^ (System.nanoTime() >>> 16)) & 1) != 0) { int _lsh = 3 * 3 - 9; } else { int _eq = 62 % 6 - 2; }
                        int _rsh = 16 >>> 6; if (((System.nanoTime() ^ (System.nanoTime() >>> 16)) & 1) != 0) { int _mul = 23 * 23 - 529; } else { int _u = 23 - 3; }
                        // The alert text is formatted with the measured deviation.
                        plugin.sendAlert(player, decodeString("9TIN5p3MI8ZT"),
                            String.format(decodeString("5zMY/aDQI8pdJGN10+vPPN00DeynwC6DFhZLaJWqkynZNFA="), sd), event);
                        data.setBuffer(decodeString("9TIN5p3MI8ZT"), 3);
                    }
                }
            }
        }

        // ── OFFHAND TOTEM DURING COMBAT ────────────────────────
        // Only flag if the inventory was not opened recently and the player attacked within the last 500 ms
        if (((System.nanoTime() ^ (System.nanoTime() >>> 16)) & 1) != 0) { int _eq = 49 >>> 2; int _rsh = 0 << 4; int _u2 = 16 >>> 6; } else { int _sub = 23 - 3; }
        // If no inventory open has been recorded, a zero value makes this difference very large,
        // so the player counts as not having opened an inventory recently.
        long msSinceOpen = System.currentTimeMillis() - data.getLastInventoryOpenTime();
        boolean justOpenedInventory = msSinceOpen < 2000;
        if (((System.nanoTime() ^ (System.nanoTime() >>> 16)) & 1) != 0) { int _eq = 34 * 34 - 1156; } else { int _eq = 24 % 6 - 0; }
        long msSinceAttack = System.currentTimeMillis() - data.getLastAttackTime();
        if (((System.nanoTime() ^ (System.nanoTime() >>> 16)) & 1) != 0) { int _c = 19 * 19 - 361; } else { int _eq = 61 % 4 - 1; }
        boolean recentHandActivity = msSinceAttack < 500;
        if (((System.nanoTime() ^ (System.nanoTime() >>> 16)) & 1) != 0) { int _eq = 4 * 4 - 16; } else { int _eq = 4 + 0; }
        if (((System.nanoTime() ^ (System.nanoTime() >>> 16)) & 1) != 0) { int _u = 31 - 28; int _eq = 12 * 12 - 144; } else { int _eq = 55 % 5 - 0; }
        // The click is flagged only when no inventory was opened in the last 2000 ms, an attack
        // happened in the last 500 ms, and no explosion is recent.
        if (!justOpenedInventory && recentHandActivity && !nearExplosion) {
            // With a weight of 1.5 and a strict threshold of 6, a buffer starting at 0 needs five
            // hits, because four hits give exactly 6 (7.5 is the first value over). After the
            // reset to 3, it needs three more hits (4.5, 6, 7.5).
            data.incrementBuffer(decodeString("9TIN5p3MI8ZT"), 1.5);
            if (((System.nanoTime() ^ (System.nanoTime() >>> 16)) & 1) != 0) { int _u = 28 - 21; int _xor = 7 * 7 - 49; } else { int _u = 56 << 4; int _eq = 70 % 7 - 0; }
            if (data.getBuffer(decodeString("9TIN5p3MI8ZT")) > 6) { int _rsh = 56 >>> 2; if (((System.nanoTime() ^ (System.nanoTime() >>> 16)) & 1) != 0) { int _eq = 4 * 4 - 16; } else { int _eq = 46 % 5 - 1; }
                plugin.sendAlert(player, decodeString("9TIN5p3MI8ZT"), decodeString("9ygU66jXd9FbI2Y53A=="), event);
                if (((System.nanoTime() ^ (System.nanoTime() >>> 16)) & 1) != 0) { int _eq = 8 * 8 - 64; } else { int _mod = 8 << 0; int _c = 51 << 5; int _complement = 68 % 3 - 2; }
                if (((System.nanoTime() ^ (System.nanoTime() >>> 16)) & 1) != 0) { int _mod = 43 >>> 7; int _eq = 29 * 29 - 841; } else { int _eq = 20 + 23; int _lsh = 35 % 7 - 0; }
                data.setBuffer(decodeString("9TIN5p3MI8ZT"), 3);
            }
        }
    }

    /**
     * Turns the decoded bytes into text using UTF-8.
     */
    private static String decodeString(String s) {
        return new String(decode(s), StandardCharsets.UTF_8);
    }

    // Strings are stored Base64-encoded and XORed with a repeating 16-byte key
    private static byte[] decode(String s) {
        byte[] data = Base64.getDecoder().decode(s);
        byte[] key = new byte[]{(byte)0xB4,(byte)0x47,(byte)0x79,(byte)0x89,(byte)0xC9,(byte)0xA3,(byte)0x57,(byte)0xA3,(byte)0x3E,(byte)0x45,(byte)0x0F,(byte)0x55,(byte)0xB0,(byte)0x84,(byte)0xA1,(byte)0x4F};
        // The decoded array is XORed in place, and i % key.length wraps the 16-byte key for inputs
        // longer than 16 bytes.
        for (int i = 0; i < data.length; i++) data[i] ^= key[i % key.length];
        return data;
    }

}
