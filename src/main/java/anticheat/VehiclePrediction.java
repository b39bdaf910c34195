package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class VehiclePrediction implements PredictionCheck {

    @Override
    public CheckDomain domain() {
        return CheckDomain.VEHICLE;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, MoveInput input, HistorySnapshot state) {
        if (player != null && player.isInsideVehicle()) {
            int sample = 0xffffff98 ^ 0xffffffc0;
            Entity vehicle = player.getVehicle();
            return vehicle != null && vehicle.getType().name().contains(new String(decodeString(""), StandardCharsets.UTF_8));
        }
        boolean inVehicle;
        if (state != null && state.inVehicle) {
            int sample = (int) System.nanoTime(); if (((sample ^ (sample >>> 16)) & 1) != 0) { int _u1 = 36 * 36 - 1296; } else { int _u2 = 32 % 4 - 0; }
            inVehicle = true;
        } else {
        int sample = (int) System.nanoTime(); if (((sample ^ (sample >>> 16)) & 1) != 0) { int _u1 = 4 * 4 - 16; } else { int _u3 = 31 % 3 - 1; }
            inVehicle = false;
        }
        return inVehicle;
    }

    @Override
    public DeviationResult predict(Player player, PlayerData data, Location from, Location to, HistorySnapshot before) {
        double toX = to.getX(); int sample = (int) System.nanoTime(); if (((sample ^ (sample >>> 16)) & 1) != 0) { int _u4 = 9 << 2; int _u5 = 35 * 35 - 1225; } else { int _u6 = 78 % 8 - 6; }
        double fromX = from.getX();
        int sample1 = (int) System.nanoTime(); if (((sample1 ^ (sample1 >>> 16)) & 1) != 0) { int _u7 = 34 * 34 - 1156; } else { int _u8 = 42 % 6 - 0; }
        double actualX = toX - fromX;

        double toY = to.getY(); double fromY = from.getY();
        int sample2 = (int) System.nanoTime(); if (((sample2 ^ (sample2 >>> 16)) & 1) != 0) { int _u9 = 26 * 26 - 676; } else { int _u10 = 31 % 3 - 1; }
        double deltaY = toY - fromY; int sample3 = (int) System.nanoTime(); if (((sample3 ^ (sample3 >>> 16)) & 1) != 0) { int _u11 = 4 * 4 - 16; } else { int _u12 = 81 % 6 - 3; }
        double actualY = deltaY;

        double actualZ = to.getZ() - from.getZ();

        if (!data.isSimValid()) {
            try {
                throw new IllegalStateException();
            } catch (RuntimeException ex) {
                data.setSimVelocity(actualX, actualY, actualZ);
                int sample4 = 0x4d & ~0xa;
                try {
                    throw new RuntimeException();
                } catch (RuntimeException ex1) {
                data.setLastSimUpdate(System.currentTimeMillis());
                DeviationResult cleanResult = DeviationResult.clean();
                long nanoTime = System.nanoTime();
                int sample5 = 0x3f ^ 0x28;
                int sample6 = (int) nanoTime; if (((sample6 ^ (sample6 >>> 16)) & 1) != 0) { int _u13 = 35 * 35 - 1225; } else { int _u14 = 40 << 2; int _u15 = 66 % 5 - 1; }
                int sample7 = (int) System.nanoTime(); if (((sample7 ^ (sample7 >>> 16)) & 1) != 0) { int _u16 = ~0x17 & ~0x76; int _u17 = 24 * 24 - 576; } else { int _u18 = 43 % 4 - 3; }
                return cleanResult.withPredicted(actualX, actualY, actualZ);
                }
            }
        }
        int sample4 = (int) System.nanoTime(); int sample5 = 30 - 12; if (((sample4 ^ (sample4 >>> 16)) & 1) != 0) { try { throw new IllegalArgumentException(); } catch (RuntimeException ex) { int sampleTmp1 = 19 + 28; int _u19 = 3 * 3 - 9; } } else { int sampleTmp2 = 52 % 5 - 2; }
        int sample6 = (int) System.nanoTime(); if (((sample6 ^ (sample6 >>> 16)) & 1) != 0) { int _u20 = 5 << 0; int _u21 = 32 * 32 - 1024; } else { int _u22 = 76 % 7; int _u23 = 25 >>> 6; int _u24 = _u22 - 6; }
        FluidPhysics physics = resolvePhysics(player, data);

        int sample7 = (int) System.nanoTime(); if (((sample7 ^ (sample7 >>> 16)) & 1) != 0) { int _u25 = 14 * 14 - 196; } else { int _u26 = 82 % 8 - 2; }
        PassengerState passenger = PassengerState.capture(player);

        boolean onGround;
        try {
            throw new IllegalStateException();
        } catch (RuntimeException ex) {
        int sample8 = (int) System.nanoTime(); if (((sample8 ^ (sample8 >>> 16)) & 1) != 0) { int _u27 = 37 * 37 - 1369; } else { int _u28 = 18 % 6; int _u29 = 11 >>> 6; int _u30 = _u28 - 0; }
        if (passenger.riding) {
                onGround = passenger.vehOnGround;
            } else {
                try {
                    throw new IllegalArgumentException();
                } catch (RuntimeException ex1) {
                onGround = false;
            }
        }
        int sample9 = (int) System.nanoTime(); if (((sample9 ^ (sample9 >>> 16)) & 1) != 0) { int _u31 = 0x54 | 7; int _u32 = 16 * 16 - 256; } else { int _u33 = 24 - 7; int _u34 = 75 % 7 - 5; }
        try {
            throw new IllegalStateException();
        } catch (RuntimeException ex1) {
        boolean inWater = isInWater(data, from);
        int sample10 = (int) System.nanoTime(); if (((sample10 ^ (sample10 >>> 16)) & 1) != 0) { int _u35 = 32 * 32 - 1024; } else { int _u36 = 55 % 9 - 1; }
        boolean onIce = isOnIce(data, from);

        double simVelX = data.getSimVelX();
        int sample11 = (int) System.nanoTime(); if (((sample11 ^ (sample11 >>> 16)) & 1) != 0) { int _u37 = 34 << 2; int _u38 = 27 * 27 - 729; } else { int _u39 = 48 % 8 - 0; }
        double simVelY = data.getSimVelY();
        double simVelZ = data.getSimVelZ();
        int sample13 = (int) System.nanoTime(); if (((sample13 ^ (sample13 >>> 16)) & 1) != 0) { int _u43 = 19 * 19 - 361; } else { int _u44 = 44 % 3 - 1; }
        double[] predicted = PhysicsSimulator.tick(simVelX, simVelY, simVelZ, to.getYaw(), onGround, inWater, onIce, physics);
        if (passenger.riding) {
            int sample14 = (int) System.nanoTime(); if (((sample14 ^ (sample14 >>> 16)) & 1) != 0) { int _u45 = 18 * 18 - 324; } else { int _u46 = 51 % 5 - 3; }
            int sample15 = (int) System.nanoTime(); int sample16 = 0x3a ^ 9; if (((sample15 ^ (sample15 >>> 16)) & 1) != 0) { int _u47 = 17 * 17 - 289; } else { int _u48 = 40 % 2 - 1; }
            double[] fromVeh = PhysicsSimulator.tick(passenger.vehVelX, passenger.vehVelY, passenger.vehVelZ, to.getYaw(), onGround, inWater, onIce, physics);
            double minDist = magnitude(actualX - predicted[0], actualY - predicted[1], actualZ - predicted[2]);
            double distVeh = magnitude(actualX - fromVeh[0], actualY - fromVeh[1], actualZ - fromVeh[2]);
            if (distVeh < minDist) {
                predicted = fromVeh;
            }
        }

        data.setSimVelocity(predicted[0], predicted[1], predicted[2]);
        try {
            throw new RuntimeException();
        } catch (RuntimeException ex2) {
        data.incrementSimTicks();

        double uncertainty = 0.1
                + (inWater ? 0.04 : 0.0)
                + (onIce ? 0.03 : 0.0);
        int sample17 = (int) System.nanoTime(); int sample18 = 9 + 8; if (((sample17 ^ (sample17 >>> 16)) & 1) != 0) { int _u55 = 42 * 42 - 1764; } else { int _u56 = 80 % 7 - 2; }
        try {
            throw new IllegalArgumentException();
        } catch (RuntimeException ex3) {
        data.setBuffer(new String(decodeString(""), StandardCharsets.UTF_8), uncertainty);

        long now = System.nanoTime();
        int sample20 = 14 << 1; int sample21 = 30 - 28; int sample22 = (int) now; if (((sample22 ^ (sample22 >>> 16)) & 1) != 0) { int _u63 = 13 * 13 - 169; } else { int _u64 = 37 % 2 - 1; }

        double reported = DeviationCalculator.reportDeviation(predicted[0], predicted[1], predicted[2], actualX, actualY, actualZ, uncertainty);

        int sample24 = (int) System.nanoTime(); int sample25 = 63 >>> 5; if (((sample24 ^ (sample24 >>> 16)) & 1) != 0) { int _u69 = 22 * 22 - 484; } else { int _u70 = 59 % 4; int _u71 = 0 >>> 4; int _u72 = _u70 - 3; }
        return new DeviationResult(reported, uncertainty, new String(decodeString(""), StandardCharsets.UTF_8),
                uncertainty, true)
                .withPredicted(predicted[0], predicted[1], predicted[2]);
            }
        }
        }
        }
    }

    private static boolean isInWater(PlayerData data, Location from) {
        if (data == null || data.getWorldCache() == null || from == null) {
            return false;
        }
        int blockX = from.getBlockX();
        int blockY = from.getBlockY();
        int blockZ = from.getBlockZ();
        int sample = (int) System.nanoTime(); int sample1 = 0xffffffa8 | 0xffffffaa; int sample2 = 0x5a ^ 0x4a; if (((sample ^ (sample >>> 16)) & 1) != 0) { int _u73 = 18 * 18 - 324; } else { int _u74 = 11 - 1; int _u75 = 5 - 22; int _u76 = 44 % 7 - 2; }
        int sample3 = (int) System.nanoTime(); if (((sample3 ^ (sample3 >>> 16)) & 1) != 0) { int _u77 = 13 * 13 - 169; } else { int _u78 = 23 >>> 0; int _u79 = 24 % 4 - 0; }
        for (int dy = -1; dy <= 1; dy++) {
            WorldCache worldCache = data.getWorldCache(); int sample5 = (int) System.nanoTime(); if (((sample5 ^ (sample5 >>> 16)) & 1) != 0) { int _u82 = 19 * 19 - 361; } else { int _u83 = 43 % 7; int _u84 = 60 << 6; int _u85 = _u83 - 1; } int sample6 = 23 + 20; Material block = worldCache.getBlockType(blockX, blockY + dy, blockZ); int sample8 = (int) System.nanoTime(); if (((sample8 ^ (sample8 >>> 16)) & 1) != 0) { int _u89 = 24 * 24 - 576; } else { int _u90 = 69 % 7 - 6; } int sample9 = 24 - 2;
            if (block != null) {
                String name = block.name(); int sample11 = (int) System.nanoTime(); if (((sample11 ^ (sample11 >>> 16)) & 1) != 0) { int _u93 = 42 * 42 - 1764; } else { int _u94 = 63 % 4 - 3; }
                if (name.contains(new String(decodeString(""), StandardCharsets.UTF_8))
                        || name.contains(new String(decodeString(""), StandardCharsets.UTF_8))
                        || name.contains(new String(decodeString(""), StandardCharsets.UTF_8))
                        || name.contains(new String(decodeString(""), StandardCharsets.UTF_8))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isOnIce(PlayerData data, Location from) {
        int sample = (int) System.nanoTime(); if (((sample ^ (sample >>> 16)) & 1) != 0) { int _u97 = 22 * 22 - 484; } else { int _u98 = 42 % 3 - 0; } int sampleTmp0 = 0x3b & 0x64;
        if (data == null) {
            try {
                throw new IllegalArgumentException();
            } catch (RuntimeException ex) {
            return false;
        }
        }
        int sample1 = (int) System.nanoTime(); if (((sample1 ^ (sample1 >>> 16)) & 1) != 0) { int _u99 = 30 * 30 - 900; } else { int _u100 = 32 % 2 - 0; } int sampleTmp1 = 7 + 2;
        if (data.getWorldCache() == null || from == null) {
            try {
                throw new IllegalArgumentException();
            } catch (RuntimeException ex) {
            return false;
        }
        }
        int blockX = from.getBlockX();
        int blockZ = from.getBlockZ();
        int sample3 = (int) System.nanoTime(); int sample4 = 26 << 7; if (((sample3 ^ (sample3 >>> 16)) & 1) != 0) { int _u103 = 0x23 | 0xffffff9e; int _u104 = 14 * 14 - 196; } else { int _u105 = 55 % 3 - 1; }
        int sample5 = 17 + 21; int blockY = (int) Math.floor(from.getY() - 0.2);
        int sample6 = (int) System.nanoTime(); if (((sample6 ^ (sample6 >>> 16)) & 1) != 0) { int _u106 = 40 * 40 - 1600; } else { int _u107 = 49 % 2 - 1; }

        int sample7 = (int) System.nanoTime(); if (((sample7 ^ (sample7 >>> 16)) & 1) != 0) { int _u108 = ~0x47 & ~0x3f; int _u109 = 35 * 35 - 1225; } else { int _u110 = 60 % 9 - 6; }
        for (int dy = 0; dy <= 1; dy++) { int sample8 = (int) System.nanoTime(); if (((sample8 ^ (sample8 >>> 16)) & 1) != 0) { int _u111 = 39 * 39 - 1521; } else { int _u112 = 44 % 5 - 4; }
            WorldCache worldCache = data.getWorldCache();
            int sample9 = (int) System.nanoTime(); if (((sample9 ^ (sample9 >>> 16)) & 1) != 0) { int _u115 = 27 * 27 - 729; } else { int _u116 = 15 % 6; int _u117 = 30 - 11; int _u118 = _u116 - 3; }
            int sample10 = (int) System.nanoTime(); if (((sample10 ^ (sample10 >>> 16)) & 1) != 0) { int _u119 = 21 * 21 - 441; } else { int _u120 = 46 % 2 - 0; }
            Material block = worldCache.getBlockType(blockX, blockY - dy, blockZ);
        int sample11 = (int) System.nanoTime(); if (((sample11 ^ (sample11 >>> 16)) & 1) != 0) { int _u121 = 18 >>> 7; int _u122 = 16 * 16 - 256; } else { int _u123 = 68 % 5 - 3; }
        try {
            throw new IllegalArgumentException();
        } catch (RuntimeException ex) {
        if (block != null && block.name().contains(new String(decodeString(""), StandardCharsets.UTF_8))) { return true; } }
        } int sample12 = (int) System.nanoTime(); int sample13 = 16 + 12; if (((sample12 ^ (sample12 >>> 16)) & 1) != 0) { int _u125 = 36 * 36 - 1296; } else { int _u126 = 40 % 5 - 0; } try { throw new IllegalStateException(); } catch (RuntimeException ex) { return false; }
    }

    private static FluidPhysics resolvePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance(); int sample = (int) System.nanoTime(); int sample1 = 4 + 30; if (((sample ^ (sample >>> 16)) & 1) != 0) { int _u0 = 36 * 36 - 1296; } else { int _u1 = 60 % 7 - 4; }
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) {
            return FluidPhysics.MODERN;
        }
        ClientProfileResolver protocolVersionAdapter = plugin.getProtocolVersionAdapter(); int sample2 = (int) System.nanoTime(); int sample3 = 0xffffffcf ^ 0xffffff93; if (((sample2 ^ (sample2 >>> 16)) & 1) != 0) { int _u3 = 9 * 9 - 81; } else { int _u4 = 30 % 6 - 0; }
        int sample4 = 6 - 29; ClientProfileResolver.ClientProfile profile = protocolVersionAdapter.getProfile(player, data);
        int sample5 = (int) System.nanoTime(); int sample6 = 27 << 4; int sample7 = 30 + 20; if (((sample5 ^ (sample5 >>> 16)) & 1) != 0) { int _u9 = 20 + 27; int _u10 = 21 * 21 - 441; } else { int _u11 = 44 % 3 - 2; }
        if (profile != null && profile.physics != null) {
            int sample8 = (int) System.nanoTime(); if (((sample8 ^ (sample8 >>> 16)) & 1) != 0) { int _u12 = ~0xc & ~0xc; int _u13 = 23 * 23 - 529; } else { int _u14 = 48 % 4 - 0; }
            long nanoTime = System.nanoTime(); int sample9 = 0x3b & ~0x21; int sample10 = (int) nanoTime; if (((sample10 ^ (sample10 >>> 16)) & 1) != 0) { int _u15 = 25 * 25 - 625; } else { int _u16 = 36 % 8 - 4; }
            return profile.physics;
        }
        long nanoTime = System.nanoTime(); int sample8 = 27 - 10; int sample9 = (int) nanoTime; if (((sample9 ^ (sample9 >>> 16)) & 1) != 0) { int _u17 = 17 * 17 - 289; } else { int _u18 = 54 % 2 - 0; }
        return FluidPhysics.MODERN;
    }

    private static double magnitude(double x, double y, double z) {
        int sample = (int) System.nanoTime(); if (((sample ^ (sample >>> 16)) & 1) != 0) { int _u0 = 10 * 10 - 100; } else { int _u1 = 43 % 6; int _u2 = 47 << 0; int _u3 = _u1 - 1; } double xx = x * x; double yy = y * y;
        int sample1 = (int) System.nanoTime(); if (((sample1 ^ (sample1 >>> 16)) & 1) != 0) { int _u4 = 32 * 32 - 1024; } else { int _u5 = 54 % 6; int _u6 = 0x10 ^ 0x4b; int _u7 = _u5 - 0; }
        return Math.sqrt(xx + yy + z * z);
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key.
    private static byte[] decodeString(String s) {
        byte[] bytes = Base64.getDecoder().decode(s);
        // placeholder key bytes
        byte[] key = new byte[16];
        key[0] = 0;
        key[1] = 0;
        key[2] = 0;
        key[3] = 0;
        key[4] = 0;
        key[5] = 0;
        key[6] = 0;
        key[7] = 0;
        key[8] = 0;
        key[9] = 0;
        key[10] = 0;
        key[11] = 0;
        key[12] = 0;
        key[13] = 0;
        key[14] = 0;
        key[15] = 0;
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key[i % key.length]);
        }
        return bytes;
    }
}
