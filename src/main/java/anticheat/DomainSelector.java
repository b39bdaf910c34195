package anticheat;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class DomainSelector {

    private DomainSelector() {
    }

    public static CheckDomain select(Player player, PlayerData data) {
        return select(player, data, null, data != null ? data.predicted() : null);
    }

    public static CheckDomain select(Player player, PlayerData data, MoveInput moveInput, HistorySnapshot snapshot) {
        if (player != null && player.isRiptiding()) {
            return CheckDomain.RIPTIDE;
        }
        if (snapshot != null && snapshot.riptiding) {
            return CheckDomain.RIPTIDE;
        }
        if (data != null && System.currentTimeMillis() - data.getLastRiptideTime() < 2500L) {
            return CheckDomain.RIPTIDE;
        }

        if (player != null && GameModes.inVehicle(player)) {
            return CheckDomain.VEHICLE;
        }
        if (snapshot != null && snapshot.inVehicle) {
            return CheckDomain.VEHICLE;
        }
        if (player != null && player.isGliding()) {
            return CheckDomain.ELYTRA;
        }
        if (snapshot != null && snapshot.gliding) {
            return CheckDomain.ELYTRA;
        }
        if (data != null && data.getWorldCache() != null) {
            int bx;
            int by;
            int bz;
            if (moveInput != null) {
                bx = (int) Math.floor(moveInput.x());
                by = (int) Math.floor(moveInput.y());
                bz = (int) Math.floor(moveInput.z());
            } else if (player != null) {
                bx = player.getLocation().getBlockX();
                by = player.getLocation().getBlockY();
                bz = player.getLocation().getBlockZ();
            } else {
                bx = by = bz = 0;
            }
            org.bukkit.Material feet = data.getWorldCache().getBlockType(bx, by, bz);
            org.bukkit.Material head = data.getWorldCache().getBlockType(bx, by + 1, bz);
            if (feet == org.bukkit.Material.LAVA || head == org.bukkit.Material.LAVA) {
                return CheckDomain.LAVA;
            }
            if (data.getWorldCache().isLiquid(bx, by, bz) || data.getWorldCache().isLiquid(bx, by + 1, bz)) {
                return CheckDomain.WATER;
            }
        }
        if (data != null) {
            if (data.isLastKnownSwimming()) {
                return CheckDomain.WATER;
            }
            if (data.getTickCount() - data.getLastLiquidTick() < 5) {
                return CheckDomain.WATER;
            }
        }
        if (snapshot != null && snapshot.swimming) {
            return CheckDomain.WATER;
        }
        return CheckDomain.GROUND_AIR;
    }

    public static PredictionCheck specialized(CheckDomain domain) {
        return specialized(domain, null);
    }

    public static PredictionCheck specialized(CheckDomain domain, PlayerData data) {
        if (data != null && data.isBedrockPlayer()) {
            if (domain == CheckDomain.WATER) return new LiquidPredictor(false);
            if (domain == CheckDomain.LAVA) return new LiquidPredictor(true);
            if (domain == CheckDomain.ELYTRA) return new ElytraPredictor();
            if (domain == CheckDomain.GROUND_AIR || domain == CheckDomain.VEHICLE) return new BedrockGroundAirPredictor();
            return null;
        }
        if (domain == CheckDomain.WATER) {
            if (lacksSwimmingMechanic(data)) {
                return new PhysicsPredictionCheck();
            }
            return new FluidPredictor(false);
        }
        if (domain == CheckDomain.LAVA) return new FluidPredictor(true);
        if (domain == CheckDomain.ELYTRA) return new ElytraPredictor2();
        
        if (domain == CheckDomain.VEHICLE) {
            if (isRidingVehicle(data)) {
                return new VehiclePrediction();
            }
            if (isInAnyVehicleType(data)) {
                return new VehiclePredictionCheck2();
            }
            if (hasVehicleMatchA(data)) return new VehiclePredictionCheck();
            if (hasVehicleMatchB(data)) return new VehicleCheck4();
            if (hasVehicleMatchC(data)) return new VehiclePredictionCheck3();
            if (hasVehicleMatchD(data)) return new VehicleCheck2();
            if (hasVehicleMatchE(data)) return new VehicleCheck();
            if (hasVehicleMatchF(data)) return new VehicleCheck3();
            return new VehicleFallbackPhysics();
        }
        
        if (domain == CheckDomain.RIPTIDE) return new RiptidePrediction();
        if (domain == CheckDomain.GROUND_AIR) return new GroundAirCheck();
        return null;
    }

    // True when the client's protocol profile lacks the swimming mechanic.
    private static boolean lacksSwimmingMechanic(PlayerData data) {
        if (data == null) return false;
        try {
            com.alpha.novaac.Main plugin = com.alpha.novaac.Main.getInstance();
            if (plugin == null || plugin.getProtocolVersionAdapter() == null) return false;
            ClientProfileResolver.ClientProfile profile = plugin.getProtocolVersionAdapter().getProfile(data.getPlayer(), data);
            if (profile != null && !profile.supportsSwimmingMechanic) return true;
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean isRidingVehicle(PlayerData data) {
        if (data == null) return false;
        try {
            Player player = data.getPlayer();
            if (player != null && player.isInsideVehicle()) {
                Entity vehicle = player.getVehicle();
                if (vehicle != null) {
                    String n = vehicle.getType().name();
                    return n.contains(new String(decodeBase64Xor(""), java.nio.charset.StandardCharsets.UTF_8));
                }
            }
        } catch (Throwable t) {
        }
        return false;
    }

    private static boolean isVehicleOfType(PlayerData data, String substring) {
        if (data == null) return false;
        try {
            Player player = data.getPlayer();
            if (player != null && player.isInsideVehicle()) {
                Entity vehicle = player.getVehicle();
                if (vehicle != null) {
                    String n = vehicle.getType().name();
                    return n.toUpperCase(java.util.Locale.ROOT).contains(substring);
                }
            }
        } catch (Throwable t) {
        }
        return false;
    }

    private static boolean isInAnyVehicleType(PlayerData data) {
        if (isVehicleOfType(data, new String(decodeBase64Xor(""), java.nio.charset.StandardCharsets.UTF_8))) return true;
        if (isVehicleOfType(data, new String(decodeBase64Xor(""), java.nio.charset.StandardCharsets.UTF_8))) return true;
        if (isVehicleOfType(data, new String(decodeBase64Xor(""), java.nio.charset.StandardCharsets.UTF_8))) return true;
        if (isVehicleOfType(data, new String(decodeBase64Xor(""), java.nio.charset.StandardCharsets.UTF_8))) return true;
        if (isVehicleOfType(data, new String(decodeBase64Xor(""), java.nio.charset.StandardCharsets.UTF_8))) return true;
        return false;
    }

    private static boolean hasVehicleMatchA(PlayerData data) {
        return isVehicleOfType(data, new String(decodeBase64Xor(""), java.nio.charset.StandardCharsets.UTF_8));
    }

    private static boolean hasVehicleMatchB(PlayerData data) {
        return isVehicleOfType(data, new String(decodeBase64Xor(""), java.nio.charset.StandardCharsets.UTF_8));
    }

    private static boolean hasVehicleMatchC(PlayerData data) {
        return isVehicleOfType(data, new String(decodeBase64Xor(""), java.nio.charset.StandardCharsets.UTF_8));
    }

    private static boolean hasVehicleMatchD(PlayerData data) {
        return isVehicleOfType(data, new String(decodeBase64Xor(""), java.nio.charset.StandardCharsets.UTF_8));
    }

    private static boolean hasVehicleMatchE(PlayerData data) {
        return isVehicleOfType(data, new String(decodeBase64Xor(""), java.nio.charset.StandardCharsets.UTF_8)) ||
               isVehicleOfType(data, new String(decodeBase64Xor(""), java.nio.charset.StandardCharsets.UTF_8));
    }

    private static boolean hasVehicleMatchF(PlayerData data) {
        return isVehicleOfType(data, new String(decodeBase64Xor(""), java.nio.charset.StandardCharsets.UTF_8));
    }

    // Decodes Base64 and XORs the bytes with a repeating 16-byte key.
    private static byte[] decodeBase64Xor(String b64) {
        byte[] arr = java.util.Base64.getDecoder().decode(b64);
        int len = arr.length;
        byte[] key = new byte[16];
        for (int i = 0; i < len; i++) {
            arr[i] = (byte) (arr[i] ^ key[i % key.length]);
        }
        return arr;
    }
}
