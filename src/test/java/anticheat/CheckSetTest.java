/*
 * Runs a per-player CheckSet and checks that the packet dispatch sends each packet kind only to
 * the checks that handle it, watching the click check's buffer. It also checks that
 * PredictionProcessor.assemble copies the client input, the snapshot taken before the move, the
 * velocity and the deviation result into the matching fields of a PredictionContext.
 */
package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The per-player check set: each hook reaches the checks that take it. */
class CheckSetTest {

    /** AutoClickerCheck2 keeps its buffer under its name, an empty hidden string here. */
    private static final String AUTO_CLICKER = "";

    @Test
    void anAttackReachesTheClickCheckAndAFlyingPacketDoesNot() {
        long[] now = {1_000_000L};
        // A fixed clock, starting at one million ms, so that the rate window measures exactly the
        // spacing below.
        PlayerData data = new PlayerData(null, () -> now[0]);
        // 25 attacks within the last second: a rate no hand clicks.
        for (int i = 0; i < 25; i++) {
            // 25 attacks 30 ms apart take 720 ms, inside the 1000 ms window passed with each one.
            data.recordAttackPacket(now[0], 1000L);
            now[0] += 30L;
        }
        CheckSet checks = new CheckSet(data);
        checks.registerDefaults();

        // A flying packet must leave the click buffer at zero; only the attack that follows raises
        // it.
        checks.dispatchPacket(null, PacketKind.FLYING, null);
        assertEquals(0.0D, data.getBuffer(AUTO_CLICKER));

        checks.dispatchPacket(null, PacketKind.ATTACK, null);
        assertTrue(data.getBuffer(AUTO_CLICKER) > 0.0D);
    }

    @Test
    void theContextOfAMoveHoldsTheClientStateAndWhatThePredictionLeftUnexplained() {
        HistorySnapshot before = new HistorySnapshot();
        before.captureClient(0.5D, 64.0D, 0.5D, 0.0F, 0.0F, true);
        MoveInput input = new MoveInput(0.8D, 64.0D, 0.5D, 90.0F, 0.0F, true, true, true, 0L, 7, 0, false);
        DeviationResult result = new DeviationResult(0.1D, 0.03D).withPredicted(0.2D, 0.0D, 0.0D);

        // The 0.3 passed in becomes the velocity after the move. The deviation offset of 0.1
        // appears both as offsetX and as the residual after the move.
        PredictionContext ctx = PredictionProcessor.assemble(input, before, 0.3D, 0.0D, 0.0D, result, false, true, false, null);

        assertEquals(0.1D, ctx.offsetX(), 1e-9);
        assertEquals(0.2D, ctx.predictedDx(), 1e-9);
        assertEquals(0.8D, ctx.after().x, 1e-9);
        assertEquals(0.3D, ctx.after().velX, 1e-9);
        assertEquals(0.1D, ctx.after().residualX, 1e-9);
        // The context sits one tick past the snapshot taken before the move.
        assertEquals(before.tickIndex + 1, ctx.tickIndex());
        assertEquals(7, ctx.transactionConfirmed());
        assertEquals(0.5D, ctx.before().x, 1e-9);
    }
}
