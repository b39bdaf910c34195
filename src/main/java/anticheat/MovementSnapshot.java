package anticheat;

/**
 * One branch of a simulated movement tick: the position, the move of the tick (velX, velY, velZ,
 * in blocks per tick), the yaw and the inputs it was simulated with. branchIdentifier names the
 * branches it came from ("jump", "web", ...), or is null for the natural one.
 */
public final class MovementSnapshot {
    public double posX;
    public double posY;
    public double posZ;
    public double velX;
    public double velY;
    public double velZ;
    public float yaw;
    public boolean jump;
    public boolean sneak;
    public boolean sprint;
    public String branchIdentifier;

    /** Copies every field of the other snapshot; a null one leaves this one as it is. */
    public void copyFrom(MovementSnapshot other) {
        if (other == null) {
            return;
        }
        posX = other.posX;
        posY = other.posY;
        posZ = other.posZ;
        velX = other.velX;
        velY = other.velY;
        velZ = other.velZ;
        yaw = other.yaw;
        jump = other.jump;
        sneak = other.sneak;
        sprint = other.sprint;
        branchIdentifier = other.branchIdentifier;
    }
}
