/*
 * Keeps one Charge per player in a concurrent map. A glowstone right-click on a respawn anchor
 * records that anchor and the time. The player's next main-hand click on an anchor with anything
 * else either extends a streak (same anchor, under 100 ms later) or resets it. Two instant uses in
 * a row raise an alert and start the count again, and leaving the server drops the player's state.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Anchor aura: a respawn anchor is charged with glowstone and set off with another item within
 * the same couple of ticks, again and again; a player has to switch items in between.
 */
public final class AnchorListener implements Listener {

    private static final long CHARGE_TO_USE_MS = 100L;
    private static final int STREAK_LIMIT = 2;

    private final Main plugin;
    private final LongSupplier clock;
    private final Map<UUID, Charge> charges = new ConcurrentHashMap<>();

    public AnchorListener(Main plugin) {
        this(plugin, System::currentTimeMillis);
    }

    /**
     * Package-private so a test can supply its own millisecond clock; the public constructor uses
     * the wall clock.
     */
    AnchorListener(Main plugin, LongSupplier clock) {
        this.plugin = plugin;
        this.clock = clock;
    }

    @EventHandler
    public void onAnchorUse(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || block == null) return;
        if (block.getType() != Material.RESPAWN_ANCHOR) return;
        // Off-hand events are dropped, so only the main-hand event of a click can charge, use or
        // count toward the streak.
        if (event.getHand() == EquipmentSlot.OFF_HAND || !plugin.isCheckEnabled("combat", "anchoraura")) return;
        Player player = event.getPlayer();
        Charge charge = charges.computeIfAbsent(player.getUniqueId(), id -> new Charge());
        long now = clock.getAsLong();
        ItemStack item = event.getItem();
        if (item != null && item.getType() == Material.GLOWSTONE) {
            charge.anchor = block.getLocation();
            charge.chargedAt = now;
            return;
        }
        // Example: glowstone at t=1000 and a use of the same anchor at t=1060 gives 60 < 100, so
        // the use is instant; at t=1100 it is not, and a different anchor block never matches.
        boolean instant = block.getLocation().equals(charge.anchor) && now - charge.chargedAt < CHARGE_TO_USE_MS;
        // Cleared on every non-glowstone use, so one charge can count for at most one use.
        charge.anchor = null;
        if (!instant) {
            charge.streak = 0;
            return;
        }
        // With the limit of 2, the second instant use in a row alerts and the streak then restarts
        // from zero.
        if (++charge.streak >= STREAK_LIMIT) {
            plugin.sendAlert(player, "AnchorAura", String.format("anchor set off %dms after charging, %d times in a row",
                    now - charge.chargedAt, charge.streak), event);
            charge.streak = 0;
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        charges.remove(event.getPlayer().getUniqueId());
    }

    private static final class Charge {
        Location anchor;
        long chargedAt;
        int streak;
    }
}
