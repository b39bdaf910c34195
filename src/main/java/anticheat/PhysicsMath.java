/*
 * Static helpers for comparing predicted and actual movement in a movement check. Velocity
 * components below a minimum are zeroed, using a FluidPhysics object's minVelocity or
 * skipThreshold when one is given and fixed defaults when it is null. Per-axis comparisons test
 * differences against an uncertainty box plus a small margin. reportDeviation turns a miss into
 * the 3D residual beyond that box, and the vector helpers treat lengths below 1e-9 as negligible.
 */
package anticheat;

public final class PhysicsMath {
  public static final double COLLISION_EPSILON = 1.0E-7;
  
  public static final double POSITION_EPSILON = 1.0E-6;
  
  public static final double VELOCITY_RESET = 0.003D;
  
  public static final double MOVEMENT_THRESHOLD = 0.03D;
  
  public static final double LANDING_SLACK = 0.03125D;
  
  public static final double STEP_UNIT = 0.0625D;
  
  public static final double REPORT_EPSILON = 1.0E-5D;
  
  public static final double INPUT_EPS = 0.0001D;
  
  private PhysicsMath() {}
  
  /** Zeroes a velocity component whose magnitude is below the threshold (0.003 when the threshold is not positive). */
  public static double resetMin(double value, double threshold) {
    // The comparison is strict, so with threshold 0, resetMin(0.002, 0) returns 0, while a value
    // exactly at 0.003 is kept.
    double t = (threshold <= 0.0D) ? VELOCITY_RESET : threshold;
    double abs = Math.abs(value);
    if (abs < t)
      return 0.0D; 
    return value;
  }
  
  /**
   * A null physics uses VELOCITY_RESET, and a non-positive minVelocity also ends at VELOCITY_RESET
   * through the delegate.
   */
  public static double resetMin(double value, FluidPhysics physics) {
    double minVelocity;
    if (physics != null) {
      minVelocity = physics.minVelocity;
    } else {
      minVelocity = VELOCITY_RESET;
    } 
    return resetMin(value, minVelocity);
  }
  
  /**
   * Each axis is reset on its own and returned in a new array in x, y, z order.
   */
  public static double[] resetMin3(double x, double y, double z, FluidPhysics physics) {
    double[] result = new double[3];
    result[0] = resetMin(x, physics);
    result[1] = resetMin(y, physics);
    result[2] = resetMin(z, physics);
    return result;
  }
  
  public static boolean nearlyEqual(double a, double b, double eps) {
    return (Math.abs(a - b) <= eps);
  }
  
  public static boolean nearlyEqual(double a, double b) {
    return nearlyEqual(a, b, 1.0E-6D);
  }
  
  public static boolean withinBox(double pred, double actual, double uncertainty) {
    double abs = Math.abs(pred - actual);
    // A negative uncertainty counts as zero, and the 1e-5 margin is always added, so pred 0.0
    // against actual 0.1 with uncertainty 0.1 passes.
    double limit = Math.max(0.0D, uncertainty) + 1.0E-5D;
    return (abs <= limit);
  }
  
  public static double skipThreshold(FluidPhysics physics) {
    double skipThreshold;
    if (physics != null) {
      skipThreshold = physics.skipThreshold;
    } else {
      skipThreshold = MOVEMENT_THRESHOLD;
    } 
    return skipThreshold;
  }
  
  public static boolean isSubThreshold(double hx, double hz, FluidPhysics physics) {
    double hypot = Math.hypot(hx, hz);
    double skipThreshold = skipThreshold(physics);
    // The test is inclusive with 1e-7 slack, so with null physics a horizontal move of (0.03, 0)
    // counts as sub-threshold.
    return (hypot <= skipThreshold + 1.0E-7D);
  }
  
  /** Returns the vector length, capped at max unless the length is negligible. */
  public static double clampMagnitude(double x, double y, double z, double max) {
    double m = Math.sqrt(x * x + y * y + z * z);
    // For (3, 4, 0) the length is 5, so max 2 returns 2 and max 10 returns 5.
    if (!(m <= max) && !(m < 1.0E-9D))
      return max; 
    return m;
  }
  
  /** Scales the vector down to length max; returns it unchanged when already short enough or negligible. */
  public static double[] scaleToMax(double x, double y, double z, double max) {
    double m = Math.sqrt(x * x + y * y + z * z);
    if (!(m <= max) && !(m < 1.0E-9D)) {
      // For (3, 4, 0) with max 2.5, s is 0.5, giving (1.5, 2, 0).
      double s = max / m;
      double[] scaled = new double[3];
      scaled[0] = x * s;
      scaled[1] = y * s;
      scaled[2] = z * s;
      return scaled;
    } 
    // A new array is returned here too, so callers may modify the result.
    double[] unchanged = new double[3];
    unchanged[0] = x;
    unchanged[1] = y;
    unchanged[2] = z;
    return unchanged;
  }
  
  /** Distance between predicted and actual movement beyond the uncertainty box; 0 when every axis is inside it. */
  public static double reportDeviation(double predDx, double predDy, double predDz, double actualDx, double actualDy, double actualDz, double uncertainty) {
    double boxH = Math.max(0.0D, uncertainty);
    double boxV = Math.max(0.0D, uncertainty);
    // A pass on every axis returns 0 even when the 3D residual is larger; each axis off by 0.1
    // with uncertainty 0.1 gives 0.
    if (withinBox(predDx, actualDx, boxH) && withinBox(predDy, actualDy, boxV) && withinBox(predDz, actualDz, boxH))
      return 0.0D; 
    double dx = predDx - actualDx;
    double dy = predDy - actualDy;
    double dz = predDz - actualDz;
    double residual = Math.sqrt(dx * dx + dy * dy + dz * dz);
    double soft = Math.max(boxH, boxV);
    // For pred (0.5, 0, 0), actual (0, 0, 0) and uncertainty 0.1, the residual is 0.5 and 0.4 is
    // returned.
    return Math.max(0.0D, residual - soft);
  }
  
  public static double hypot3(double x, double y, double z) {
    return Math.sqrt(x * x + y * y + z * z);
  }
  
  /** Vertical error, reduced by the tolerance on the ground or by a small landing allowance while airborne. */
  public static double applyLandingForgiveness(double predictedY, double actualY, double tolerance, double airTicks) {
    double err = Math.abs(predictedY - actualY);
    // On the ground, an error of 0.05 with tolerance 0.02 gives 0.03.
    if (airTicks <= 0.0D)
      return Math.max(0.0D, err - Math.max(0.0D, tolerance)); 
    // Tolerance 0.04 gives 0.04 of forgiveness, and tolerance 0.2 hits the 0.08 cap.
    double forgive = Math.min(0.08D, 0.02D + tolerance * 0.5D);
    // The airborne allowance applies only when actual Y is at most 0 and predicted Y at most 0.08;
    // otherwise the raw error is returned.
    if (actualY <= 0.0D && predictedY <= 0.08D)
      err = Math.max(0.0D, err - forgive); 
    return err;
  }
}
