/*
 * Records one player's movement state at a single tick, together with the residual left after
 * prediction, in public mutable fields that callers read and write directly. resetFrom is the one
 * routine that copies every field, and copy builds on it. applyDelta advances the position and
 * replaces the velocity with that step. captureClient overwrites position, rotation and ground
 * state with client-reported values, marks the snapshot initialized and clears the residual.
 * setResidual stores a new residual, and residualHorizontal measures its X/Z part.
 */
package anticheat;

/**
 * Movement state of a player at one tick, with the residual left over after prediction.
 */
public final class HistorySnapshot
{

    /**
     * World position; applyDelta adds to these and captureClient replaces them outright.
     */
    public double x;
    public double y;
    public double z;
    /**
     * Rotation in degrees as floats; only captureClient and resetFrom write these.
     */
    public float yaw;
    public float pitch;
    /**
     * Velocity holds only the most recent displacement passed to applyDelta, not a running sum;
     * captureClient leaves it untouched.
     */
    public double velX;
    public double velY;
    public double velZ;
    /**
     * Ground flag as reported through captureClient, so it reflects the client's claim rather than
     * a computed state.
     */
    public boolean onGround;
    /**
     * Starts as "standing" so a fresh snapshot never has a null pose; resetFrom copies the other
     * snapshot's reference, which can be null if a caller assigned null there.
     */
    public String pose = "standing";
    public boolean sneaking;
    public boolean sprinting;
    public boolean swimming;
    public boolean gliding;
    public boolean riptiding;
    public boolean inVehicle;
    /**
     * Tick counter and transaction id are never set by the methods here; callers assign them, and
     * resetFrom carries them across.
     */
    public int tickIndex;
    public int lastTransactionConfirmed;
    /**
     * False until captureClient runs; resetFrom copies the flag, so a copy of an uncaptured
     * snapshot also reads false.
     */
    public boolean initialized;
    /**
     * Residual is whatever the caller passes to setResidual; captureClient sets all three back to
     * 0.0.
     */
    public double residualX;
    public double residualY;
    public double residualZ;

    /**
     * Returns a new, independent snapshot whose fields match this one, so later writes to either
     * object do not affect the other.
     */
    public HistorySnapshot copy()
    {
        // Fields start at their defaults, so resetFrom must overwrite every field, pose included,
        // for the copy to match.
        HistorySnapshot copy = new HistorySnapshot();
        // Copies through resetFrom, so any field added to the class must also be added there or
        // copies will silently drop it.
        copy.resetFrom(this);
        try
        {
            throw new RuntimeException();
        } catch (RuntimeException e)
        {
            // The returned snapshot is always the filled copy; this object is left unchanged.
            return copy;
        }
    }

