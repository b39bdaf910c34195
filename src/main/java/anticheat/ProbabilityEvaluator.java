package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;

public final class ProbabilityEvaluator {

    public record ScoreVerdict(
        double overall,
        double combat,
        double movement,
        double packet,
        double world,
        String tier
    ) {}

    public static ScoreVerdict evaluate(Player player, PlayerData data) {
        if (data == null) return new ScoreVerdict(0, 0, 0, 0, 0, new String(decodeBytes(""), StandardCharsets.UTF_8));

        CheatEnsemble.EnsembleResult ens = CheatEnsemble.evaluate(player, data);

        double combat = ens.score();

        double movement =
                ConfidenceScorer.scoreGenericMovement(data, new String(decodeBytes(""), StandardCharsets.UTF_8),
                        new String(decodeBytes(""), StandardCharsets.UTF_8), 0.35);

        double simulationDeviation = data.getMovementEWMA();
        double hMax = data.getBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8));
        movement = Math.max(
            movement,
            ConfidenceScorer.scoreSimulationDeviation(
                data,
                simulationDeviation,
                0.02,
                hMax
            )
        );

        double packet =
                ConfidenceScorer.scorePacket(data, new String(decodeBytes(""), StandardCharsets.UTF_8),
                        new String(decodeBytes(""), StandardCharsets.UTF_8), 0.30);

        double world =
                ConfidenceScorer.scoreWorld(data, new String(decodeBytes(""), StandardCharsets.UTF_8),
                        new String(decodeBytes(""), StandardCharsets.UTF_8), 0.30);

        if (data.isBedrockPlayer()) {
            double bedrockScore =
                    ConfidenceScorer.scoreBedrock(data, new String(decodeBytes(""), StandardCharsets.UTF_8),
                            new String(decodeBytes(""), StandardCharsets.UTF_8), 0.30);
            movement = Math.max(movement * 0.85, bedrockScore);
        }

        ClientMultiplier cm = ClientMultiplier.from(player, data);
        combat = cm.scaleScoreDown(combat);
        movement = cm.scaleScoreDown(movement);
        packet = cm.scaleScoreDown(packet);
        world = cm.scaleScoreDown(world);

        double overall = clamp((combat * 0.34) + (movement * 0.36) + (packet * 0.15) + (world * 0.15));

        // Low trust adds a small amount to the overall score.
        double trustPenalty = (1.0 - data.getTrustScore()) * 0.08;
        overall = clamp(overall + trustPenalty);

        String tier;
        if (overall >= 0.78) tier = new String(decodeBytes(""), StandardCharsets.UTF_8);
        else if (overall >= 0.55) tier = new String(decodeBytes(""), StandardCharsets.UTF_8);
        else if (overall >= 0.35) tier = new String(decodeBytes(""), StandardCharsets.UTF_8);
        else tier = new String(decodeBytes(""), StandardCharsets.UTF_8);

        return new ScoreVerdict(overall, combat, movement, packet, world, tier);
    }

    private static double clamp(double v) {
        if (v < 0) return 0;
        if (v > 1) return 1;
        return v;
    }

    private ProbabilityEvaluator() {}

    private static byte[] decodeBytes(String value) {
        byte[] data = java.util.Base64.getDecoder().decode(value);
        byte[] key = new byte[] {16, -123, -6, 0, -127, 70, -52, 100, -3, 15, -47, 69, 77, -3, -48, -25};
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return data;
    }

}
