/*
 * Counts, per player, how many calls to note in a row reported a non-default order. Once
 * enforcement is on and that count reaches the configured threshold, each further such call widens
 * that player's horizontal and vertical uncertainty and raises a capped buffer. note finds the
 * player through a thread-local that the caller must set on the same thread first. configure loads
 * the threshold and the on/off switch from the plugin config, and clear drops a player's counter.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class StreakEnforcer {

    /**
     * Read only by note; when no value is set on the calling thread, note returns at once and
     * nothing is counted.
     */
    public static final ThreadLocal<UUID> CURRENT_PLAYER = new ThreadLocal<>();

    /**
     * Atomic counters in a concurrent map let calls on different threads update the same player's
     * streak without losing increments.
     */
    private static final Map<UUID, AtomicInteger> playerStreaks = new ConcurrentHashMap<>();

    /**
     * Volatile so values written by configure are seen by threads running note.
     */
    private static volatile int streakThreshold = 8;
    private static volatile boolean enforcing = false;

    private StreakEnforcer() {}

    public static void configure(Main plugin) {
        if (plugin == null) return;
        FileConfiguration cfg = plugin.getConfig();
        // The result is clamped to 3..40, with 8 as the default; for example, a configured 2
        // becomes 3 and 100 becomes 40.
        streakThreshold = Math.max(3, Math.min(40, cfg.getInt(new String(decode25("q6ZPPBHaZTZ3ERo4XnTliLXgWT0c3GQ1ch8aOFVm74z2vUI9Hdh9NXgXGz1D"), StandardCharsets.UTF_8), 8)));
        enforcing = plugin.getConfig().getBoolean(new String(decode25("q6ZPPBHaZTZ3ERo4XnTliLXgWT0c3GQ1ch8aOFVm74z2q1gpF8t1fQ=="), StandardCharsets.UTF_8), false);
    }

    // Resets the streak when the default order was used; otherwise counts it and, once the limit is hit, widens uncertainty and raises the buffer.
    public static void note(boolean usedDefaultOrder) {
        UUID id = CURRENT_PLAYER.get();
        if (id == null) return;

        if (usedDefaultOrder) {
            // A plain get, so a default-order call never creates a counter for a player who has no
            // streak.
            AtomicInteger counter = playerStreaks.get(id);
            if (counter != null) counter.set(0);
            return;
        }

        AtomicInteger counter = playerStreaks.computeIfAbsent(id, k -> new AtomicInteger());
        int streak = counter.incrementAndGet();

        // The streak is not reset here, so with a threshold of 8, calls 8, 9, 10 and on each apply
        // the penalty until a default-order call resets it.
        if (!enforcing || streak < streakThreshold) return;

        Main plugin = Main.getInstance();
        if (plugin == null) return;

        PlayerData data = null;
        // Lookup errors are swallowed so note never throws into its caller; the streak stays
        // counted even when no penalty is applied.
        try {
            Player player = plugin.getServer().getPlayer(id);
            if (player != null) {
                data = plugin.getData(player);
            }
        } catch (Throwable ignored) {}

        if (data != null) {
            data.uncertainty().addHorizontal(0.03, new String(decode25("uKFaIxHKf3d6UxkmU2L+"), StandardCharsets.UTF_8));
            data.uncertainty().addVertical(0.02, new String(decode25("uKFaIxHKf3d6UxkmU2L+"), StandardCharsets.UTF_8));
            // Adds 1 per penalized call, capped at 10; for example, 9.5 becomes 10.0.
            data.setBuffer(new String(decode25("mKFaIxHKf3d6MQQwUnXKhreiVC4b0g=="), StandardCharsets.UTF_8), Math.min(10.0, data.getBuffer(new String(decode25("mKFaIxHKf3d6MQQwUnXKhreiVC4b0g=="), StandardCharsets.UTF_8)) + 1.0));
        }
    }

    public static void clear(UUID id) {
        // Removing the entry resets the streak fully, so the next non-default call counts from 1.
        if (id != null) playerStreaks.remove(id);
    }

    public static int streakLimit() { return streakThreshold; }

    public static boolean enforceEnabled() { return enforcing; }

    // Base64-decodes the text and XORs it with a fixed 16-byte key.
    private static byte[] decode25(String str) {
        byte[] data = java.util.Base64.getDecoder().decode(str);
        int len = data.length;
        byte[] key = new byte[16];
        key[0] = (byte) 0xdb;
        key[1] = (byte) 0xce;
        key[2] = (byte) 0x36;
        key[3] = (byte) 0x4f;
        key[4] = (byte) 0x78;
        key[5] = (byte) 0xb9;
        key[6] = (byte) 0x16;
        key[7] = (byte) 0x18;
        key[8] = (byte) 0x14;
        key[9] = (byte) 0x7e;
        key[10] = (byte) 0x76;
        key[11] = (byte) 0x54;
        key[12] = (byte) 0x37;
        key[13] = (byte) 0x07;
        key[14] = (byte) 0x8c;
        key[15] = (byte) 0xe7;
        for (int i = 0; i < len; i++) {
            // The key repeats every 16 bytes, so byte 16 is XORed with key[0] again.
            data[i] = (byte)(data[i] ^ key[i % 16]);
        }
        return data;
    }
}