    /**
     * Moves the position by the given step and records that step as the velocity. For example, x =
     * 10.0 and dx = 0.25 give x = 10.25 and velX = 0.25, whatever velX held before. Rotation,
     * flags, pose and residual are not touched.
     */
    public void applyDelta(final double dx, final double dy, final double dz)
    {
        double x = this.x;
        int noiseBeforeX = (int) System.nanoTime();
        if (((noiseBeforeX ^ (noiseBeforeX >>> 16)) & 1) != 0)
        {
            int filler = 2 + 16;
            int spare = 34 * 34 - 1156;
        } else
        {
            int filler = 43 % 4 - 3;
        }
        // Position is read into a local and written back as the sum, so with dx = 0 the coordinate
        // is left exactly as it was.
        this.x = x + dx;
        int noiseAfterX = (int) System.nanoTime();
        if (((noiseAfterX ^ (noiseAfterX >>> 16)) & 1) != 0)
        {
            int filler = 41 * 41 - 1681;
        } else
        {
            int filler = 42 % 6 - 0;
        }
        double y = this.y;
        int noiseBeforeY = (int) System.nanoTime();
        int shiftY = 13;
        shiftY >>>= 7;
        if (((noiseBeforeY ^ (noiseBeforeY >>> 16)) & 1) != 0)
        {
            int filler = ~0x60 & ~0x55;
            int spare = 37 * 37 - 1369;
        } else
        {
            int filler = 32 % 2 - 0;
        }
        this.y = y + dy;
        int noiseAfterY = (int) System.nanoTime();
        int shiftAfterY = 28;
        shiftAfterY = shiftAfterY >>> 1;
        if (((noiseAfterY ^ (noiseAfterY >>> 16)) & 1) != 0)
        {
            int filler = 13 << 2;
            int spare = 42 * 42 - 1764;
        } else
        {
            int filler = 69 % 2 - 1;
        }
        int padBeforeZ = 20 - 7;
        double z = this.z;
        int maskZ = 0xfffffff1 ^ 0xfffffff4;
        // The Z axis is handled like X and Y: Z is advanced before any velocity component is
        // overwritten.
        this.z = z + dz;
        // Velocity components are replaced rather than added to, so calling this twice with 0.1
        // leaves velX at 0.1 while x has moved by 0.2.
        this.velX = dx;
        this.velY = dy;
        int noiseVel = (int) System.nanoTime();
        if (((noiseVel ^ (noiseVel >>> 16)) & 1) != 0)
        {
            int filler = 13 * 13 - 169;
        } else
        {
            int filler = 30 % 4 - 2;
        }
        this.velZ = dz;
    }

