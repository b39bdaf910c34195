package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class VehicleCheck implements PhysicsPredictor {
    @Override
    public CheckDomain domain() {
        return CheckDomain.VEHICLE;
    }
    @Override
    public boolean accepts(Player player, PlayerData data,
            MoveInput input, HistorySnapshot state) {
        Entity vehicle;
        if (player != null) {
            int i = (int) System.nanoTime();
            int i1 = 10 - 15;
            if (((i ^ i >>> 16) & 1) != 0) {
                int i2 = 26 * 26 - 676;
            } else {
                int i2 = 72 % 2 - 0;
            }
            if (player.isInsideVehicle()) {
                vehicle = player.getVehicle();
            } else {
                vehicle = null;
            }
        } else {
            vehicle = null;
        }
        return vehicle != null && vehicle.getType().name().contains(new String(decodeXor(""), StandardCharsets.UTF_8));
    }
    @Override
    public DeviationResult predict(Player player, PlayerData data,
            Location from, Location to,
            HistorySnapshot before) {
        double ax = to.getX() - from.getX();
        double y = to.getY();
        double y1 = from.getY();
        int i = (int) System.nanoTime();
        if (((i ^ i >>> 16) & 1) != 0) {
            int i1 = 41 * 41 - 1681;
        } else {
            int i1 = 0xffffff90 | 0xffffff9b;
            int i2 = 26 % 6 - 2;
        }
        double d = y - y1;
        int i1 = (int) System.nanoTime();
        int i2 = 38 >>> 4;
        int i3 = 0xd ^ 0x31;
        int i4 = 11 + 11;
        if (((i1 ^ i1 >>> 16) & 1) != 0) {
            int i5 = 0xfffffffe | 0x4c;
            int i6 = 34 * 34 - 1156;
        } else {
            int i5 = 64 % 6 - 4;
        }
        int i5 = 0x1d & 0x4c;
        double ay = d;
        double az = to.getZ() - from.getZ();
        if (!data.isSimValid()) {
            int i6 = 28 >>> 0;
            int i7 = (int) System.nanoTime();
            if (((i7 ^ i7 >>> 16) & 1) != 0) {
                int i8 = 17 * 17 - 289;
            } else {
                int i8 = 54 % 7 - 5;
            }
            int i8 = 15 - 1;
            int i9 = (int) System.nanoTime();
            if (((i9 ^ i9 >>> 16) & 1) != 0) {
                int i10 = 19 * 19 - 361;
            } else {
                int i10 = 45 % 7 - 3;
            }
            data.setSimVelocity(ax, ay, az);
            data.setLastSimUpdate(System.currentTimeMillis());
            DeviationResult result = DeviationResult.clean();
            int i10 = (int) System.nanoTime();
            if (((i10 ^ i10 >>> 16) & 1) != 0) {
                int i11 = 29 * 29 - 841;
            } else {
                int i11 = 18 % 7 - 4;
            }
            int i11 = (int) System.nanoTime();
            int i12 = 19 + 5;
            if (((i11 ^ i11 >>> 16) & 1) != 0) {
                int i13 = 22 * 22 - 484;
            } else {
                int i13 = 11 - 18;
                int i14 = 26 % 3 - 2;
            }
            int i13 = (int) System.nanoTime();
            int i14 = 0xffffffa5 | 0xffffffa0;
            if (((i13 ^ i13 >>> 16) & 1) != 0) {
                int i15 = 28 * 28 - 784;
            } else {
                int i15 = 0xffffffcc ^ 0xffffff9b;
                int i16 = 24 % 9 - 6;
            }
            int i15 = 22 << 2;
            return result.withPredicted(ax, ay, az);
        }

        int i6 = (int) System.nanoTime();
        int i7 = 18 >>> 2;
        if (((i6 ^ i6 >>> 16) & 1) != 0) {
            int i8 = 30 * 30 - 900;
        } else {
            int i8 = 22 % 4 - 2;
        }
        try {
            throw new IllegalStateException();
        } catch (RuntimeException e) {
            FluidPhysics physics = resolveProfile(player, data);
            int i8 = (int) System.nanoTime();
            if (((i8 ^ i8 >>> 16) & 1) != 0) {
                int i9 = 35 * 35 - 1225;
            } else {
                int i9 = 0x42 & ~0x47;
                int i10 = 54 % 5 - 4;
            }
            PassengerState passenger = PassengerState.capture(player);
            int i9 = (int) System.nanoTime();
            int i10 = 23 + 13;
            if (((i9 ^ i9 >>> 16) & 1) != 0) {
                int i11 = 30 - 27;
                int i12 = 21 * 21 - 441;
            } else {
                int i11 = 31 % 7 - 3;
            }
            boolean vehicleGrounded;
            if (passenger.riding && passenger.vehOnGround) {
                int i11 = 20 >>> 2;
                vehicleGrounded = true;
            } else {
                vehicleGrounded = false;
            }
            boolean onGround = vehicleGrounded;
            double[] predicted = PlayerPhysicsStep.tick(data.getSimVelX(), data.getSimVelY(), data.getSimVelZ(), onGround, physics);
            int i11 = (int) System.nanoTime();
            if (((i11 ^ i11 >>> 16) & 1) != 0) {
                int i12 = 32 * 32 - 1024;
            } else {
                int i12 = 83 % 5 - 3;
            }
            int i12 = (int) System.nanoTime();
            if (((i12 ^ i12 >>> 16) & 1) != 0) {
                int i13 = 22 + 24;
                int i14 = 41 * 41 - 1681;
            } else {
                int i13 = 84 % 5 - 4;
            }
            double d1 = predicted[0];
            double d2 = predicted[1];
            int i13 = (int) System.nanoTime();
            if (((i13 ^ i13 >>> 16) & 1) != 0) {
                int i14 = 20 * 20 - 400;
            } else {
                int i14 = 67 % 6 - 1;
            }
            int i14 = (int) System.nanoTime();
            int i15 = 7 - 24;
            if (((i14 ^ i14 >>> 16) & 1) != 0) {
                int i16 = 45 << 2;
                int i17 = 11 * 11 - 121;
            } else {
                int i16 = 38 % 4 - 2;
            }
            data.setSimVelocity(d1, d2, predicted[2]);
            int i16 = (int) System.nanoTime();
            int i17 = 16 + 5;
            if (((i16 ^ i16 >>> 16) & 1) != 0) {
                int i18 = 3 * 3 - 9;
            } else {
                int i18 = 30 % 3 - 0;
            }
            int i18 = 0xffffff85 | 0xffffffaf;
            data.incrementSimTicks();
            int i19 = (int) System.nanoTime();
            int i20 = 0xffffff80 | 0xffffffd0;
            if (((i19 ^ i19 >>> 16) & 1) != 0) {
                int i21 = 24 * 24 - 576;
            } else {
                int i21 = 0x31 | 0x42;
                int i22 = 65 % 3 - 2;
            }
            double uncertainty = 0.16;
            int i21 = (int) System.nanoTime();
            if (((i21 ^ i21 >>> 16) & 1) != 0) {
                try {
                    throw new IllegalArgumentException();
                } catch (RuntimeException e1) {
                    int i22 = 25 * 25 - 625;
                }
            } else {
                try {
                    throw new IllegalArgumentException();
                } catch (RuntimeException e1) {
                    int i22 = 27 % 8 - 3;
                }
            }
            String s = new String(decodeXor(""), StandardCharsets.UTF_8);
            int i22 = 36 << 4;
            data.setBuffer(s, uncertainty);
            double d3 = predicted[0];
            int i23 = (int) System.nanoTime();
            if (((i23 ^ i23 >>> 16) & 1) != 0) {
                int i24 = 29 * 29 - 841;
            } else {
                int i24 = 55 % 2 - 1;
            }
            double d4 = predicted[1];
            int i24 = (int) System.nanoTime();
            int i25 = 31 + 24;
            if (((i24 ^ i24 >>> 16) & 1) != 0) {
                int i26 = 3 * 3 - 9;
            } else {
                int i26 = 65 % 5 - 0;
            }
            int i26 = 0x13 & 0x15;
            double d5 = predicted[2];
            int i27 = (int) System.nanoTime();
            if (((i27 ^ i27 >>> 16) & 1) != 0) {
                int i28 = 28 * 28 - 784;
            } else {
                int i28 = 15 % 4 - 3;
            }
            int i28 = 4 - 4;
            int i29 = (int) System.nanoTime();
            if (((i29 ^ i29 >>> 16) & 1) != 0) {
                int i30 = 41 << 6;
                int i31 = 28 * 28 - 784;
            } else {
                int i30 = 32 % 6 - 2;
            }
            int i30 = 6 - 18;
            double reportDeviation = DeviationReporter.reportDeviation(d3, d4, d5, ax, ay, az, uncertainty);
            int i31 = (int) System.nanoTime();
            if (((i31 ^ i31 >>> 16) & 1) != 0) {
                int i32 = 38 * 38 - 1444;
            } else {
                int i32 = 83 % 2 - 1;
            }
            double reported = reportDeviation;
            DeviationResult result = new DeviationResult(reported, uncertainty,
                new String(decodeXor(""), StandardCharsets.UTF_8),
                uncertainty,
                true);
            int i32 = (int) System.nanoTime();
            if (((i32 ^ i32 >>> 16) & 1) != 0) {
                int i33 = 20 * 20 - 400;
            } else {
                int i33 = 60 % 4 - 0;
            }
            int i33 = (int) System.nanoTime();
            int i34 = 3 - 12;
            int i35 = 8 - 2;
            if (((i33 ^ i33 >>> 16) & 1) != 0) {
                int i36 = 35 * 35 - 1225;
            } else {
                int i36 = 22 % 8 - 6;
            }
            int i36 = 7 + 17;
            double d6 = predicted[0];
            int i37 = (int) System.nanoTime();
            if (((i37 ^ i37 >>> 16) & 1) != 0) {
                int i38 = 8 * 8 - 64;
            } else {
                int i38 = 35 % 8 - 3;
            }
            double d7 = predicted[1];
            int i38 = (int) System.nanoTime();
            if (((i38 ^ i38 >>> 16) & 1) != 0) {
                int i39 = 42 * 42 - 1764;
            } else {
                int i39 = 31 % 7 - 3;
            }
            return result.withPredicted(d6, d7, predicted[2]);
        }
    }
    private static FluidPhysics resolveProfile(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin != null && plugin.getProtocolVersionAdapter() != null) {
            ClientProfileResolver.ClientProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
            int i = (int) System.nanoTime();
            if (((i ^ i >>> 16) & 1) != 0) {
                int i1 = 18 * 18 - 324;
            } else {
                int i1 = 67 % 2; int i2 = ~0x72 & ~0x4c; int i3 = i1 - 1;
            }
            if (profile != null) {
                int i1 = (int) System.nanoTime();
                if (((i1 ^ i1 >>> 16) & 1) != 0) {
                    int i2 = 27 - 13;
                    int i3 = 38 * 38 - 1444;
                } else {
                    int i2 = 40 % 9; int i3 = ~6 & 0x65; int i4 = i2 - 4;
                }
                if (profile.physics != null) {
                    int i2 = (int) System.nanoTime();
                    int i3 = 6 + 13;
                    if (((i2 ^ i2 >>> 16) & 1) != 0) {
                        try {
                            throw new RuntimeException();
                        } catch (RuntimeException e) {
                    int i4 = 36 >>> 0;
                    int i5 = 38 * 38 - 1444;
                        }
                    } else {
                        int i4 = 82 % 6 - 4;
                    }
                    int i4 = 0x37 & ~0x18;
                    return profile.physics;
                }
            }
            return FluidPhysics.MODERN;
        }
        int i = (int) System.nanoTime();
        if (((i ^ i >>> 16) & 1) != 0) {
            int i1 = 26 * 26 - 676;
        } else {
            int i1 = 30 + 0;
            int i2 = 74 % 7 - 4;
        }
        return FluidPhysics.MODERN;
    }
    // Base64-decodes the input and XORs it with a repeating 16-byte key
    private static byte[] decodeXor(String s) {
        byte[] bs = Base64.getDecoder().decode(s);
        int length = bs.length;
        byte[] bs1 = new byte[16];
        bs1[0] = -124;
        bs1[1] = -98;
        bs1[2] = -29;
        bs1[3] = 66;
        bs1[4] = -16;
        bs1[5] = 48;
        bs1[6] = 15;
        bs1[7] = 16;
        bs1[8] = 45;
        bs1[9] = -6;
        bs1[10] = 46;
        bs1[11] = 15;
        bs1[12] = 22;
        bs1[13] = 24;
        bs1[14] = 48;
        bs1[15] = 21;
        int i = 0;
        while (i < length) {
            bs[i] = (byte) (bs[i] ^ bs1[i % 16]);
            i++;
        }
        return bs;
    }
}
