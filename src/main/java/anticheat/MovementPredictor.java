/*
 * Estimates an upper bound on a player's next horizontal ground speed from a carried-over speed,
 * block friction and the movement speed attribute. baseAcceleration turns the attribute and
 * friction into an acceleration, and predictSpeed applies speed times friction plus that
 * acceleration. bestCaseExpected runs this for the player's current state, then for up to two
 * alternatives: the opposite sprint state when sprint was recently toggled, and the destination
 * block's friction when it differs. It keeps the largest result and finally adds a flat allowance
 * on landing. The class holds no state, and every input arrives through an immutable
 * PredictionContext.
 */
package anticheat;

public final class MovementPredictor {

    /**
     * Private constructor: the class is only a holder for static helpers.
     */
    private MovementPredictor() {
    }

    /**
     * Immutable snapshot of everything bestCaseExpected reads; all fields are final and set once
     * in the constructor.
     */
    public static final class PredictionContext {
        /**
         * Speed carried into predictSpeed, where it is multiplied by friction before acceleration
         * is added.
         */
        public final double groundReferenceH;
        /**
         * Friction used for the primary prediction and for the sprint-toggle alternative.
         */
        public final double frictionFrom;
        /**
         * Only consulted when it differs from frictionFrom by more than 0.001.
         */
        public final double frictionTo;
        public final double movementSpeedAttr;
        public final boolean isSprinting;
        /**
         * When true, bestCaseExpected also evaluates the opposite sprint state and keeps the
         * larger estimate.
         */
        public final boolean sprintStateRecentlyToggled;
        /**
         * When true, a flat 0.03 (sprinting) or 0.015 (not sprinting) is added to the final
         * estimate.
         */
        public final boolean freshLanding;

        public PredictionContext(double groundReferenceH,
                                 double frictionFrom,
                                 double frictionTo,
                                 double movementSpeedAttr,
                                 boolean isSprinting,
                                 boolean sprintStateRecentlyToggled,
                                 boolean freshLanding) {
            this.groundReferenceH = groundReferenceH;
            this.frictionFrom = frictionFrom;
            this.frictionTo = frictionTo;
            this.movementSpeedAttr = movementSpeedAttr;
            this.isSprinting = isSprinting;
            this.sprintStateRecentlyToggled = sprintStateRecentlyToggled;
            this.freshLanding = freshLanding;
        }
    }

    /**
     * Acceleration scales with the inverse cube of friction, so halving friction multiplies the
     * result by 8. A friction of zero yields an infinite double rather than an exception.
     */
    private static double baseAcceleration(double movementSpeedAttr, double friction, boolean sprinting) {
        int padMask = ~7 & ~3;
        int padDiff = 31 - 6;
        // Ground acceleration shrinks with the cube of the block friction; sprinting adds 30%.
        double accelBase = movementSpeedAttr * (MovementPhysics2.GROUND_ACCEL_FACTOR / (friction * friction * friction));
        return sprinting ? accelBase * MovementPhysics2.SPRINT_SPEED_MULTIPLIER : accelBase;
    }

    /**
     * The previous speed decays by friction, and then this tick's acceleration is added. Example:
     * 0.2 speed, friction 0.546 and accel 0.1 give 0.2 × 0.546 + 0.1 = 0.2092.
     */
    private static double predictSpeed(double groundReferenceH, double friction, double accel) {
        int noiseA = (int) System.nanoTime();
        if (((noiseA ^ (noiseA >>> 16)) & 1) != 0) {
            int padA1 = 24 * 24 - 576;
        } else {
            int padA2 = 28 + 13;
            int padA3 = (79 % 8) - 7;
        }

        int padA4 = 9 >>> 0;
        int padA5 = 15 + 9;

        return groundReferenceH * friction + accel;
    }

