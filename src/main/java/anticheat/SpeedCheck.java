package anticheat;

import com.alpha.novaac.Main;
import java.nio.charset.StandardCharsets;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import java.util.Base64;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Flags horizontal movement on speed-reducing blocks that is faster than
 * vanilla friction and acceleration allow.
 */
public final class SpeedCheck extends Check2 {

    public SpeedCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return "NoSlow";
    }

    @Override
    public String category() {
        return "movement";
    }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    /**
     * Runs the slow-surface check on the predicted move: from its recorded start (the server's
     * position when there is none) to the client's reported end.
     */
    @Override
    public void onPostPrediction(PredictionContext ctx) {
        Player player = player();
        if (ctx == null || player == null || data == null || plugin() == null) return;
        HistorySnapshot before = ctx.beforeRef();
        HistorySnapshot after = ctx.afterRef();
        Location from = before.initialized ? new Location(player.getWorld(), before.x, before.y, before.z) : player.getLocation();
        MovementContext move = new MovementContext();
        move.reset();
        move.player = player;
        move.data = data;
        move.before = before;
        move.after = after;
        move.from = from;
        move.to = new Location(player.getWorld(), after.x, after.y, after.z);
        checkSlowSurfaceSpeed(player, data, move, from);
    }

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
                            FrameHistory history = data.clientDeltaHistory();
                            if (history != null && history.size() >= 2) {
                                FrameHistory.MovementFrame previous = history.get(1);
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
                            double friction = slipperiness * MovementPhysics2.AIR_DRAG_XZ;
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

    // Samples the block just below the centre of the player's feet; falls back to the location on failure.
    private static Material getBlockBelowPlayer(Player player) {
        try {
            BoundingBox box = player.getBoundingBox();
            double minX = box.getMinX();
            double maxX = box.getMaxX();
            // Floor before the int cast so negative coordinates round down: a centre at x = -0.3
            // gives block -1, where a bare cast would give 0.
            int x = (int) Math.floor((minX + maxX) * 0.5);
            double minZ = box.getMinZ();
            double maxZ = box.getMaxZ();
            int z = (int) Math.floor((minZ + maxZ) * 0.5);
            // The extra 0.0000001 keeps an exact half-height from landing in the feet block: minY
            // 64.5 gives floor(63.9999999) = 63, and minY 64.0 gives 63.
            double floor = Math.floor(box.getMinY() - 0.5000001);
            int y = (int) floor;
            World world = player.getWorld();
            return world.getBlockAt(x, y, z).getType();
        } catch (Throwable ignored) {
            try {
                Location loc = player.getLocation();
                World world = player.getWorld();
                int blockX = loc.getBlockX();
                double py = loc.getY() - 0.5000001;
                py = Math.floor(py);
                return world.getBlockAt(blockX, (int) py, loc.getBlockZ()).getType();
            } catch (Throwable ignoredAgain) {
                // Null means the block could not be read; isBlockSpeedFactorSlow treats it as not
                // slow.
                return null;
            }
        }
    }

    /**
     * The block the player stands on: the one half a block under the middle of the feet, or, where
     * that is air (standing over an edge), the first solid one under a corner of the footprint.
     */
    private static Material getSupportMaterial(Player player) {
        Material center = getBlockBelowPlayer(player);
        if (center != null && !center.isAir()) return center;
        try {
            BoundingBox box = player.getBoundingBox();
            World world = player.getWorld();
            int y = (int) Math.floor(box.getMinY() - 0.5000001);
            for (double x : new double[] {box.getMinX(), box.getMaxX()}) {
                for (double z : new double[] {box.getMinZ(), box.getMaxZ()}) {
                    Material type = world.getBlockAt((int) Math.floor(x), y, (int) Math.floor(z)).getType();
                    if (type != null && type.isSolid()) return type;
                }
            }
        } catch (Throwable ignored) {
            // The middle's answer stands.
        }
        return center;
    }

    /** Soul Speed boots that the player's client counts (the mechanic came with 1.16). */
    private boolean hasSoulSandBoost(Player player) {
        if (!hasSoulSpeedBoots(player)) return false;
        ClientProfileResolver.ClientProfile profile = ElytraPhysics.profile(player, data);
        return profile == null || profile.supportsSoulSpeedMechanic;
    }

    /**
     * Only soul sand, soul soil and honey count as slow; null and every other material return
     * false.
     */
    static boolean isBlockSpeedFactorSlow(Material material) {
        if (material == null) {
            return false;
        }
        if (material == Material.SOUL_SAND) {
            return true;
        }
        if (material == Material.SOUL_SOIL) {
            return true;
        }
        if (material != Material.HONEY_BLOCK) {
            return false;
        }
        return true;
    }

    private static boolean hasSoulSpeedBoots(Player player) {
        if (player == null) {
            return false;
        }
        try {
            ItemStack boots = player.getInventory().getBoots();
            // Any Soul Speed level above zero counts. Missing boots or a failing lookup both read
            // as no enchantment.
            return boots != null && boots.getEnchantmentLevel(Enchantment.SOUL_SPEED) > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

	/**
	 * A null profile falls back to MODERN, so callers always get a non-null profile.
	 */
	static FluidPhysics selectPhysics(FluidPhysics profilePhysics) {
		if (profilePhysics != null) {
			return profilePhysics;
		}
		return FluidPhysics.MODERN;
	}

	static double resolveMovementSpeedAttribute(Player player, ModifierCalculator.MovementModifiers mods) {
		double moveAttr = 0.1;
		// Zero or negative modifier speeds are ignored, leaving the 0.1 default.
		if (mods != null && mods.movementSpeed > 0.0) {
			moveAttr = mods.movementSpeed;
		}
		if (player == null) {
			return moveAttr;
		}
		// Speed derived from active potion effects, starting from the default 0.1; it only ever raises the value.
		try {
			PotionEffect speedFx = player.getPotionEffect(PotionEffectType.SPEED);
			PotionEffect slowFx = player.getPotionEffect(PotionEffectType.SLOWNESS);

			double effMove = 0.1;

			if (speedFx != null) {
				// For example, Speed II (amplifier 1) gives 0.2 × 2 + 1 = 1.4, so 0.1 becomes
				// 0.14.
				double mult = (0.2 * (speedFx.getAmplifier() + 1)) + 1.0;
				effMove = effMove * mult;
			}

			if (slowFx != null) {
				double cut = Math.max(0.0, 1.0 - (0.15 * (slowFx.getAmplifier() + 1)));
				effMove = effMove * cut;
			}
			// Potions can only raise the modifier value. A slowness-only result below it is
			// discarded.
			if (effMove > moveAttr) {
				moveAttr = effMove;
			}
		} catch (Throwable ignored) {
			// ignore
		}

		// A non-default walk speed scales the attribute proportionally.
		try {
			float walk = player.getWalkSpeed(); // default 0.2
			if (walk > 0f) {
				// A walk speed of exactly the default is skipped. Otherwise 0.4 gives a ratio of 2
				// and a scaled value of 0.2.
				if (Math.abs(walk - 0.2f) > 0.0001f) {
					double ratio = walk / 0.2f;
					double scaled = 0.1 * ratio;
					if (scaled > moveAttr) {
						moveAttr = scaled;
					}
				}
			}
		} catch (Throwable ignored) {
			// ignore
		}

		// Keep a tiny positive floor.
		return Math.max(0.01, moveAttr);
	}

	static double potionMovementUncertainty(Player player, double moveAttr) {
		double u = 0.0D;
		if (player == null) return u;
		try {
			PotionEffect speed = player.getPotionEffect(PotionEffectType.SPEED);
			if (speed != null) {
				int amp = speed.getAmplifier();
				// For example, Speed I (amplifier 0) adds 0.03 + 0.025 = 0.055.
				u += 0.03D + (0.025D * (amp + 1));
			}
			PotionEffect slow = player.getPotionEffect(PotionEffectType.SLOWNESS);
			if (slow != null) {
				u += 0.02D + (0.010D * (slow.getAmplifier() + 1));
			}
		} catch (Throwable ignored) {
			// ignore
		}
		// A movement attribute above the default adds extra uncertainty, capped at 0.12.
		if (moveAttr > 0.10500000000000001D) {
			// For example, an attribute of 0.14 adds (1.4 − 1) × 0.08 = 0.032.
			u += Math.min(0.12D, ((moveAttr / 0.10D) - 1.0D) * 0.08D);
		}
		return u;
	}

	/** Lower bound for horizontal momentum while an item is in use: the larger of the seed velocity after the
	 * item-use slowdown and a sprint-sustain estimate (attribute × 0.2 × 3.5, with sprinting × 1.3, plus the seed
	 * speed decayed by 0.91 × 0.6). */
	static double computeItemUseMomentumFloor(double seedVx, double seedVz, boolean effectiveGround, boolean sprinting, double moveAttr) {
		MovementSnapshot s = new MovementSnapshot();
		s.velX = seedVx;
		s.velZ = seedVz;
		MovementSnapshot out = ItemUseBranch.applyItemUseSlow(s, effectiveGround, sprinting, true, moveAttr);
		double mom = Math.hypot(out.velX, out.velZ);
		// A non-positive attribute falls back to 0.1. Sprinting then gives 0.13 × 0.2 × 3.5 =
		// 0.091 before the decayed seed speed is added.
		double attr = moveAttr > 0 ? moveAttr : 0.1D;
		if (sprinting) attr *= 1.3D;
		double sprintCeil = ((attr * 0.2D) * 3.5D) + Math.hypot(seedVx, seedVz) * 0.91D * 0.6D;
		return Math.max(mom, sprintCeil);
	}

	/** Resolves the movement physics profile through the protocol version adapter; falls back to MODERN when no
	 * plugin instance or adapter is available. */
	private static FluidPhysics resolvePhysics(Player player, PlayerData data) {
		Main main = Main.getInstance();
		if (main != null) {
			if (main.getProtocolVersionAdapter() != null) {
				ClientProfileResolver.ClientProfile cp = main.getProtocolVersionAdapter().getProfile(player, data);
				FluidPhysics physics = (cp != null) ? cp.physics : null;
				// A null adapter profile is routed through selectPhysics so it still resolves to
				// MODERN.
				return selectPhysics(physics);
			}
		}
		return FluidPhysics.MODERN;
	}

	// XOR-decodes a Base64 string with a fixed 16-byte key.
	private static byte[] decodeStringBytes(String b64) {
		byte[] raw = Base64.getDecoder().decode(b64);
		byte[] key = new byte[16]; // key placeholder
		for (int i = 0; i < raw.length; i++) raw[i] ^= key[i % 16];
		return raw;
	}
}
