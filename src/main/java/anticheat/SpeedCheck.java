package anticheat;

import com.alpha.novaac.Main;
import java.nio.charset.StandardCharsets;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Flags horizontal movement on speed-reducing blocks that is faster than
 * vanilla friction and acceleration allow.
 */
public final class SpeedCheck extends AbstractCheck {

    private boolean checkSlowSurfaceSpeed(Player player, PlayerData data, MovementContext ctx, Location from) {
        if (player != null && data != null && ctx != null && from != null) {
            if (!data.isVelocityExempt() && !data.isMovementExempt() && !data.isLagSpiking() && !data.isTeleportExempt()
                    && !data.isMobile()) {
                if (!VehicleUtil.inVehicle(player) && !player.isFlying() && !player.isGliding() && !player.isRiptiding()
                        && !player.isSwimming()) {
                    // Grounded if the player, the previous snapshot or the next snapshot is on the ground
                    boolean grounded = player.isOnGround()
                            || (ctx.beforeRef() != null && ctx.beforeRef().onGround)
                            || (ctx.afterRef() != null && ctx.afterRef().onGround);
                    if (!grounded) {
                        data.decrementBuffer(new String(decodeStringBytes(""), StandardCharsets.UTF_8), 0.5);
                        return false;
                    }

                    Material support = getSupportMaterial(player);
                    Material previousSupport = null;
                    try {
                        World world = player.getWorld();
                        previousSupport = world.getBlockAt(from.getBlockX(), (int) Math.floor(from.getY() - 0.5000001),
                                from.getBlockZ()).getType();
                    } catch (Throwable e) {}

                    if (!isBlockSpeedFactorSlow(support) && !isBlockSpeedFactorSlow(previousSupport)) {
                        data.decrementBuffer(new String(decodeStringBytes(""), StandardCharsets.UTF_8), 0.35);
                        return false;
                    }

                    double clientH = Math.hypot(ctx.clientDx(), ctx.clientDz());
                    if (Double.isFinite(clientH) && !(clientH < 0.06)) {
                        if (hasSoulSandBoost(player)
                                && (support == Material.SOUL_SAND || support == Material.SOUL_SOIL
                                        || previousSupport == Material.SOUL_SAND || previousSupport == Material.SOUL_SOIL)) {
                            data.decrementBuffer(new String(decodeStringBytes(""), StandardCharsets.UTF_8), 0.7);
                            return false;
                        }

                        // Horizontal speed of the previous client delta, if recorded
                        double previousH = 0.0;
                        try {
                            DeltaHistory history = data.clientDeltaHistory();
                            if (history != null && history.size() >= 2) {
                                DeltaHistory.Entry previous = history.get(1);
                                if (previous != null) {
                                    previousH = Math.hypot(previous.clientDx, previous.clientDz);
                                }
                            }
                        } catch (Throwable e) {}
                        if (previousH <= 1e-05) {
                            previousH = data.getLastHorizontalDistance();
                        }

                        if (Double.isFinite(previousH) && !(previousH <= 0.04)) {
                            boolean sprinting = player.isSprinting() || data.isLastDeclaredSprint();
                            boolean sneaking = player.isSneaking() || data.isLastDeclaredSneak();
                            SpeedModifiers.Result mods = SpeedModifiers.compute(player, data, from, PhysicsMode.MODERN);
                            double attribute = resolveMovementSpeedAttribute(player, mods);
                            double slipperiness = MovementPhysics.slipperinessFor((support != null ? support : previousSupport)
                                    .name());
                            double friction = slipperiness * 0.9100000262260437;
                            double accel = MovementPhysics.groundAcceleration(attribute, slipperiness, sprinting);
                            if (sneaking) {
                                accel *= 0.3;
                            }
                            double blockFactor = 0.4;

                            // Maximum speed with the slow block applied vs. without it
                            double vanillaMax = previousH * friction + accel * blockFactor;
                            double noSlowReference = previousH * friction + accel;

                            double pingAllowance = Math.min(0.04, Math.max(0.0, (data.getPing() - 60) * 0.0002));
                            double tolerance = 0.025 + pingAllowance;
                            boolean surfaceTransition = support != previousSupport;
                            if (surfaceTransition) {
                                tolerance += 0.08;
                            }
                            double excess = clientH - vanillaMax - tolerance;
                            double noSlowRatio = noSlowReference > 1e-05 ? clientH / noSlowReference : 0.0;

                            boolean blockIsSoul = support == Material.SOUL_SAND || support == Material.SOUL_SOIL
                                    || previousSupport == Material.SOUL_SAND || previousSupport == Material.SOUL_SOIL;
                            if (blockIsSoul && clientH < 0.3) {
                                data.decrementBuffer(new String(decodeStringBytes(""), StandardCharsets.UTF_8), 0.7);
                                return false;
                            }

                            double requiredExcess = blockIsSoul ? 0.14 : 0.05;
                            if (surfaceTransition && blockIsSoul) {
                                requiredExcess = 0.22;
                            }
                            double requiredRatio = blockIsSoul ? 1.55 : 0.58;
                            double minClient = blockIsSoul ? 0.28 : 0.095;

                            boolean bypass = excess > requiredExcess && noSlowRatio > requiredRatio
                                    && clientH > Math.max(minClient, vanillaMax + (blockIsSoul ? 0.08 : 0.045));
                            if (!bypass) {
                                data.decrementBuffer(new String(decodeStringBytes(""), StandardCharsets.UTF_8), 0.35);
                                return false;
                            }

                            double add = 0.85 + Math.min(1.8, excess * 6.0);
                            if (clientH > 0.26) {
                                add += 0.45;
                            }
                            if (sprinting && !blockIsSoul) {
                                add += 0.15;
                            }
                            if (blockIsSoul) {
                                add *= 0.65;
                            }
                            data.incrementBuffer(new String(decodeStringBytes(""), StandardCharsets.UTF_8), add);

                            double alertAt = blockIsSoul ? 6.5 : 3.5;
                            double buffer = data.getBuffer(new String(decodeStringBytes(""), StandardCharsets.UTF_8));
                            if (buffer >= alertAt) {
                                String block = blockIsSoul ? new String(decodeStringBytes(""), StandardCharsets.UTF_8)
                                        : new String(decodeStringBytes(""), StandardCharsets.UTF_8);
                                Main main = plugin();
                                String name = new String(decodeStringBytes(""), StandardCharsets.UTF_8);
                                String format = new String(decodeStringBytes(""),
                                        StandardCharsets.UTF_8);
                                main.sendAlert(player, name, String.format(format, block, clientH, vanillaMax,
                                        noSlowReference, excess, noSlowRatio), null);
                                data.setBuffer(new String(decodeStringBytes(""), StandardCharsets.UTF_8), 1.0);
                                data.setBuffer(new String(decodeStringBytes(""), StandardCharsets.UTF_8),
                                        1.0);
                                data.setBuffer(new String(decodeStringBytes(""), StandardCharsets.UTF_8), 1.0);
                                return true;
                            }
                            return false;
                        }
                        data.decrementBuffer(new String(decodeStringBytes(""), StandardCharsets.UTF_8), 0.4);
                        return false;
                    }
                    data.decrementBuffer(new String(decodeStringBytes(""), StandardCharsets.UTF_8), 0.45);
                    return false;
                }
            }
            data.decrementBuffer(new String(decodeStringBytes(""), StandardCharsets.UTF_8), 0.8);
            return false;
        }
        return false;
    }
}
