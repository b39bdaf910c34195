package anticheat;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Packet hook for attack packets.
 *
 * <p>Routes the ATTACK packet kind through {@link ReachEvaluator#evaluate} and
 * consumes the resulting {@link ReachEvaluator.ReachVerdict}, reusing
 * {@link PlayerData#lastReachVerdict()} when present to avoid evaluating twice.
 *
 * <p>Verdict semantics:
 * <ul>
 *   <li>rayHit=true → decrement buffer by 0.4.</li>
 *   <li>rayHit=false → increment buffer by 0.6 if excess &gt; 0.15, else 0.25.</li>
 * </ul>
 */
public final class HitboxPacketCheck extends Check2 {

    private final ReachEvaluator reachEvaluator =
            new ReachEvaluator();

    public HitboxPacketCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return new String(decodeText("3ZQhtooV"), StandardCharsets.UTF_8);
    }

    @Override
    public String category() {
        return new String(decodeText("1pI4toQZ"), StandardCharsets.UTF_8);
    }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    @Override
    public void onPacket(PredictionContext ctx, PacketKind kind, Object wrapper) {
        if (kind != PacketKind.ATTACK || data == null) return;
        if (plugin() == null) {
            return;
        }
        FileConfiguration cfg = plugin().getConfig();
        if (!cfg.getBoolean(new String(decodeText("xZw2v4AZT3TfFFG7zDD0ztaSOLaEGUxh2AVWu8A6"), StandardCharsets.UTF_8), true)) {
            return;
        }
        WrapperPlayClientInteractEntity interact = toInteractPacket(wrapper);
        if (interact == null) return;
        if (interact.getAction() != WrapperPlayClientInteractEntity.InteractAction.ATTACK) return;
        // Step 1: reuse the cached verdict if one is present.
        ReachEvaluator.ReachVerdict verdict = data.lastReachVerdict();
        if (verdict == null) {
            // No cached verdict: evaluate locally and cache the result.
            Player attacker = player();
            if (attacker == null) return;
            Entity target = findTarget(attacker, interact.getEntityId());
            if (target == null) return;
            PlayerData targetData = target instanceof Player tp
                    ? plugin().getData(tp) : null;
            var profile = plugin().getProtocolVersionAdapter() != null
                    ? plugin().getProtocolVersionAdapter().getProfile(attacker, data)
                    : null;
            verdict = reachEvaluator.evaluate(
                    attacker, data, target, targetData, System.currentTimeMillis(), 1d, profile);
            data.setLastReachVerdict(verdict);
        }
        // Step 2: ignore unreliable verdicts.
        if (!verdict.reliable()) return;
        // Step 3: Branch on the verdict.
        if (!verdict.rayHit()) {
            data.incrementBuffer(new String(decodeText("/ZQhtooV"), StandardCharsets.UTF_8),
                    verdict.excess() > 0.15 ? 0.6 : 0.25);
        } else {
            data.decrementBuffer(new String(decodeText("/ZQhtooV"), StandardCharsets.UTF_8), 0.4);
        }
        data.markPacketHitboxJudged();
    }

    private WrapperPlayClientInteractEntity toInteractPacket(Object wrapper) {
        if (wrapper instanceof WrapperPlayClientInteractEntity interact) {
            return interact;
        }
        if (wrapper instanceof PacketReceiveEvent event) {
            try {
                return new WrapperPlayClientInteractEntity(event);
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    private Entity findTarget(Player player, int entityId) {
        return EntityFinder.byId(player, entityId);
    }

    /** Decodes an obfuscated string constant. */
    private static byte[] decodeText(String b64) {
        byte[] raw = Base64.getDecoder().decode(b64);
        int n = raw.length;
        byte[] key = new byte[] {
                (byte) 0xB5, (byte) 0xFD, (byte) 0x55, (byte) 0xD4,
                (byte) 0xE5, (byte) 0x6D, (byte) 0x62, (byte) 0x04,
                (byte) 0xB6, (byte) 0x64, (byte) 0x34, (byte) 0xD7,
                (byte) 0xA5, (byte) 0x5E, (byte) 0x91, (byte) 0xE0
        };
        for (int i = 0; i < n; i++) {
            raw[i] ^= key[i % key.length];
        }
        return raw;
    }
}