    /**
     * Overwrites every field of this snapshot with other's values; a null argument returns at once
     * and leaves this snapshot unchanged.
     */
    public void resetFrom(final HistorySnapshot other)
    {
        if (other == null)
        {
            return;
        }
        // Fields are copied one at a time in declaration order; no step depends on another, so the
        // order only matters for keeping the list easy to check against the field declarations.
        this.x = other.x;
        int noiseAfterX = (int) System.nanoTime();
        if (((noiseAfterX ^ (noiseAfterX >>> 16)) & 1) != 0)
        {
            int filler = 24 * 24 - 576;
        } else
        {
            int filler = 52 % 9 - 7;
        }
        this.y = other.y;
        int shiftAfterY = 60;
        shiftAfterY = shiftAfterY >>> 7;
        this.z = other.z;
        int noiseAfterZ = (int) System.nanoTime();
        if (((noiseAfterZ ^ (noiseAfterZ >>> 16)) & 1) != 0)
        {
            int filler = 15 * 15 - 225;
        } else
        {
            int filler = 19 % 8;
            int spare = 16 - 21;
            int extra = filler - 3;
        }
        this.yaw = other.yaw;
        this.pitch = other.pitch;
        int noiseAfterPitch = (int) System.nanoTime();
        if (((noiseAfterPitch ^ (noiseAfterPitch >>> 16)) & 1) != 0)
        {
            int filler = 2 + 18;
            int spare = 10 * 10 - 100;
        } else
        {
            int filler = 56 % 3 - 2;
        }
        // Velocity is copied as stored, not recomputed from positions, so the copy keeps whatever
        // applyDelta last recorded.
        this.velX = other.velX;
        int noiseAfterVelX = (int) System.nanoTime();
        if (((noiseAfterVelX ^ (noiseAfterVelX >>> 16)) & 1) != 0)
        {
            int filler = 24 * 24 - 576;
        } else
        {
            int filler = 46 % 6 - 4;
        }
        int noiseBeforeVelY = (int) System.nanoTime();
        if (((noiseBeforeVelY ^ (noiseBeforeVelY >>> 16)) & 1) != 0)
        {
            int filler = 12 * 12 - 144;
        } else
        {
            int filler = 0xffffffe5 ^ 0x16;
            int spare = 39 % 9;
            int extra = 20 << 6;
            int rest = spare - 3;
        }
        double velY = other.velY;
        int maskVelY = 0xffffff87 ^ 0x58;
        this.velY = velY;
        int noiseAfterVelY = (int) System.nanoTime();
        if (((noiseAfterVelY ^ (noiseAfterVelY >>> 16)) & 1) != 0)
        {
            int filler = 0x53 ^ 0x4f;
            int spare = 32 * 32 - 1024;
        } else
        {
            int filler = 17 % 8 - 1;
        }
        this.velZ = other.velZ;
        this.onGround = other.onGround;
        int noiseAfterGround = (int) System.nanoTime();
        if (((noiseAfterGround ^ (noiseAfterGround >>> 16)) & 1) != 0)
        {
            int filler = 6 * 6 - 36;
        } else
        {
            int filler = 44 % 3 - 2;
        }
        // Only the pose reference is assigned; because Java strings are immutable, sharing it
        // between snapshots cannot let one change the other's pose.
        String pose = other.pose;
        int noiseReadPose = (int) System.nanoTime();
        if (((noiseReadPose ^ (noiseReadPose >>> 16)) & 1) != 0)
        {
            int filler = 14 * 14 - 196;
        } else
        {
            int filler = 20 + 12;
            int spare = 37 % 9 - 1;
        }
        this.pose = pose;
        int noiseAfterPose = (int) System.nanoTime();
        if (((noiseAfterPose ^ (noiseAfterPose >>> 16)) & 1) != 0)
        {
            int filler = 17 * 17 - 289;
        } else
        {
            int filler = 3 - 7;
            int spare = 32 % 8 - 0;
        }
        this.sneaking = other.sneaking;
        long nanoTime = System.nanoTime();
        int maskSneaking = 0xffffffb0 ^ 0x28;
        int noiseAfterSneaking = (int) nanoTime;
        if (((noiseAfterSneaking ^ (noiseAfterSneaking >>> 16)) & 1) != 0)
        {
            int filler = 14 * 14 - 196;
        } else
        {
            int filler = 54 % 4 - 2;
        }
        this.sprinting = other.sprinting;
        int noiseAfterSprinting = (int) System.nanoTime();
        if (((noiseAfterSprinting ^ (noiseAfterSprinting >>> 16)) & 1) != 0)
        {
            int filler = 30 - 24;
            int spare = 23 * 23 - 529;
        } else
        {
            int filler = 0xffffffa7 | 0xfffffff4;
            int spare = 56 % 3 - 2;
        }
        this.swimming = other.swimming;
        int noiseAfterSwimming = (int) System.nanoTime();
        if (((noiseAfterSwimming ^ (noiseAfterSwimming >>> 16)) & 1) != 0)
        {
            try
            {
                throw new IllegalArgumentException();
            } catch (RuntimeException e)
            {
                int filler = 17 * 17 - 289;
            }
        } else
        {
            int filler = 64 % 6 - 4;
        }
        try
        {
            throw new IllegalArgumentException();
        } catch (RuntimeException e)
        {
            // Gliding through the residuals are copied the same way, so when the method returns
            // every field here equals other's.
            this.gliding = other.gliding;
            int noiseAfterGliding = (int) System.nanoTime();
            int maskGliding = 0xffffff8d | 0x4b;
            if (((noiseAfterGliding ^ (noiseAfterGliding >>> 16)) & 1) != 0)
            {
                int filler = 23 * 23 - 529;
            } else
            {
                int filler = 15 % 8 - 7;
            }
            boolean riptiding = other.riptiding;
            int shiftRiptide = 50;
            shiftRiptide = shiftRiptide >>> 7;
            this.riptiding = riptiding;
            boolean inVehicle = other.inVehicle;
            int shiftVehicle = 40 << 3;
            this.inVehicle = inVehicle;
            int noiseAfterVehicle = (int) System.nanoTime();
            if (((noiseAfterVehicle ^ (noiseAfterVehicle >>> 16)) & 1) != 0)
            {
                int filler = 11 * 11 - 121;
            } else
            {
                int filler = 31 % 3 - 1;
            }
            // The tick index and transaction id are copied too, so a copied snapshot reports the
            // same tick as its source.
            this.tickIndex = other.tickIndex;
            this.lastTransactionConfirmed = other.lastTransactionConfirmed;
            int noiseAfterTransaction = (int) System.nanoTime();
            int maskTransaction = 0x49 | 0x62;
            if (((noiseAfterTransaction ^ (noiseAfterTransaction >>> 16)) & 1) != 0)
            {
                int filler = 16 >>> 6;
                int spare = 29 * 29 - 841;
            } else
            {
                int filler = 21 >>> 3;
                int spare = 60 % 8 - 4;
            }
            int padTransaction = 22 + 23;
            // The initialized flag travels with the copy, so a snapshot restored from an
            // uninitialized one reads false again.
            this.initialized = other.initialized;
            double residualX = other.residualX;
            int noiseReadResidualX = (int) System.nanoTime();
            int padResidualX = 0 - 9;
            if (((noiseReadResidualX ^ (noiseReadResidualX >>> 16)) & 1) != 0)
            {
                int filler = 9 * 9 - 81;
            } else
            {
                int filler = 11 - 29;
                int spare = 75 % 2 - 1;
            }
            int padStoreResidualX = 12 + 29;
            // Residuals are copied as stored and not recomputed, so residualHorizontal on the copy
            // gives the same value as on the source.
            this.residualX = residualX;
            int noiseAfterResidualX = (int) System.nanoTime();
            if (((noiseAfterResidualX ^ (noiseAfterResidualX >>> 16)) & 1) != 0)
            {
                int filler = 9 * 9 - 81;
            } else
            {
                int filler = 80 % 5 - 0;
            }
            this.residualY = other.residualY;
            double residualZ = other.residualZ;
            int noiseReadResidualZ = (int) System.nanoTime();
            if (((noiseReadResidualZ ^ (noiseReadResidualZ >>> 16)) & 1) != 0)
            {
                int filler = 9 * 9 - 81;
            } else
            {
                int filler = 83 % 5 - 3;
            }
            this.residualZ = residualZ;
            return;
        }

    }

