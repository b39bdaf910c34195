package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/**
 * Damage between entities. The attacker: a hit made with an inventory open is impossible
 * (InventoryCombat) and is cancelled when impossible actions are blocked. The victim: the
 * knockback of a hit that lands exempts him from velocity-based movement checks for a moment.
 */
public final class DamageListener implements Listener {
    private static final int KNOCKBACK_EXEMPTION = 20;

    private final Main plugin;

    public DamageListener(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGH priority cancels before MONITOR listeners run. onKnockback ignores cancelled events, so
     * a blocked hit gives the victim no exemption.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player attacker)) return;
        if (!plugin.isAnticheatEnabled() || !plugin.isCheckEnabled("combat", "inventorycombat")) return;
        PlayerData data = plugin.getData(attacker);
        if (data == null || !InventoryOpenCheck.isOpen(attacker, data, System.currentTimeMillis())) return;
        CombatCheck.flag(plugin, attacker, "InventoryCombat", "attacked with an inventory open", event);
        plugin.cancelImpossibleCombat(event);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onKnockback(EntityDamageByEntityEvent event) {
        // The damager can be any entity, not only a player.
        if (!(event.getEntity() instanceof Player victim)) return;
        PlayerData data = plugin.getData(victim);
        // Every landed hit resets the exemption to 20, not adding to what remains.
        if (data != null) data.setVelocityExemption(KNOCKBACK_EXEMPTION);
    }
}
