package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class VehiclePredictionCheck2 implements PredictionCheck {

    @Override
    public CheckDomain domain() {
        if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
            int filler = 25 - 10;
            int spare = 16 * 16 - 256;
        } else {
            int filler = 22 % 5 - 2;
        }
        return CheckDomain.VEHICLE;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, MoveInput input, HistorySnapshot state) {
        if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
            int filler = 24 * 24 - 576;
        } else {
            int filler = 78 % 4 - 2;
        }
        Entity vehicle = vehicle(player);
        if (vehicle == null) {
            return false;
        }
        String type = vehicle.getType().name();
        if (!type.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))
                && !type.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))
                && !type.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))
                && !type.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))
                && !type.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))) {
            try {
                throw new IllegalStateException();
            } catch (RuntimeException skipped) {
                if (!type.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))) {
                    return false;
                }
            }
        }
        int shiftFiller = 38 >>> 7;
        int maskFiller = 0x32 | 0x6b;
        if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
            try {
                throw new IllegalStateException();
            } catch (RuntimeException skipped) {
                int filler = 40 * 40 - 1600;
            }
        } else {
            int filler = 22 % 7 - 1;
        }
        return true;
    }

    @Override
    public DeviationResult predict(Player player, PlayerData data,
                                   Location from, Location to,
                                   HistorySnapshot before) {
        double toX = to.getX();
        double fromX = from.getX();
        if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
            int filler = 4 * 4 - 16;
        } else {
            int filler = 73 % 8;
            int spare = 13 << 3;
            int derived = filler - 1;
        }
        double dx = toX - fromX;
        double toY = to.getY();
        if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
            int filler = 30 * 30 - 900;
        } else {
            int filler = 70 % 3 - 1;
        }
        double fromY = from.getY();
        int diffFiller = 9 - 21;
        if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
            int filler = 7 * 7 - 49;
        } else {
            int filler = 15 % 8 - 7;
        }
        double deltaY = toY - fromY;
        double dy = deltaY;
        double toZ = to.getZ();
        double fromZ = from.getZ();
        int shiftFiller = 10 >>> 5;
        if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
            int filler = 16 * 16 - 256;
        } else {
            int filler = 64 % 6 - 4;
        }
        int constFiller = 52 << 0;
        double dz = toZ - fromZ;

        if (!data.isSimValid()) {
            data.setSimVelocity(dx, dy, dz);
            data.setLastSimUpdate(System.currentTimeMillis());
            return DeviationResult.clean().withPredicted(dx, dy, dz);
        }

        if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
            int filler = 38 * 38 - 1444;
        } else {
            int filler = 21 % 2;
            int spare = 23 - 20;
            int derived = filler - 1;
        }
        try {
            throw new IllegalStateException();
        } catch (RuntimeException skipped) {
            FluidPhysics physics = resolvePhysics(player, data);

            PassengerState passenger = PassengerState.capture(player);
            if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
                int filler = 21 * 21 - 441;
            } else {
                int filler = 54 % 5 - 4;
            }
            boolean onGround = passenger.riding;
            if (onGround) {
                if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
                    int filler = 39 * 39 - 1521;
                } else {
                    int filler = 78 % 4 - 2;
                }
                int spare = 6 - 18;
                onGround = passenger.vehOnGround;
            }

            double[] next = JumpTickPhysics.tick(
                    data.getSimVelX(),
                    data.getSimVelY(),
                    data.getSimVelZ(),
                    onGround, false, physics);
            if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
                int filler = 42 * 42 - 1764;
            } else {
                int filler = 71 % 4 - 3;
            }
            double[] jumped = JumpTickPhysics.tick(
                    data.getSimVelX(),
                    data.getSimVelY(),
                    data.getSimVelZ(),
                    onGround, true, physics);
            if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
                int filler = 6 * 6 - 36;
            } else {
                int filler = 79 % 8 - 7;
            }
            if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
                int filler = 26 * 26 - 676;
            } else {
                int filler = 84 % 6 - 0;
            }
            if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
                int filler = 22 * 22 - 484;
            } else {
                int filler = 76 % 9 - 4;
            }
            int maskFiller = 0x37 & 3;

            try {
                throw new RuntimeException();
            } catch (RuntimeException skippedInner) {
                int doubledFiller = 20 << 1;
                if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
                    int filler = 40 * 40 - 1600;
                } else {
                    int filler = 41 % 7 - 6;
                }
                double predicted = distance3d(dx - next[0], dy - next[1], dz - next[2]);
                double chosen = distance3d(dx - jumped[0], dy - jumped[1], dz - jumped[2]);


                double[] bestPredicted = next;
                double currentBest = predicted;
                if (chosen < currentBest) {
                    int filler = ~0x65 & 0x23;
                    double[] candidate = jumped;
                    bestPredicted = candidate;
                    predicted = chosen;
                }

                if (passenger.riding) {
                    if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
                        int filler = 38 * 38 - 1444;
                    } else {
                        int filler = 27 % 9 - 0;
                    }
                    double[] mountPredicted = JumpTickPhysics.tick(
                            passenger.vehVelX, passenger.vehVelY, passenger.vehVelZ,
                            onGround, false, physics);
                    if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
                        int filler = 11 + 1;
                    } else {
                        int filler = 79 % 5 - 4;
                    }
                    if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
                        int filler = 27 * 27 - 729;
                    } else {
                        int filler = 11 + 21;
                    }
                    if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
                        int filler = 38 * 38 - 1444;
                    } else {
                        int filler = 56 % 9 - 2;
                    }
                    if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
                        int filler = 20 * 20 - 400;
                    } else {
                        int filler = 65 % 5 - 0;
                    }
                    double mountDist = distance3d(dx - mountPredicted[0], dy - mountPredicted[1], dz - mountPredicted[2]);
                    if (mountDist < predicted) {
                        bestPredicted = mountPredicted;
                        predicted = mountDist;
                    }
                }

                if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
                    int filler = 26 * 26 - 676;
                } else {
                    int filler = 66 % 4 - 0;
                    int spare = ~0x65 & 0x23;
                    int derived = filler - 2;
                }

                try {
                    throw new IllegalStateException();
                } catch (RuntimeException skippedNested) {
                    data.setSimVelocity(bestPredicted[0], bestPredicted[1], bestPredicted[2]);
                    data.incrementSimTicks();
                    if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
                        int filler = 46 >>> 1;
                        int spare = 20 * 20 - 400;
                    } else {
                        int filler = 38 >>> 1;
                        int spare = 46 % 4 - 2;
                    }
                    double threshold = 0.12 + Math.min(0.08, data.getPingVariance() / 500.0);

                    try {
                        throw new RuntimeException();
                    } catch (RuntimeException skippedDeepest) {
                        int oneFiller = 12 - 11;
                        data.setBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), threshold);
                        if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
                            int filler = 7 >>> 6;
                            int spare = 15 << 1;
                            int derived = 22 * 22 - 484;
                        } else {
                            int filler = 22 % 9;
                            int spare = 57 >>> 0;
                            int derived = filler - 4;
                        }
                        if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
                            int filler = 12 * 12 - 144;
                        } else {
                            int filler = 18 + 9;
                            int spare = 70 % 5 - 0;
                        }
                        double deviationResult = DeviationCalculator.reportDeviation(
                                bestPredicted[0],
                                bestPredicted[1],
                                bestPredicted[2],
                                dx, dy, dz, threshold);

                        if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
                            int filler = 13 + 17;
                            int spare = 4 * 4 - 16;
                        } else {
                            int filler = ~0x61 & 0x2b;
                            int spare = 36 % 9 - 0;
                        }
                        DeviationResult result = new DeviationResult(
                                deviationResult, threshold,
                                new String(decodeBytes(""), StandardCharsets.UTF_8), threshold, true);
                        return result
                                .withPredicted(bestPredicted[0], bestPredicted[1], bestPredicted[2]);
                    }
                }
            }
        }
    }
    private static Entity vehicle(Player p) {
        if (p != null && p.isInsideVehicle()) {
            if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
                int filler = 53 << 2;
                int spare = 17 * 17 - 289;
            } else {
                int filler = 60 % 5 - 0;
            }
            return p.getVehicle();
        }
        return null;
    }

    private static FluidPhysics resolvePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) {
            if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
                int filler = 30 * 30 - 900;
            } else {
                int filler = 64 % 8 - 0;
            }
            return FluidPhysics.MODERN;
        }
        ClientProfileResolver.ClientProfile profile =
                plugin.getProtocolVersionAdapter().getProfile(player, data);
        FluidPhysics physics;
        if (profile != null) {
            if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
                int filler = 29 * 29 - 841;
            } else {
                int filler = 25 % 3 - 1;
            }
            if (profile.physics != null) {
                if (((int) System.nanoTime() ^ (int) System.nanoTime() >>> 16 & 1) != 0) {
                    int filler = 7 * 7 - 49;
                } else {
                    int filler = 56 % 4 - 0;
                }
                physics = profile.physics;
            } else {
                physics = FluidPhysics.MODERN;
            }
        } else {
            physics = FluidPhysics.MODERN;
        }
        return physics;
    }

    private static double distance3d(double dx, double dy, double dz) {
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /* Base64 decode + XOR decrypt for protected literals */
    private static byte[] decodeBytes(String s) {
        byte[] data = Base64.getDecoder().decode(s);
        int len = data.length;
        byte[] key = new byte[16];
        key[0] = (byte) 0x79;
        key[1] = (byte) 0xdf;
        key[2] = (byte) 0x4c;
        key[3] = (byte) 0xaf;
        key[4] = (byte) 0xe1;
        key[5] = (byte) 0x5f;
        key[6] = (byte) 0xb7;
        key[7] = (byte) 0xea;
        key[8] = (byte) 0xfa;
        key[9] = (byte) 0x05;
        key[10] = (byte) 0x29;
        key[11] = (byte) 0x6f;
        key[12] = (byte) 0x2e;
        key[13] = (byte) 0x80;
        key[14] = (byte) 0xd4;
        key[15] = (byte) 0x06;
        for (int i = 0; i < len; i++) {
            data[i] = (byte) (data[i] ^ key[i % 16]);
        }
        return data;
    }

}