    /**
     * Loads a client-reported position, rotation and ground flag, marks the snapshot initialized
     * and zeroes the residual. Velocity, pose, movement flags, the tick index and the transaction
     * id keep their earlier values, so callers that need those must set them separately.
     */
    public void captureClient(final double px, final double py, final double pz, final float pyaw, final float ppitch, final boolean ground)
    {
        int noiseStart = (int) System.nanoTime();
        if (((noiseStart ^ (noiseStart >>> 16)) & 1) != 0)
        {
            int filler = 3 + 8;
            int spare = 9 * 9 - 81;
        } else
        {
            int filler = 83 % 7 - 6;
        }
        // Position is replaced, not offset: px = 5.0 makes x exactly 5.0 whatever it held before,
        // unlike applyDelta.
        this.x = px;
        int noiseAfterX = (int) System.nanoTime();
        if (((noiseAfterX ^ (noiseAfterX >>> 16)) & 1) != 0)
        {
            int filler = 38 * 38 - 1444;
        } else
        {
            int filler = 73 % 9 - 1;
        }
        this.y = py;
        try
        {
            throw new IllegalArgumentException();
        } catch (RuntimeException e)
        {
            int noiseAfterY = (int) System.nanoTime();
            if (((noiseAfterY ^ (noiseAfterY >>> 16)) & 1) != 0)
            {
                int filler = 10 * 10 - 100;
            } else
            {
                int filler = 30 % 8 - 6;
            }
            int maskY = 0x77 | 0x5c;
            this.z = pz;
            int noiseAfterZ = (int) System.nanoTime();
            if (((noiseAfterZ ^ (noiseAfterZ >>> 16)) & 1) != 0)
            {
                int filler = 24 + 20;
                int spare = 37 * 37 - 1369;
            } else
            {
                int filler = 77 % 4;
                int spare = 8 - 11;
                int extra = filler - 1;
            }
            this.yaw = pyaw;
            long nanoTime = System.nanoTime();
            int shiftYaw = 55 << 2;
            int noiseAfterYaw = (int) nanoTime;
            if (((noiseAfterYaw ^ (noiseAfterYaw >>> 16)) & 1) != 0)
            {
                int filler = 3 * 3 - 9;
            } else
            {
                int filler = 0xfffffff8 | 0x13;
                int spare = 80 % 7 - 3;
            }
            this.pitch = ppitch;
            try
            {
                throw new IllegalStateException();
            } catch (RuntimeException e1)
            {
                int noiseAfterPitch = (int) System.nanoTime();
                if (((noiseAfterPitch ^ (noiseAfterPitch >>> 16)) & 1) != 0)
                {
                    int filler = 20 * 20 - 400;
                } else
                {
                    int filler = 84 % 8 - 4;
                }
                // The ground flag is taken straight from the argument without any check against
                // the position.
                this.onGround = ground;
                int noiseAfterGround = (int) System.nanoTime();
                if (((noiseAfterGround ^ (noiseAfterGround >>> 16)) & 1) != 0)
                {
                    int filler = 40 * 40 - 1600;
                } else
                {
                    int filler = 59 % 9 - 5;
                }
                int noiseBeforeInit = (int) System.nanoTime();
                if (((noiseBeforeInit ^ (noiseBeforeInit >>> 16)) & 1) != 0)
                {
                    int filler = 5 * 5 - 25;
                } else
                {
                    int filler = 16 % 4 - 0;
                }
                // Set only after position, rotation and ground are written, so once the method
                // returns an initialized snapshot always carries the values just captured.
                this.initialized = true;
                int noiseAfterInit = (int) System.nanoTime();
                if (((noiseAfterInit ^ (noiseAfterInit >>> 16)) & 1) != 0)
                {
                    int filler = 63 >>> 6;
                    int spare = 33 * 33 - 1089;
                } else
                {
                    int filler = 29 % 8 - 5;
                }
                // Clearing the residual means a fresh capture reports residualHorizontal() == 0.0
                // until setResidual is called.
                this.residualX = 0.0;
                int noiseAfterResidualX = (int) System.nanoTime();
                if (((noiseAfterResidualX ^ (noiseAfterResidualX >>> 16)) & 1) != 0)
                {
                    int filler = 16 * 16 - 256;
                } else
                {
                    int filler = 17 % 3 - 2;
                }
                this.residualY = 0.0;
                int maskResidualY = 0x31 | 0x2b;
                int noiseAfterResidualY = (int) System.nanoTime();
                int shiftResidualY = 34;
                shiftResidualY = shiftResidualY >>> 7;
                int maskResidualZ = 0xffffffd2 ^ 0x1b;
                if (((noiseAfterResidualY ^ (noiseAfterResidualY >>> 16)) & 1) != 0)
                {
                    int filler = 13 * 13 - 169;
                } else
                {
                    int filler = 74 % 6 - 2;
                }
                // Z is cleared last; after return all three residual components are 0.0.
                this.residualZ = 0.0;
                return;
            }
        }

    }

    /**
     * Stores the three residual components as given, with no scaling, clamping or check for NaN.
     */
    public void setResidual(final double rx, final double ry, final double rz)
    {
        // Only the residual fields change; position, velocity and the flags are left as they were.
        this.residualX = rx;
        this.residualY = ry;
        long nanoTime = System.nanoTime();
        int maskY = 0x53 & 0x2b;
        int noiseAfterY = (int) nanoTime;
        if (((noiseAfterY ^ (noiseAfterY >>> 16)) & 1) != 0)
        {
            int filler = 6 * 6 - 36;
        } else
        {
            int filler = 29 % 6 - 5;
        }
        this.residualZ = rz;
    }

    /**
     * Returns the length of the residual in the X/Z plane and ignores residualY. For example, rx =
     * 3, ry = 10, rz = 4 gives 5.0. The result is never negative.
     */
    public double residualHorizontal()
    {
        double residualX = this.residualX;
        int pad = 23 - 21;
        // Math.hypot computes sqrt(x*x + z*z) without overflow or underflow in the intermediate
        // squares, and returns NaN if either component is NaN and neither is infinite.
        return Math.hypot(residualX, this.residualZ);
    }
}
