package anticheat;

import com.alpha.novaac.Main;
import java.util.Base64;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class SpeedCheck extends AbstractCheck {

	/**
	 * A null profile falls back to MODERN, so callers always get a non-null profile.
	 */
	static MovementProfile selectPhysics(MovementProfile profilePhysics) {
		if (profilePhysics != null) {
			return profilePhysics;
		}
		return MovementProfile.MODERN;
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
	private static MovementProfile resolvePhysics(Player player, PlayerData data) {
		Main main = Main.getInstance();
		if (main != null) {
			if (main.getProtocolVersionAdapter() != null) {
				ClientProfileResolver.ClientProfile cp = main.getProtocolVersionAdapter().getProfile(player, data);
				MovementProfile physics = (cp != null) ? cp.physics : null;
				// A null adapter profile is routed through selectPhysics so it still resolves to
				// MODERN.
				return selectPhysics(physics);
			}
		}
		return MovementProfile.MODERN;
	}

	// XOR-decodes a Base64 string with a fixed 16-byte key.
	private static byte[] decodeStringBytes(String b64) {
		byte[] raw = Base64.getDecoder().decode(b64);
		byte[] key = new byte[16]; // key placeholder
		for (int i = 0; i < raw.length; i++) raw[i] ^= key[i % 16];
		return raw;
	}

}
