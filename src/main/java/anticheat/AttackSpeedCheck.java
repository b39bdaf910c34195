package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * KillAura by attack speed: more than {@value #MAX_HITS_PER_SECOND} direct melee hits landed in
 * one second. Each target can only take a hit twice a second, so only an aura spreading its hits
 * over many entities that fast gets there. Flags at most once a second.
 */
public final class AttackSpeedCheck implements Listener {
    private static final int MAX_HITS_PER_SECOND = 20;

    private final Main plugin;
    private final Map<UUID, Deque<Long>> hits = new ConcurrentHashMap<>();

    public AttackSpeedCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        // Only direct melee hits count; projectiles and other damage causes are ignored.
        if (!(event.getDamager() instanceof Player player) || event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
            return;
        }
        if (!plugin.isAnticheatEnabled() || !plugin.isCheckEnabled("combat", "killaura")) return;
        long now = System.currentTimeMillis();
        Deque<Long> recent = hits.computeIfAbsent(player.getUniqueId(), id -> new ArrayDeque<>());
        int count;
        // ArrayDeque is not thread-safe, so every use of the deque holds its lock.
        synchronized (recent) {
            recent.addLast(now);
            while (recent.peekFirst() <= now - 1000L) recent.removeFirst();
            count = recent.size();
            if (count <= MAX_HITS_PER_SECOND) return;
            // Clearing after a flag means the next flag needs 21 hits all inside a new second;
            // this keeps flags to at most one a second.
            recent.clear();
        }
        CombatCheck.flag(plugin, player, "KillAura (Speed)", count + " hits in one second", event);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        hits.remove(event.getPlayer().getUniqueId());
    }
}
