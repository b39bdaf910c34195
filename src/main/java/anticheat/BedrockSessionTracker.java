package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.Vector;

/**
 * What each Bedrock player does during a session, for the Bedrock checks: recent moves, arm
 * swings, attacks (with the angle between the view and the target and the distance to it) and,
 * while fighting, how far the view points off the last target. Only players flagged as Bedrock
 * are recorded.
 */
public final class BedrockSessionTracker implements Listener {

    private final Main plugin;
    private final Map<UUID, CombatSession> sessions = new ConcurrentHashMap<>();

    public BedrockSessionTracker(Main plugin) {
        this.plugin = plugin;
    }

    /** The player's session through the plug-in's tracker; null without one. */
    static CombatSession of(Main plugin, Player player) {
        // Null when there is no plug-in or no tracker.
        BedrockSessionTracker tracker = plugin == null ? null : plugin.getBedrockSessionTracker();
        return tracker == null ? null : tracker.get(player);
    }

    /** The session of a Bedrock player, started on first use; null for any other player. */
    public CombatSession get(Player player) {
        if (player == null) return null;
        PlayerData data = plugin.getData(player);
        // The Bedrock flag is checked on every call. A session already stored stays until cleanup.
        if (data == null || !data.isBedrockPlayer()) return null;
        // computeIfAbsent keeps one session per player even with concurrent callers.
        return sessions.computeIfAbsent(player.getUniqueId(), id -> new CombatSession());
    }

