package anticheat;

/**
 * Motion of one simulated tick that a {@link BlockEffect} adjusts: velocity, the acceleration
 * multiplier, the input flags and the uncertainty the block adds.
 */
public final class MotionState {
    public double velX;
    public double velY;
    public double velZ;
    /** Multiplies the input acceleration of this tick; 1 leaves it as it is. */
    public double accelMul = 1.0;
    public boolean onGround;
    public boolean jump;
    public boolean sneaking;
    public boolean inWeb;
    public boolean soulSand;
    /**
     * The horizontal and vertical allowance the block adds to the prediction of this tick.
     */
    public double uncertaintyH;
    public double uncertaintyV;

    /**
     * The flags and uncertainties start at false and 0, and accelMul at 1.
     */
    public MotionState(double velX, double velY, double velZ) {
        this.velX = velX;
        this.velY = velY;
        this.velZ = velZ;
    }
}
