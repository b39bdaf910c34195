/*
 * Replays a recorded movement capture tick by tick against a simulated step and measures how far
 * the client's displacement strays from the prediction. Each tick infers forward and strafe input
 * from displacement against yaw, steps DeviationCalculator from the carried predicted velocity,
 * and accumulates maximum and summed deviations. The predicted velocity, not the client's, carries
 * into the next tick, so error can compound. Yaw and pitch deltas are then scored by AimScorer,
 * and averageHorizontal divides the summed horizontal deviation by the tick count.
 */
package anticheat;

import java.util.ArrayList;

public final class ReplayAnalyzer {
	private ReplayAnalyzer() {
	}

	public static final class DeviationStats {
		public int ticks;
		public double maxHorizontalDeviation;
		public double maxVerticalDeviation;
		public double sumHorizontalDeviation;
		public double sumVerticalDeviation;
		public double maxClientHorizontal;
		public double maxPredictedHorizontal;
		public double aimScore;
	}

	public static DeviationStats run(MovementCapture fixture) {
		DeviationStats stats = new DeviationStats();
		if (fixture == null) {
			return stats;
		}
		int n = fixture.length();
		// Fewer than two samples give no displacement, so zeroed stats are returned.
		if (n < 2) {
			return stats;
		}

		double predVx = 0.0;
		double predVy = 0.0;
		double predVz = 0.0;

		for (int i = 1; i < n; i++) {
			double clientDx = fixture.x[i] - fixture.x[i - 1];
			double clientDy = fixture.y[i] - fixture.y[i - 1];
			double clientDz = fixture.z[i] - fixture.z[i - 1];

			// Ground comes from the previous sample and defaults to false when the array is
			// absent; sprint defaults to true when absent.
			boolean ground = fixture.onGround != null && fixture.onGround[i - 1];
			boolean sprint = fixture.sprinting == null || fixture.sprinting[i - 1];
			float yaw = fixture.yaw != null ? fixture.yaw[i] : 0.0f;

			// Infer the movement input from the client's displacement relative to its yaw.
			int forward = 0;
			int strafe = 0;
			double horiz = Math.hypot(clientDx, clientDz);
			if (horiz > 1e-4) {
				double rad = Math.toRadians(yaw);
				double lookZ = Math.cos(rad);
				double lookX = -Math.sin(rad);
				// Projects displacement onto the look direction and its perpendicular; yaw 0 gives
				// look (0,1), so moving +z counts as forward and moving +x as strafe 1.
				double along = clientDx * lookX + clientDz * lookZ;
				double side = clientDx * lookZ - clientDz * lookX;
				if (along > 0.02) {
					forward = 1;
				} else if (along < -0.02) {
					forward = -1;
				}
				if (side > 0.02) {
					strafe = 1;
				} else if (side < -0.02) {
					strafe = -1;
				}
			}

			DeviationCalculator.SimulatedStep stepped = DeviationCalculator.step(
				predVx, predVy, predVz,
				forward, strafe, yaw,
				false, ground, false, sprint,
				0.6, -1, false, -1, false, false, null,
				fixture.x[i - 1], fixture.y[i - 1], fixture.z[i - 1],
				1.8
			);

			double devH = Math.hypot(clientDx - stepped.dx, clientDz - stepped.dz);
			double devV = Math.abs(clientDy - stepped.dy);

			stats.maxHorizontalDeviation = Math.max(stats.maxHorizontalDeviation, devH);
			stats.maxVerticalDeviation = Math.max(stats.maxVerticalDeviation, devV);
			stats.sumHorizontalDeviation += devH;
			stats.sumVerticalDeviation += devV;
			stats.maxClientHorizontal = Math.max(stats.maxClientHorizontal, horiz);
			stats.maxPredictedHorizontal = Math.max(stats.maxPredictedHorizontal, Math.hypot(stepped.dx, stepped.dz));

			predVx = stepped.velX;
			predVy = stepped.velY;
			predVz = stepped.velZ;
			// A grounded tick with no rise resets predicted vertical velocity, so gravity does not
			// build up while standing.
			if (ground && clientDy <= 0.0) {
				predVy = 0.0;
			}
			stats.ticks++;
		}

		ArrayList<Float> yawDeltas = new ArrayList<>();
		ArrayList<Float> pitchDeltas = new ArrayList<>();
		// Like the loop above, a missing yaw or pitch array counts as zero movement.
		for (int i = 1; i < fixture.length(); i++) {
			float yd = fixture.yaw != null ? Math.abs(fixture.yaw[i] - fixture.yaw[i - 1]) : 0.0f;
			// Takes the shorter way round the circle: a raw delta of 350 becomes 10.
			if (yd > 180.0f) {
				yd = 360.0f - yd;
			}
			yawDeltas.add(yd);
			pitchDeltas.add(fixture.pitch != null ? Math.abs(fixture.pitch[i] - fixture.pitch[i - 1]) : 0.0f);
		}
		stats.aimScore = AimScorer.scoreReplay(yawDeltas, pitchDeltas);
		return stats;
	}

	public static double averageHorizontal(DeviationStats stats) {
		// Null stats or zero ticks return 0.0 instead of dividing by zero.
		return stats == null || stats.ticks <= 0 ? 0.0 : stats.sumHorizontalDeviation / (double) stats.ticks;
	}
}
