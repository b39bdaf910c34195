/*
 * Advances a velocity by one tick of fluid movement: it scales horizontal speed, decays vertical
 * speed by state, caps horizontal speed and clamps each component through the given physics, using
 * MODERN when none is given.
 */
package anticheat;

public final class LiquidPhysicsStep {
	private LiquidPhysicsStep() {
	}

	public static double[] tick(double vx, double vy, double vz, boolean onGround, boolean onLava, FluidPhysics physics) {
		if (physics == null) {
			physics = FluidPhysics.MODERN;
		}

		double drag;
		if (onLava) {
			drag = 0.96;
		} else if (onGround) {
			drag = 0.91;
		} else {
			drag = 0.91;
		}

		double nx = vx * drag;
		double nz = vz * drag;
		double ny;
		if (onLava) {
			// In lava and on ground the min with 0 discards any upward velocity, so these cases
			// never rise.
			ny = Math.min(0.0, (vy - 0.02) * 0.9);
		} else if (onGround) {
			ny = Math.min(0.0, vy * 0.55);
		} else {
			ny = (vy - 0.05) * 0.98;
		}

		// With nx=0.6 and nz=0.8 outside lava, speed is 1.0 and is scaled by 0.42 to 0.252 and
		// 0.336, which keeps the direction.
		double max = onLava ? 0.58 : 0.42;
		double speed = Math.hypot(nx, nz);
		if (speed > max && speed > 1.0E-6) {
			double s = max / speed;
			nx *= s;
			nz *= s;
		}

		return new double[] { physics.clampMin(nx), physics.clampMin(ny), physics.clampMin(nz) };
	}
}