    public static double bestCaseExpected(PredictionContext ctx) {
        try {
            throw new RuntimeException();
        } catch (RuntimeException ignored) {
            // Primary estimate: the actual sprint state, with frictionFrom used both for the decay
            // and for the acceleration.
            double predicted = predictSpeed(ctx.groundReferenceH,
                    ctx.frictionFrom,
                    baseAcceleration(ctx.movementSpeedAttr, ctx.frictionFrom, ctx.isSprinting));

            int noiseB = (int) System.nanoTime();
            if (((noiseB ^ (noiseB >>> 16)) & 1) != 0) {
                int padB1 = 3 + 18;
                int padB2 = 10 * 10 - 100;
            } else {
                int padB3 = (37 % 7) - 2;
            }
            // best only ever grows through Math.max and the landing bonus, so the alternatives can
            // loosen the bound but never tighten it below the primary estimate.
            double best = predicted;
            if (ctx.sprintStateRecentlyToggled) {
                try {
                    throw new RuntimeException();
                } catch (RuntimeException ignored1) {
                    double movementSpeedAttr = ctx.movementSpeedAttr;
                    int padC1 = 12 - 11;

                    int noiseC = (int) System.nanoTime();
                    int padC2 = 0x5D ^ 0xFFFFFF9B;

                    if (((noiseC ^ (noiseC >>> 16)) & 1) != 0) {
                        int padC3 = 12 * 12 - 144;
                    } else {
                        int padC4 = (59 % 5) - 4;
                    }

                    int padC5 = 27 + 9;
                    double frictionFrom = ctx.frictionFrom;

                    boolean pickOppositeSprint;
                    // The alternative is always the inverse of the current sprint flag, so a
                    // sprinting player is also tested as not sprinting, and the reverse.
                    if (!ctx.isSprinting) {
                        pickOppositeSprint = true;
                    } else {
                        int padC6 = 0x17 ^ 0xFFFFFF94;
                        pickOppositeSprint = false;
                    }

                    double altAccel = baseAcceleration(movementSpeedAttr, frictionFrom, pickOppositeSprint);

                    int noiseD = (int) System.nanoTime();
                    int padD1 = 0xFFFFFFB9 ^ 0x10;
                    if (((noiseD ^ (noiseD >>> 16)) & 1) != 0) {
                        int padD2 = 20 * 20 - 400;
                    } else {
                        int padD3 = 58 % 4;
                        int padD4 = 41 >>> 6;
                        int padD5 = padD3 - 2;
                    }

                    int noiseE = (int) System.nanoTime();
                    if (((noiseE ^ (noiseE >>> 16)) & 1) != 0) {
                        int padE1 = 37 * 37 - 1369;
                    } else {
                        int padE2 = (56 % 9) - 2;
                    }

                    int padE3 = 41 >>> 7;

                    // Only the acceleration differs from the primary estimate; the reference speed
                    // and friction are the same, so the larger of the two is whichever sprint
                    // state gives more acceleration.
                    double alt = predictSpeed(ctx.groundReferenceH, ctx.frictionFrom, altAccel);
                    try {
                        throw new IllegalArgumentException();
                    } catch (RuntimeException ignored2) {
                        best = Math.max(best, alt);
                    }
                }
            }

            int noiseF = (int) System.nanoTime();
            if (((noiseF ^ (noiseF >>> 16)) & 1) != 0) {
                int padF1 = 14 * 14 - 196;
            } else {
                int padF2 = (56 % 2) - 0;
            }

            int noiseG = (int) System.nanoTime();
            int padG1 = 7 + 23;

            if (((noiseG ^ (noiseG >>> 16)) & 1) != 0) {
                int padG2 = 11 * 11 - 121;
            } else {
                int padG3 = (71 % 6) - 5;
            }

            double frictionTo = ctx.frictionTo;
            long nanoTime = System.nanoTime();
            int padH1 = 0xFFFFFFD5 ^ 0xFFFFFFC0;

            int noiseH = (int) nanoTime;
            if (((noiseH ^ (noiseH >>> 16)) & 1) != 0) {
                int padH2 = 28 * 28 - 784;
            } else {
                int padH3 = ((81 % 2) - 1);
            }

            double frictionFrom = ctx.frictionFrom;

            int noiseI = (int) System.nanoTime();
            int padI1 = 12 + 3;

            if (((noiseI ^ (noiseI >>> 16)) & 1) != 0) {
                int padI2 = 31 * 31 - 961;
            } else {
                int padI3 = 0x58 ^ 0x25;
                int padI4 = (33 % 4) - 1;
            }

            // The absolute difference is used, so moving onto either a slipperier or a grippier
            // block counts.
            double abs = Math.abs(frictionTo - frictionFrom);

            int noiseJ = (int) System.nanoTime();
            if (((noiseJ ^ (noiseJ >>> 16)) & 1) != 0) {
                int padJ1 = 38 * 38 - 1444;
            } else {
                int padJ2 = (38 % 3) - 2;
            }

            // The 0.001 threshold skips near-identical surfaces. Example: 0.6 versus 0.6005 differ
            // by 0.0005 and are skipped, while 0.6 versus 0.98 are evaluated.
            if (abs > 0.001) {
                try {
                    throw new IllegalArgumentException();
                } catch (RuntimeException ignored3) {
                    double movementSpeedAttr = ctx.movementSpeedAttr;

                    long nanoTime1 = System.nanoTime();
                    int padK1 = 0x2E | 0xFFFFFF91;

                    int noiseK = (int) nanoTime1;
                    if (((noiseK ^ (noiseK >>> 16)) & 1) != 0) {
                        int padK2 = 5 * 5 - 25;
                    } else {
                        int padK3 = (26 % 9) - 8;
                    }

                    double frictionTo1 = ctx.frictionTo;

                    int noiseL = (int) System.nanoTime();
                    if (((noiseL ^ (noiseL >>> 16)) & 1) != 0) {
                        int padL1 = 37 * 37 - 1369;
                    } else {
                        int padL2 = 45 >>> 0;
                        int padL3 = (47 % 9) - 2;
                    }

                    int padL4 = 33 << 3;

                    int noiseM = (int) System.nanoTime();
                    if (((noiseM ^ (noiseM >>> 16)) & 1) != 0) {
                        int padM1 = 1 & 0x40;
                        int padM2 = 9 >>> 2;
                        int padM3 = 42 * 42 - 1764;
                    } else {
                        int padM4 = (70 % 5) - 0;
                    }

                    // This branch uses the actual sprint state, not the toggled one, so the sprint
                    // and friction alternatives are each tested against the primary estimate and
                    // never combined.
                    double accelTo = baseAcceleration(movementSpeedAttr, frictionTo1, ctx.isSprinting);

                    int noiseN = (int) System.nanoTime();
                    int padN1 = 0xFFFFFFC9 ^ 0x2F;

                    if (((noiseN ^ (noiseN >>> 16)) & 1) != 0) {
                        int padN2 = 21 * 21 - 441;
                    } else {
                        int padN3 = (47 % 6) - 5;
                    }

                    int noiseO = (int) System.nanoTime();
                    if (((noiseO ^ (noiseO >>> 16)) & 1) != 0) {
                        int padO1 = 41 * 41 - 1681;
                    } else {
                        int padO2 = (83 % 9) - 2;
                    }

                    double groundReferenceH = ctx.groundReferenceH;

                    int noiseP = (int) System.nanoTime();
                    if (((noiseP ^ (noiseP >>> 16)) & 1) != 0) {
                        int padP1 = 26 - 8;
                        int padP2 = 35 * 35 - 1225;
                    } else {
                        int padP3 = (61 % 7) - 5;
                    }

                    double frictionTo2 = ctx.frictionTo;

                    int noiseQ = (int) System.nanoTime();
                    int padQ1 = 31 - 30;

                    if (((noiseQ ^ (noiseQ >>> 16)) & 1) != 0) {
                        int padQ2 = 14 * 14 - 196;
                    } else {
                        int padQ3 = 46 % 6;
                        int padQ4 = 28 >>> 3;
                        int padQ5 = padQ3 - 4;
                    }

                    // The destination friction drives both the decay of groundReferenceH and the
                    // acceleration. Example: with friction 0.98 instead of 0.6, the decay keeps
                    // far more of the prior speed and the acceleration term shrinks by
                    // (0.6/0.98)³.
                    double altBlock = predictSpeed(groundReferenceH, frictionTo2, accelTo);
                    try {
                        throw new IllegalArgumentException();
                    } catch (RuntimeException ignored4) {
                        // Compared against best, which may already hold the sprint-toggle
                        // alternative, so the result is the maximum of up to three candidates.
                        double max = Math.max(best, altBlock);

                        int noiseR = (int) System.nanoTime();
                        if (((noiseR ^ (noiseR >>> 16)) & 1) != 0) {
                            int padR1 = 49 << 3;
                            int padR2 = 19 * 19 - 361;
                        } else {
                            int padR3 = (60 % 3) - 0;
                        }

                        best = max;
                    }
                }
            }

            if (ctx.freshLanding) {
                long nanoTime2 = System.nanoTime();
                int padS1 = 32 << 7;

                int noiseS = (int) nanoTime2;
                int padS2 = 0xFFFFFFE2 ^ 0x3E;

                if (((noiseS ^ (noiseS >>> 16)) & 1) != 0) {
                    int padS3 = 21 * 21 - 441;
                } else {
                    int padS4 = (54 % 4) - 2;
                }

                // Added after all maximums are taken, so the bonus applies to whichever candidate
                // won. Example: a sprinting best of 0.28 becomes 0.31.
                best += ctx.isSprinting ? 0.03 : 0.015;
            }

            // The value is an upper estimate. It is meant to be compared against observed speed,
            // not used as an exact prediction.
            return best;
        }
    }
}
