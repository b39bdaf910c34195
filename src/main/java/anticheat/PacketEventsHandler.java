package anticheat;

import com.alpha.novaac.Main;
import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPluginMessage;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * The plug-in's packet listener. {@link #run()} registers it with PacketEvents (again after a
 * {@link #stop()}; a second run while registered does nothing). Each packet a player sends is
 * recorded into the player's data and timeline, timed by {@link PacketTimingChecks}, and handed to
 * the player's checks ({@link CheckSet}: movement as {@link PacketKind#FLYING}, attacks as
 * {@link PacketKind#ATTACK}, the rest as {@link PacketKind#OTHER}; rotations, placements and
 * breaks also to their own hooks) and movement to {@link NoFallListener}. Each group of packets
 * runs only while its {@code packet-pipeline} switch is on. While a player is held at their
 * setback anchor, a move away from it is cancelled and the anchor sent again as a packet teleport.
 * A client's brand (sent before the join) goes to {@link BrandCache} and a pong confirms its
 * transaction ping; neither reaches the checks.
 */
public final class PacketEventsHandler implements Runnable, SessionLifecycle, PacketListener {
    /** A move this close to the anchor is let through. */
    private static final double HOLD_TOLERANCE = 0.1;
    /** A packet timestamp this far from the clock is not trusted. */
    private static final long MAX_CLOCK_SKEW_MS = 60_000L;

    private final Main plugin;
    /**
     * Each player's last packet time, of any packet type; replaced on every packet and read for
     * the back-track timing.
     */
    private final Map<UUID, Long> lastPacketTimes = new ConcurrentHashMap<>();
    private volatile PacketListenerCommon registration;

    public PacketEventsHandler(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public synchronized void run() {
        // Synchronized with stop, so a run and a stop cannot interleave; while registered, another
        // run is a no-op.
        if (registration != null) return;
        // Callers check PacketEventsBridge.isReady first; otherwise this throws and nothing is
        // registered.
        if (!PacketEventsBridge.isReady()) throw new IllegalStateException("PacketEvents is not initialized");
        registration = PacketEventsBridge.register(this, PacketListenerPriority.NORMAL);
    }

    @Override
    public synchronized void stop() {
        // Unregistering null is a no-op, so a stop before any run is allowed.
        PacketEventsBridge.unregister(registration);
        registration = null;
        lastPacketTimes.clear();
    }

    @Override
    public void cleanupPlayer(UUID uuid) {
        if (uuid != null) lastPacketTimes.remove(uuid);
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        // Brand and pong are handled before the anticheat switch and the Player check, because the
        // brand can come before the join, when there is no Player yet.
        if (event.getPacketType() == PacketType.Play.Client.PLUGIN_MESSAGE) {
            WrapperPlayClientPluginMessage message = new WrapperPlayClientPluginMessage(event);
            if ("minecraft:brand".equals(message.getChannelName())) {
                BrandCache.put(event.getUser().getUUID(), plugin.cleanClientString(plugin.decodePluginString(message.getData())));
            }
            return;
        }
        if (event.getPacketType() == PacketType.Play.Client.PONG) {
            PingManager pings = plugin.getTransactionPingManager();
            if (pings != null) pings.clockOf(event.getUser().getUUID()).confirm(new WrapperPlayClientPong(event).getId());
            return;
        }
        if (!plugin.isAnticheatEnabled()) return;
        if (!(event.getPlayer() instanceof Player player)) return;
        DetectionSettings flags = plugin.pipelineFlags();
        if (!flags.enabled) return;
        PlayerData data = plugin.getData(player);
        if (data == null) return;
        // A failure in one packet is reported here rather than thrown back into PacketEvents.
        try {
            receive(player, data, event, flags);
        } catch (Throwable t) {
            plugin.reportCriticalError(t, "PacketEventsHandler");
        }
    }

    private void receive(Player player, PlayerData data, PacketReceiveEvent event, DetectionSettings flags) {
        PacketTypeCommon type = event.getPacketType();
        long now = packetTime(event);
        // The four flying packet types share one wrapper; any other packet gets null, which the
        // later steps read as "not a move".
        WrapperPlayClientPlayerFlying flying = isMovement(type) ? new WrapperPlayClientPlayerFlying(event) : null;
        // The hold runs first, so a cancelled move is neither fingerprinted, put on the timeline
        // nor timed.
        if (flying != null && holdAtAnchor(player, data, flying)) {
            event.setCancelled(true);
            return;
        }

        PacketFingerprint fingerprint = plugin.getPacketFingerprint();
        if (fingerprint != null) fingerprint.record(player.getUniqueId(), type);
        PacketKind kind = PacketKind.OTHER;
        PacketCorrelationTimeline timeline = data.getPacketCorrelationTimeline();
        if (flying != null) {
            kind = PacketKind.FLYING;
            timeline.record(PacketCorrelationTimeline.PacketKind.MOVEMENT, now);
        } else if (type == PacketType.Play.Client.INTERACT_ENTITY
                && new WrapperPlayClientInteractEntity(event).getAction() == WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
            kind = PacketKind.ATTACK;
            timeline.record(PacketCorrelationTimeline.PacketKind.ATTACK, now);
        } else if (type == PacketType.Play.Client.ANIMATION) {
            timeline.record(PacketCorrelationTimeline.PacketKind.ANIMATION, now);
        }

        // put returns the time of the player's previous packet of any type, or null for the first
        // one.
        Long previous = lastPacketTimes.put(player.getUniqueId(), now);
        PacketTimingChecks timing = plugin.getExploitProcessor();
        if (timing != null) {
            if (flags.combat && previous != null) timing.checkBackTrack(player, data, now, previous);
            // Read before receiveMovement writes this packet's time, so tick-base sees the gap to
            // the previous move; 0 means no move yet.
            if (flags.movement && flying != null && data.getLastMovePacketTime() > 0L) {
                timing.checkTickBase(player, data, now, data.getLastMovePacketTime());
            }
        }

        if (flying != null) {
            receiveMovement(player, data, event, flying, flags, now);
        } else if (enabledFor(type, flags)) {
            PredictionContext ctx = context(data, null, now);
            CheckSet checks = data.checks();
            checks.dispatchPacket(ctx, kind, event);
            if (type == PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT) {
                checks.dispatchBlockPlace(ctx, event);
            } else if (type == PacketType.Play.Client.PLAYER_DIGGING && breaksBlock(player, event)) {
                checks.dispatchBlockBreak(ctx, event);
            }
        }
    }

    private void receiveMovement(Player player, PlayerData data, PacketReceiveEvent event,
                                 WrapperPlayClientPlayerFlying flying, DetectionSettings flags, long now) {
        com.github.retrooper.packetevents.protocol.world.Location at = flying.getLocation();
        // Compared after the checks to tell whether the dispatcher already stamped this move.
        long movesBefore = data.getMovePackets();
        if (flags.movement) {
            PredictionContext ctx = context(data, flying, now);
            CheckSet checks = data.checks();
            // The checks see the previous move's time and fields, so those are written after them.
            checks.dispatchPacket(ctx, PacketKind.FLYING, event);
            if (flying.hasRotationChanged()) checks.dispatchRotation(ctx);
            NoFallListener noFall = plugin.getNoFallCheck();
            if (noFall != null) {
                noFall.handleFlyingPacket(player, data, flying.isOnGround(), flying.hasPositionChanged(),
                        at.getX(), at.getY(), at.getZ());
            }
        }
        // The packet dispatcher stamps the move itself when it runs; otherwise it is stamped here.
        if (data.getMovePackets() == movesBefore) data.addPacketTimestamp(now);
        // Position and look are stored only when the packet carries them, so context() falls back
        // to the last known ones.
        if (flying.hasPositionChanged()) {
            data.setLastFlyingX(at.getX());
            data.setLastFlyingY(at.getY());
            data.setLastFlyingZ(at.getZ());
        }
        if (flying.hasRotationChanged()) {
            data.setLastFlyingYaw(at.getYaw());
            data.setLastFlyingPitch(at.getPitch());
        }
        data.setLastFlyingOnGround(flying.isOnGround());
        data.setLastFlyingHasPosition(flying.hasPositionChanged());
        data.setLastFlyingHasRotation(flying.hasRotationChanged());
        // Written last, after the timing check and the dispatch have read the previous move's
        // time.
        data.setLastMovePacketTime(now);
        data.velocityImpulse().onMovePacket();
    }

    /**
     * While the player is held at the setback anchor, a move away from it is cancelled and the
     * anchor sent again (keeping the player's look), with a transaction ping behind it.
     */
    private boolean holdAtAnchor(Player player, PlayerData data, WrapperPlayClientPlayerFlying flying) {
        // A look-only or ground-only packet is never held.
        if (!flying.hasPositionChanged() || !data.isAnchorFrozen()) return false;
        Location pin = data.getPersistentRollbackLocation();
        if (pin == null || pin.getWorld() == null || !pin.getWorld().equals(player.getWorld())) return false;
        com.github.retrooper.packetevents.protocol.world.Location at = flying.getLocation();
        double dx = at.getX() - pin.getX(), dy = at.getY() - pin.getY(), dz = at.getZ() - pin.getZ();
        // Squared distances avoid a root: a tolerance of 0.1 blocks compares against 0.01.
        if (dx * dx + dy * dy + dz * dz <= HOLD_TOLERANCE * HOLD_TOLERANCE) return false;
        PingManager pings = plugin.getTransactionPingManager();
        // Without a ping manager the teleport is sent with id 0.
        int transactionId = pings != null ? pings.clockOf(player.getUniqueId()).next() : 0;
        // If the teleport cannot be sent, false lets the move through uncancelled.
        return PacketTeleportSupport.send(player, pin.getX(), pin.getY(), pin.getZ(),
                pin.getYaw(), pin.getPitch(), transactionId);
    }

    /** The input of this packet for the checks' hooks; a packet without a position or look keeps the last one. */
    private static PredictionContext context(PlayerData data, WrapperPlayClientPlayerFlying flying, long now) {
        // For a packet that is not a move, flying is null: the last position and look are used,
        // and onGround comes from the player data.
        boolean hasPos = flying != null && flying.hasPositionChanged();
        boolean hasRot = flying != null && flying.hasRotationChanged();
        com.github.retrooper.packetevents.protocol.world.Location at = flying != null ? flying.getLocation() : null;
        PingManager.TransactionClock clock = data.clock();
        // 0 when the player has no clock yet, the same value lastConfirmed has before any answer.
        int confirmed = clock != null ? clock.lastConfirmed() : 0;
        MoveInput input = new MoveInput(
                hasPos ? at.getX() : data.getLastFlyingX(),
                hasPos ? at.getY() : data.getLastFlyingY(),
                hasPos ? at.getZ() : data.getLastFlyingZ(),
                hasRot ? at.getYaw() : data.getLastFlyingYaw(),
                hasRot ? at.getPitch() : data.getLastFlyingPitch(),
                flying != null ? flying.isOnGround() : data.isClientOnGround(),
                hasPos, hasRot, now, confirmed, 0, data.isBedrockPlayer());
        return PredictionContext.builder()
                .input(input)
                .transactionConfirmed(confirmed)
                .tickIndex(data.getTickCount())
                .build();
    }

    private static boolean isMovement(PacketTypeCommon type) {
        return type == PacketType.Play.Client.PLAYER_FLYING
                || type == PacketType.Play.Client.PLAYER_POSITION
                || type == PacketType.Play.Client.PLAYER_ROTATION
                || type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION;
    }

    /** The pipeline switch of a packet other than movement: world for digging and placing, movement for sneak and sprint, combat for the rest. */
    private static boolean enabledFor(PacketTypeCommon type, DetectionSettings flags) {
        if (type == PacketType.Play.Client.PLAYER_DIGGING || type == PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT) {
            return flags.world;
        }
        // Entity action carries sneak and sprint, so it runs under the movement switch.
        if (type == PacketType.Play.Client.ENTITY_ACTION) return flags.movement;
        return flags.combat;
    }

    /** A finished dig breaks the block; in creative the start of one already does. */
    private static boolean breaksBlock(Player player, PacketReceiveEvent event) {
        DiggingAction action = new WrapperPlayClientPlayerDigging(event).getAction();
        return action == DiggingAction.FINISHED_DIGGING
                || (action == DiggingAction.START_DIGGING && GameModes.gameMode(player) == GameMode.CREATIVE);
    }

    /** The time the packet arrived, or now if its timestamp is missing or far off. */
    private static long packetTime(PacketReceiveEvent event) {
        long now = System.currentTimeMillis();
        long stamp = event.getTimestamp();
        // Example: a stamp of 0, or one 60 s or more away from the clock, is replaced by the
        // current time.
        return stamp <= 0L || Math.abs(stamp - now) >= MAX_CLOCK_SKEW_MS ? now : stamp;
    }
}
