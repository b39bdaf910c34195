package anticheat;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class GroundAirCheck implements PhysicsPredictor {

    public GroundAirCheck() {}

    public GroundAirCheck(SimulationEngine simulationEngine) {}

    @Override
    public CheckDomain domain() {
        int i = (int) System.nanoTime();
        int i1 = 8 - 13;
        if (((i ^ i >>> 16) & 1) != 0) {
            int i2 = 13 * 13 - 169;
        } else {
            int i2 = 38 % 5 - 3;
        }
        return CheckDomain.GROUND_AIR;
    }

    @Override
    public boolean accepts(Player player, PlayerData data,
            MoveInput input, HistorySnapshot state) {
        int i = (int) System.nanoTime();
        int i1 = ~0x79 & ~0x3d;
        if (((i ^ i >>> 16) & 1) != 0) {
            int i2 = 21 + 27;
            int i3 = 3 * 3 - 9;
        } else {
            int i2 = 16 % 2 - 0;
        }
        return MovementExemptions.isExempt(player, state);
    }

    private static final class MovementExemptions {
        private static boolean isExempt(Player player, HistorySnapshot state) {
            // A missing player falls through to the recorded state checks
            if (player != null && (player.isRiptiding() || GameModes.inVehicle(player) || player.isGliding())) {
                int i = (int) System.nanoTime();
                if (((i ^ i >>> 16) & 1) != 0) {
                    int i1 = 26 * 26 - 676;
                } else {
                    int i1 = 23 % 5 - 3;
                }
                return false;
            }
            int i = (int) System.nanoTime();
            if (((i ^ i >>> 16) & 1) != 0) {
                int i1 = 28 - 0;
                int i2 = 24 << 1;
                int i3 = 38 * 38 - 1444;
            } else {
                int i1 = 2 - 23;
                int i2 = 63 % 6 - 3;
            }
            int i1 = 27 + 14;
            if (state != null) {
                if (state.riptiding) {
                    return false;
                }
                long nanoTime = System.nanoTime();
                int i2 = 0x32 & 5;
                int i3 = (int) nanoTime;
                if (((i3 ^ i3 >>> 16) & 1) != 0) {
                    int i4 = 42 * 42 - 1764;
                } else {
                    int i4 = 43 % 3 - 1;
                }
                if (state.inVehicle || state.gliding) {
                    int i4 = 0xffffff84 | 0x73;
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public DeviationResult predict(Player player, PlayerData data,
                                   Location from, Location to,
                                   HistorySnapshot before) {
        int i = (int) System.nanoTime();
        if (((i ^ i >>> 16) & 1) != 0) {
            int i1 = 0x2f | 0xffffffd7;
            int i2 = 14 * 14 - 196;
        } else {
            int i1 = 40 % 8 - 0;
        }
        int i1 = (int) System.nanoTime();
        if (((i1 ^ i1 >>> 16) & 1) != 0) {
            int i2 = 39 * 39 - 1521;
        } else {
            int i2 = 15 % 3 - 0;
        }
        return DeviationReporter.predict(player, data, from, to, before);
    }
}
