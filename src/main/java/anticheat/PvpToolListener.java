package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * PvP tools that throw players around: using a wind charge, trident or firework rocket, or being
 * hit by a wind charge, a fishing hook or a mace, exempts the moved player from movement checks
 * for {@value #EXEMPTION_MS} ms (a riptide lasts as long as it runs).
 */
public final class PvpToolListener implements Listener {
    private static final long EXEMPTION_MS = 2000L;
    private static final Set<String> USED_TOOLS = Set.of("WIND_CHARGE", "TRIDENT", "FIREWORK_ROCKET");
    private static final Set<String> HIT_TOOLS = Set.of("WIND_CHARGE", "BREEZE_WIND_CHARGE", "FISHING_HOOK", "FISHING_BOBBER");
    private static final Map<UUID, Long> exemptUntil = new ConcurrentHashMap<>();

    public PvpToolListener(Main plugin) {
        // nothing to keep: the exemptions are static so movement checks can ask without an instance
    }

    /**
     * A riptide counts while it runs, whatever the stored time. An expired entry is ignored, not
     * removed, until the player quits.
     */
    public static boolean hasRecentMovementExemption(Player player) {
        Long until = exemptUntil.get(player.getUniqueId());
        return player.isRiptiding() || until != null && until > System.currentTimeMillis();
    }

    /**
     * MONITOR runs last. Without ignoreCancelled, a use another plugin cancelled still exempts.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onUse(PlayerInteractEvent event) {
        // Only right clicks use these items.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        ItemStack item = event.getItem();
        // Matched by material name, so a name this server does not have simply never matches.
        if (item != null && USED_TOOLS.contains(item.getType().name())) exempt(event.getPlayer());
    }

    /**
     * A cancelled hit moves no one, so it exempts no one.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;
        Entity damager = event.getDamager();
        ItemStack weapon = damager instanceof Player attacker ? attacker.getInventory().getItemInMainHand() : null;
        // The damager's entity type is matched for thrown tools. A mace counts only in an
        // attacking player's main hand.
        if (HIT_TOOLS.contains(damager.getType().name()) || weapon != null && "MACE".equals(weapon.getType().name())) {
            exempt(victim);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        exemptUntil.remove(event.getPlayer().getUniqueId());
    }

    private static void exempt(Player player) {
        // A new use restarts the 2000 ms from now; it does not add to what is left.
        exemptUntil.put(player.getUniqueId(), System.currentTimeMillis() + EXEMPTION_MS);
    }
}
