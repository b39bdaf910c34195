package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class VectorPredictor {
    private static final ConcurrentHashMap<UUID, PlayerState> playerStates = new ConcurrentHashMap<>();

    public static class PlayerState {
        public Vector lastVelocity = new Vector(0, 0, 0);
        public boolean wasOnGround = true;
        public int airTicks = 0;
        public int groundTicks = 0;
        public long lastUpdateTime = System.currentTimeMillis();
        public double lastJumpY = 0;
        public int consecutiveAirMismatch = 0;
    }

    public static class PredictionResult {
        public final Vector expectedVelocity;
        public final double vectorDeviation;
        public final double horizontalDeviation;
        public final double verticalDeviation;
        public final boolean isZeroToleranceEligible;

        public PredictionResult(Vector expectedVelocity, double vectorDeviation,
                                double horizontalDeviation, double verticalDeviation,
                                boolean isZeroToleranceEligible) {
            this.expectedVelocity = expectedVelocity;
            this.vectorDeviation = vectorDeviation;
            this.horizontalDeviation = horizontalDeviation;
            this.verticalDeviation = verticalDeviation;
            this.isZeroToleranceEligible = isZeroToleranceEligible;
        }
    }

    public static PredictionResult predict(Player player, PlayerData data,
                                           Location from, Location to,
                                           double uncertainty) {
        if (player == null || data == null || from == null || to == null) {
            return new PredictionResult(new Vector(0, 0, 0), 0, 0, 0, false);
        }

        UUID uuid = player.getUniqueId();
        PlayerState state = playerStates.computeIfAbsent(uuid, k -> new PlayerState());

        Vector actualMovement = new Vector(to.getX() - from.getX(), to.getY() - from.getY(), to.getZ() - from.getZ());
        WorldCache cache = data.getWorldCache();

        boolean currentOnGround = CollisionUtil.isOnGround(cache, to.getX(), to.getY(), to.getZ()) || data.isActuallyOnGround();
        boolean inClimbable = isClimbingNearby(data, from) || isClimbingNearby(data, to);

        if (currentOnGround) {
            state.groundTicks++;
            state.airTicks = 0;
            state.consecutiveAirMismatch = 0;
        } else {
            state.airTicks++;
            state.groundTicks = 0;
        }

        double slipperiness = getSlipperiness(data, from, state.wasOnGround);

        Vector expectedVelocity = computeExpectedVelocity(
                player,
                data,
                state,
                actualMovement,
                slipperiness,
                currentOnGround,
                inClimbable
        );

        Vector diff = actualMovement.clone().subtract(expectedVelocity);
        double vectorDeviation = diff.length();
        double horizontalDeviation = Math.sqrt(diff.getX() * diff.getX() + diff.getZ() * diff.getZ());
        double verticalDeviation = Math.abs(diff.getY());

        // Allow some extra slack on climbable surfaces.
        if (inClimbable) {
            horizontalDeviation = Math.max(0, horizontalDeviation - 0.02);
            verticalDeviation = Math.max(0, verticalDeviation - 0.03);
            vectorDeviation = Math.sqrt(horizontalDeviation * horizontalDeviation + verticalDeviation * verticalDeviation);
        }

        // Detecta discrepancia vertical sostenida en aire
        boolean airSustainedRise = !currentOnGround
                && verticalDeviation > 0.08
                && state.airTicks > 2
                && !inClimbable;

        if (airSustainedRise) {
            state.consecutiveAirMismatch++;
        } else if (currentOnGround) {
            state.consecutiveAirMismatch = 0;
        }

        boolean isZeroToleranceEligible = uncertainty <= 0.008
                && state.airTicks > 2
                && state.consecutiveAirMismatch >= 2
                && !data.isVelocityExempt()
                && !data.isTeleportExempt()
                && !player.isGliding()
                && !GameModes.inVehicle(player)
                && !inClimbable;

        // Guardar estado al final
        state.lastVelocity = actualMovement.clone();
        state.wasOnGround = currentOnGround;
        state.lastUpdateTime = System.currentTimeMillis();

        if (actualMovement.getY() > 0.3) {
            state.lastJumpY = actualMovement.getY();
        }

        return new PredictionResult(
                expectedVelocity,
                vectorDeviation,
                horizontalDeviation,
                verticalDeviation,
                isZeroToleranceEligible
        );
    }

    private static Vector computeExpectedVelocity(Player player, PlayerData data, PlayerState state,
                                                  Vector actualMovement, double slipperiness,
                                                  boolean currentOnGround, boolean inClimbable) {
        FluidPhysics fluidPhysics = resolvePhysics(player, data);
        double vx = state.lastVelocity.getX();
        double vy = state.lastVelocity.getY();
        double vz = state.lastVelocity.getZ();

        if (state.wasOnGround) {
            double friction = fluidPhysics.airDragXZ * slipperiness;
            vx *= friction;
            vz *= friction;
        } else {
            vx *= fluidPhysics.airDragXZ;
            vz *= fluidPhysics.airDragXZ;
        }

        double walkSpeed = 0.1;
        float bukkitWalkSpeed = player.getWalkSpeed();
        if (bukkitWalkSpeed != 0.2f) {
            walkSpeed *= (bukkitWalkSpeed / 0.2f);
        }

        if (player.hasPotionEffect(org.bukkit.potion.PotionEffectType.SPEED)) {
            walkSpeed *= (1.0 + 0.2 * (player.getPotionEffect(org.bukkit.potion.PotionEffectType.SPEED).getAmplifier() + 1));
        }

        if (player.hasPotionEffect(org.bukkit.potion.PotionEffectType.SLOWNESS)) {
            walkSpeed *= Math.max(0.0, 1.0 - 0.15 * (player.getPotionEffect(org.bukkit.potion.PotionEffectType.SLOWNESS).getAmplifier() + 1));
        }

        boolean isSprinting = player.isSprinting();
        double accel = state.wasOnGround
                ? MovementPhysics2.groundAcceleration(walkSpeed, slipperiness, isSprinting)
                : MovementPhysics2.airAcceleration(isSprinting);

        if (player.isSneaking()) {
            accel *= 0.3;
        }

        double horizontalLengthSq = actualMovement.getX() * actualMovement.getX()
                + actualMovement.getZ() * actualMovement.getZ();
        double horizontalLength = Math.sqrt(horizontalLengthSq);

        if (horizontalLength > 0.0001) {
            double inv = 1.0 / horizontalLength;
            double dirX = actualMovement.getX() * inv;
            double dirZ = actualMovement.getZ() * inv;
            double appliedAccel = Math.min(accel, horizontalLength + 0.0001);
            vx += dirX * appliedAccel;
            vz += dirZ * appliedAccel;
        }

        if (currentOnGround) {
            if (vy < 0) vy = 0;

            if (actualMovement.getY() > 0.35) {
                double baseJump = fluidPhysics.jumpMotion;
                if (player.hasPotionEffect(org.bukkit.potion.PotionEffectType.JUMP_BOOST)) {
                    int amp = player.getPotionEffect(org.bukkit.potion.PotionEffectType.JUMP_BOOST).getAmplifier();
                    baseJump += (amp + 1) * 0.1;
                }
                vy = baseJump;

                if (isSprinting) {
                    float yaw = player.getLocation().getYaw() * 0.017453292f;
                    vx -= Math.sin(yaw) * fluidPhysics.sprintJumpBoost;
                    vz += Math.cos(yaw) * fluidPhysics.sprintJumpBoost;
                }
            }
        } else {
            boolean applyGravity = player.hasGravity();

            boolean slowFalling = false;
            if (player.hasPotionEffect(org.bukkit.potion.PotionEffectType.LEVITATION)) {
                int amp = player.getPotionEffect(org.bukkit.potion.PotionEffectType.LEVITATION).getAmplifier();
                vy = MovementPhysics2.applyLevitation(vy, amp);
            } else {
                slowFalling = player.hasPotionEffect(org.bukkit.potion.PotionEffectType.SLOW_FALLING) && vy <= 0;
                vy = fluidPhysics.endOfTickVertical(vy, applyGravity, slowFalling);
                if (player.hasPotionEffect(org.bukkit.potion.PotionEffectType.SLOW_FALLING)) {
                    vy = Math.max(vy, -0.04);
                }
            }

            // Terminal velocity
            if (vy < -3.92) vy = -3.92;
        }

        if (inClimbable) {
            vx = clamp(vx, -fluidPhysics.climbHorizontalClamp, fluidPhysics.climbHorizontalClamp);
            vz = clamp(vz, -fluidPhysics.climbHorizontalClamp, fluidPhysics.climbHorizontalClamp);
            if (vy < -fluidPhysics.climbVerticalClamp) {
                vy = -fluidPhysics.climbVerticalClamp;
            }
            if (player.isSneaking()) {
                if (vy < 0) vy = 0;
            }
        }

        if (player.isGliding()) {
            float pitch = player.getLocation().getPitch();
            double lookFactor = -Math.sin(Math.toRadians(pitch));
            double boost = lookFactor * 0.5;

            vy += boost * 0.1;
            vx *= fluidPhysics.elytraDrag;
            vz *= fluidPhysics.elytraDrag;
            vy *= fluidPhysics.airDragY;
        }

        return new Vector(
                fluidPhysics.clampMin(vx),
                fluidPhysics.clampMin(vy),
                fluidPhysics.clampMin(vz)
        );
    }

    private static FluidPhysics resolvePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) {
            return FluidPhysics.MODERN;
        }
        ClientProfileResolver.ClientProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
        if (profile != null && profile.physics != null) {
            return profile.physics;
        }
        return FluidPhysics.MODERN;
    }

    private static double getSlipperiness(PlayerData data, Location loc, boolean wasOnGround) {
        if (!wasOnGround) return 0.6;

        Material blockUnder = data.getWorldCache().getBlockType(loc.getBlockX(), loc.getBlockY() - 1, loc.getBlockZ());
        if (blockUnder == null) return 0.6;

        return MovementPhysics2.slipperinessFor(blockUnder.name());
    }

    private static boolean isClimbingNearby(PlayerData data, Location loc) {
        WorldCache cache = data.getWorldCache();
        Material atFeet = cache.getBlockType(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        Material above = data.getWorldCache().getBlockType(loc.getBlockX(), loc.getBlockY() + 1, loc.getBlockZ());
        return isClimbableMaterial(atFeet) || isClimbableMaterial(above);
    }

    private static boolean isClimbableMaterial(Material mat) {
        if (mat == null) return false;
        if (mat == Material.LADDER || mat == Material.VINE || mat == Material.SCAFFOLDING) return true;
        String name = mat.name();
        if (name.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))) return true;
        if (name.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))) return true;
        if (name.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))) return true;
        return name.contains(new String(decodeBytes(""), StandardCharsets.UTF_8));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public static void cleanup(UUID uuid) {
        playerStates.remove(uuid);
    }

    private static byte[] decodeBytes(String value) {
        byte[] encoded = Base64.getDecoder().decode(value);
        byte[] k = new byte[16]; // placeholder key
        byte[] out = new byte[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            out[i] = (byte) (encoded[i] ^ k[i % k.length]);
        }
        return out;
    }
}
