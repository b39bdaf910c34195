package anticheat;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

/**
 * Whether a player really has an inventory open when a packet arrives. The open flag alone can be
 * stale (a client does not report opening its own inventory, and a close can be missed), so it
 * counts only with an external container open on the server or an inventory click just before.
 */
public final class InventoryOpenCheck {
    /** A click this recent shows the player's own inventory is open. */
    private static final long CLICK_EVIDENCE_MS = 250L;

    /**
     * Only static methods; no instances.
     */
    private InventoryOpenCheck() {}

    public static boolean isOpen(Player player, PlayerData data, long now) {
        if (player == null || data == null || !data.isInventoryOpen()) return false;
        long sinceClick = now - data.getLastInventoryClickTime();
        // Zero means no click is recorded. A click time later than now fails the sinceClick >= 0
        // test. A click at 1000 counts until now = 1250.
        if (data.getLastInventoryClickTime() > 0L && sinceClick >= 0L && sinceClick <= CLICK_EVIDENCE_MS) return true;
        try {
            InventoryType top = player.getOpenInventory().getTopInventory().getType();
            // CRAFTING, PLAYER and CREATIVE are the player's own inventory; the rest are containers.
            return top != InventoryType.CRAFTING && top != InventoryType.PLAYER && top != InventoryType.CREATIVE;
        } catch (Throwable ignored) {
            // Any failure reading the open view counts as closed.
            return false;
        }
    }
}
