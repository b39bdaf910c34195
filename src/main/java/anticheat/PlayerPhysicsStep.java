/*
 * Advances a player velocity by one tick: horizontal drag of 0.91, grounded vertical speed damped
 * and never positive, airborne gravity then drag, horizontal speed capped at 0.55, and each
 * component clamped by the physics.
 */
package anticheat;

public final class PlayerPhysicsStep {
	private PlayerPhysicsStep() {
	}

	public static double[] tick(double vx, double vy, double vz, boolean onGround, FluidPhysics physics) {
		if (physics == null) {
			physics = FluidPhysics.MODERN;
		}
		double drag = 0.91;
		double nx = vx * drag;
		double nz = vz * drag;
		double ny;
		if (onGround) {
			ny = Math.min(0.0, vy * 0.6);
		} else {
			ny = (vy - 0.04) * 0.98;
		}

		double speed = Math.hypot(nx, nz);
		double max = 0.55;
		if (speed > max) {
			if (speed > 1.0E-6) {
				double s = max / speed;
				nx *= s;
				nz *= s;
			}
		}

		return new double[] { physics.clampMin(nx), physics.clampMin(ny), physics.clampMin(nz) };
	}
}
