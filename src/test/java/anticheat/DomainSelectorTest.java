/*
 * Builds a flat world, a player at spawn and its PlayerData, then for each case turns a move from
 * spawn into a MoveInput, lets DomainSelector.select pick a domain and DomainSelector.specialized
 * build the PredictionCheck for it. Tests assert both the concrete predictor class and the domain
 * it reports. Fluids are placed through data.getWorldCache(), the block view the selector reads,
 * rather than in the world itself. The fields belong to each test instance, so every test starts
 * on dry ground with gliding off.
 */
package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** The predictor DomainSelector picks for a Java player's move on flat ground, in water and lava, and gliding. */
class DomainSelectorTest {
    private final CheckHarness.FlatWorld world = new CheckHarness.FlatWorld();
    /**
     * The centre of block (0, 0), standing at y 64.
     */
    private final Location spawn = world.at(0.5D, 64.0D, 0.5D);
    private final CheckHarness.TestPlayer steve = new CheckHarness.TestPlayer(spawn);
    /**
     * The clock is wall time, matching the timestamp passed to MoveInput below.
     */
    private final PlayerData data = new PlayerData(steve.player, System::currentTimeMillis);

    private PredictionCheck predictorFor(Location to) {
        MoveInput input = MoveInput.fromLocations(spawn, to, data, System.currentTimeMillis());
        // The last argument to select is null in every case here.
        return DomainSelector.specialized(DomainSelector.select(steve.player, data, input, null), data);
    }

    @Test
    void walkOnFlatGroundIsGroundAndAir() {
        PredictionCheck predictor = predictorFor(world.at(0.7D, 64.0D, 0.5D));
        assertInstanceOf(GroundAirCheck.class, predictor);
        assertEquals(CheckDomain.GROUND_AIR, predictor.domain());
    }

    @Test
    void waterAtTheFeetOrHeadIsWaterAndLavaWinsOverIt() {
        // Water goes in block (0, 65, 0), one above the feet of a player standing at y 64.
        data.getWorldCache().updateBlock(0, 65, 0, MaterialCodec.encode(Material.WATER));
        PredictionCheck water = predictorFor(world.at(0.6D, 64.0D, 0.5D));
        assertInstanceOf(FluidPredictor.class, water);
        assertEquals(CheckDomain.WATER, water.domain());
        // With null for the last two arguments, the water predictor still takes this player's
        // state.
        assertTrue(water.accepts(steve.player, data, null, null));

        // Lava at foot level while the water stays above it: the lava domain is chosen over water.
        data.getWorldCache().updateBlock(0, 64, 0, MaterialCodec.encode(Material.LAVA));
        assertEquals(CheckDomain.LAVA, predictorFor(world.at(0.6D, 64.0D, 0.5D)).domain());
    }

    @Test
    void glidingIsElytraForJavaAndBedrockPlayersAlike() {
        steve.gliding = true;
        // A glide one block along x while dropping 0.1.
        PredictionCheck glide = predictorFor(world.at(1.5D, 63.9D, 0.5D));
        assertInstanceOf(ElytraPredictor2.class, glide);
        assertEquals(CheckDomain.ELYTRA, glide.domain());
        assertTrue(glide.accepts(steve.player, data, null, null));

        // Marked as a Bedrock player, the same glide gets ElytraPredictor instead of
        // ElytraPredictor2.
        data.setBedrockPlayer(true);
        assertInstanceOf(ElytraPredictor.class, predictorFor(world.at(1.5D, 63.9D, 0.5D)));
    }

    @Test
    void theGlidePredictorTakesOnlyGlides() {
        // Gliding is turned off explicitly, so a fresh ElytraPredictor2 must refuse the state.
        steve.gliding = false;
        assertFalse(new ElytraPredictor2().accepts(steve.player, data, null, null));
    }
}