    public void cleanup(UUID id) {
        if (id != null) sessions.remove(id);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // Moves across worlds are not recorded.
        if (to == null || !WorldComparison.sameWorld(from, to)) return;
        Player player = event.getPlayer();
        CombatSession session = get(player);
        if (session == null) return;
        // The eye is placed at the destination, to match the view direction taken from to.
        Location eye = to.clone().add(0.0, player.getEyeHeight(), 0.0);
        session.recordMove(from, to, player.isOnGround(), eye, to.getDirection(), System.currentTimeMillis());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSwing(PlayerAnimationEvent event) {
        CombatSession session = get(event.getPlayer());
        if (session != null) session.recordSwing(System.currentTimeMillis());
    }

    /** Every melee attack counts, also one another plug-in cancels: the player still swung at it. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player attacker)
                || event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return;
        CombatSession session = get(attacker);
        if (session == null) return;
        Entity target = event.getEntity();
        Location eye = attacker.getEyeLocation();
        // Hits across worlds are skipped, since no angle can be measured between them.
        if (target == null || eye == null || !WorldComparison.sameWorld(eye, target.getLocation())) return;
        // The stored distance is to the target's centre, not to its hitbox.
        session.recordHit(target, offsetAngle(eye, eye.getDirection(), target),
                eye.distance(centreOf(target)), System.currentTimeMillis());
    }

    /** Degrees between the view direction at eye and the line from eye to the target's centre. */
    static double offsetAngle(Location eye, Vector look, Entity target) {
        Location centre = centreOf(target);
        Vector toTarget = new Vector(centre.getX() - eye.getX(), centre.getY() - eye.getY(), centre.getZ() - eye.getZ());
        double lengths = toTarget.length() * look.length();
        // A zero-length look or an eye at the centre gives 0 rather than a division by zero.
        if (lengths < 1.0E-9) return 0.0;
        // Rounding can push the cosine just past ±1, where acos returns NaN.
        double cos = Math.max(-1.0, Math.min(1.0, look.dot(toTarget) / lengths));
        return Math.toDegrees(Math.acos(cos));
    }

    private static Location centreOf(Entity target) {
        // Halfway up the entity from its feet.
        return target.getLocation().clone().add(0.0, target.getHeight() * 0.5, 0.0);
    }

    /** One Bedrock player's recent actions; every read returns a copy. */
    public static final class CombatSession {
        /**
         * Sample caps: adding past one drops the oldest entry.
         */
        private static final int MOVE_SAMPLES = 40;
        private static final int AIM_SAMPLES = 40;
        private static final int HIT_SAMPLES = 20;
        private static final int SWING_SAMPLES = 40;
        private static final int JITTER_SAMPLES = 20;
        /** A target is followed for aim samples this long after the last hit on it. */
        private static final long TARGET_MS = 3000L;

        record Move(long time, double dx, double dy, double dz, boolean onGround) {
            double horizontal() {
                return Math.hypot(dx, dz);
            }
        }

        record Hit(long time, UUID target, double angle, double distance) {}

        /** Offset of the view from the target and how far the view turned, in degrees. */
        record Aim(long time, double offset, double turn) {}

        private final Deque<Move> moves = new ArrayDeque<>();
        private final Deque<Hit> hits = new ArrayDeque<>();
        private final Deque<Aim> aims = new ArrayDeque<>();
        private final Deque<Long> swings = new ArrayDeque<>();
        /**
         * A concurrent map, because advance runs without the session lock.
         */
        private final Map<String, Long> cursors = new ConcurrentHashMap<>();
        private Entity target;
        private long targetTime;
        /**
         * Volatile, because getLastRealMoveTime reads it without the lock.
         */
        private volatile long lastRealMoveTime;

        synchronized void recordMove(Location from, Location to, boolean onGround, Location eye, Vector look, long now) {
            double dx = to.getX() - from.getX();
            double dy = to.getY() - from.getY();
            double dz = to.getZ() - from.getZ();
            // A turn on the spot is not a move, but it can still produce an aim sample below.
            if (dx != 0.0 || dy != 0.0 || dz != 0.0) {
                add(moves, new Move(now, dx, dy, dz, onGround), MOVE_SAMPLES);
                lastRealMoveTime = now;
            }
            // Aim is followed only within three seconds of the last hit, on a live target in the
            // same world.
            if (target != null && now - targetTime <= TARGET_MS && !target.isDead()
                    && WorldComparison.sameWorld(eye, target.getLocation())) {
                // Yaw is wrapped, so a turn from 359 to 1 counts as 2 degrees, not 358. Pitch is
                // not wrapped.
                double turn = Math.abs(wrap(to.getYaw() - from.getYaw())) + Math.abs(to.getPitch() - from.getPitch());
                add(aims, new Aim(now, offsetAngle(eye, look, target), turn), AIM_SAMPLES);
            }
        }

        synchronized void recordSwing(long now) {
            add(swings, now, SWING_SAMPLES);
        }

        synchronized void recordHit(Entity entity, double angle, double distance, long now) {
            add(hits, new Hit(now, entity.getUniqueId(), angle, distance), HIT_SAMPLES);
            // The entity is kept, not its position, so later aim samples follow it as it moves.
            target = entity;
            targetTime = now;
        }

        synchronized List<Move> moves() { return new ArrayList<>(moves); }
        synchronized List<Hit> hits() { return new ArrayList<>(hits); }
        synchronized List<Aim> aims() { return new ArrayList<>(aims); }
        synchronized List<Long> swings() { return new ArrayList<>(swings); }

        /**
         * Moves the named consumer's cursor to now and returns where it stood (0 the first time),
         * so each check looks at every sample once.
         */
        long advance(String consumer, long now) {
            // Checks that share a consumer name also share one cursor and would split the samples.
            Long previous = cursors.put(consumer, now);
            return previous == null ? 0L : previous;
        }

        /**
         * Mean change of the horizontal motion (the length of the difference between consecutive
         * moves, in blocks) over the last 20 moves: a steady walk is near 0, turning back and forth
         * is large. NaN with fewer than three moves.
         */
        public synchronized double getMoveJitter() {
            if (moves.size() < 3) return Double.NaN;
            List<Move> recent = new ArrayList<>(moves);
            // At most the last 20 moves.
            recent = recent.subList(Math.max(0, recent.size() - JITTER_SAMPLES), recent.size());
            double sum = 0.0;
            for (int i = 1; i < recent.size(); i++) {
                Move previous = recent.get(i - 1);
                Move move = recent.get(i);
                sum += Math.hypot(move.dx() - previous.dx(), move.dz() - previous.dz());
            }
            // Averaged over the pairs: 20 moves give 19 differences.
            return sum / (recent.size() - 1);
        }

        /** When the player last changed position (a turn alone does not count); 0 before that. */
        public long getLastRealMoveTime() {
            return lastRealMoveTime;
        }

        private static <T> void add(Deque<T> queue, T value, int max) {
            queue.addLast(value);
            while (queue.size() > max) queue.pollFirst();
        }

        private static double wrap(double degrees) {
            // Java's % keeps the sign of the dividend, so -370 gives -10. A value of 350 then
            // becomes -10.
            double d = degrees % 360.0;
            if (d > 180.0) d -= 360.0;
            if (d < -180.0) d += 360.0;
            return d;
        }
    }
}
