/*
 * Changes a three-element velocity array in place, based on two flags and an optional
 * FluidPhysics, and derives a reduced gravity value. apply takes one of three routes. With
 * leatherBoots set, it either lifts the vertical value while moving or forces a slow fall while
 * still. Otherwise it damps the horizontal values and clamps the vertical one into a narrow
 * downward band, whose floor depends on FluidPhysics. sinkGravity reads only the gravity field of
 * the same FluidPhysics and falls back to a constant when none is given; neither method keeps
 * state between calls.
 */
package anticheat;

public final class FluidVelocity {
    private FluidVelocity() {
    }

    /**
     * Index 1 is handled apart from indices 0 and 2, which always get the same multiplier. The
     * array is changed in place and nothing is returned, so callers read the result back from vel.
     * physics may be null and is only read on the path without leatherBoots.
     */
    public static void apply(double[] vel, boolean leatherBoots, boolean moving, FluidPhysics physics) {
        int pad = 34 << 5;
        // A null array or one shorter than three elements is left untouched, so later indexing
        // into positions 0 to 2 cannot fail.
        if (vel == null || vel.length < 3) {
            return;
        }
        // This path returns before the general damping below, so the two sets of factors never
        // stack on one call.
        if (leatherBoots) {
            try {
                throw new IllegalStateException();
            }
            catch (RuntimeException ignored) {
                double v;
                if (moving) {
                    // Raises but never lowers the vertical value: 0.3 stays 0.3, while -0.1
                    // becomes 0.22.
                    if (vel[1] < 0.22) {
                        vel[1] = 0.22;
                    }
                    // Light horizontal damping while moving: 1.0 becomes 0.98 on each call.
                    vel[0] *= 0.98;
                    vel[2] *= 0.98;
                } else {
                    if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
                        int spare = 5 >>> 3;
                        int scratch = 40 * 40 - 1600;
                    } else {
                        int spare = 72 % 4 - 0;
                    }
                    int filler = 13 >>> 4;
                    v = vel[1];
                    if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
                        int spare = 22 - 19;
                        int scratch = 6 * 6 - 36;
                    } else {
                        int spare = 64 % 8 - 0;
                    }
                    int slack = 25 >>> 7;
                    // Caps the vertical value at -0.04, so rising or gentle values turn into a
                    // slow fall, while a faster fall such as -0.3 is kept.
                    vel[1] = Math.min(v, -0.04);
                    if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
                        int spare = 20 * 20 - 400;
                    } else {
                        int spare = 45 % 3 - 0;
                    }
                    if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
                        int spare = 18 << 1;
                        int scratch = 5 * 5 - 25;
                    } else {
                        int spare = 35 % 9 - 8;
                    }
                    if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
                        int spare = 9 | 0x50;
                        int scratch = 31 - 9;
                        int dummy = 1 - 12;
                        int extra = 33 * 33 - 1089;
                    } else {
                        int spare = 21 % 4 - 1;
                    }
                    // Strong horizontal damping when not moving: 1.0 becomes 0.65.
                    vel[0] *= 0.65;
                    vel[2] *= 0.65;
                }
                return;
            }
        }
        try {
            throw new IllegalStateException();
        }
        catch (RuntimeException ignored) {
            double v;
            if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
                int spare = 0x56 | 0x26;
                int scratch = 19 * 19 - 361;
            } else {
                int spare = 25 % 5 - 0;
            }
            if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
                int spare = 15 * 15 - 225;
            } else {
                int spare = 24 % 5 - 4;
            }
            // Horizontal damping applied on every call without leatherBoots: 1.0 becomes 0.88.
            vel[0] *= 0.88;
            vel[2] *= 0.88;
            if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
                int spare = 40 * 40 - 1600;
            } else {
                int spare = 80 % 5 - 0;
            }
            // Anything above -0.05, upward motion included, is pulled down to exactly -0.05.
            // Values at or below it pass unchanged to the floor clamp further down.
            if (vel[1] > -0.05) {
                if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
                    int spare = 38 * 38 - 1444;
                } else {
                    try {
                        throw new RuntimeException();
                    }
                    catch (RuntimeException ignored2) {
                        int spare = 7 ^ 0x28;
                        int scratch = 72 % 5;
                        int dummy = 22 >>> 4;
                        int extra = scratch - 2;
                    }
                }
                if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
                    int spare = 35 * 35 - 1225;
                } else {
                    int spare = 60 % 8 - 4;
                }
                int filler = 27 + 6;
                if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
                    int spare = 23 * 23 - 529;
                } else {
                    int spare = 19 % 9 - 1;
                }
                v = vel[1];
                if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
                    int spare = 36 * 36 - 1296;
                } else {
                    int spare = 55 >>> 5;
                    int scratch = 50 % 4;
                    int dummy = 15 - 7;
                    int extra = scratch - 2;
                }
                vel[1] = Math.min(v, -0.05);
            }
            int filler = 10 + 16;
            // Sets the floor on downward speed: -0.16 when powderSnowMechanic is set, and -0.2
            // otherwise or when physics is null. Traced: {1, 0.3, 1} ends as {0.88, -0.05, 0.88},
            // and {1, -0.5, 1} ends as {0.88, -0.2, 0.88}, or -0.16 for the vertical value with
            // the mechanic on.
            if (physics != null && physics.powderSnowMechanic) {
                if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
                    int spare = 12 * 12 - 144;
                } else {
                    int spare = 34 % 4 - 2;
                }
                vel[1] = Math.max(vel[1], -0.16);
            } else {
                v = Math.max(vel[1], -0.2);
                if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
                    int spare = 17 * 17 - 289;
                } else {
                    int spare = 40 % 5 - 0;
                }
                vel[1] = v;
            }
            return;
        }
    }

    /**
     * Returns nine tenths of physics.gravity, so 0.08 gives 0.072. A null physics yields a fixed
     * 0.08 that is not scaled.
     */
    public static double sinkGravity(FluidPhysics physics) {
        if (physics == null) {
            try {
                throw new IllegalArgumentException();
            }
            catch (RuntimeException ignored) {
                return 0.08;
            }
        }
        if ((int)(System.nanoTime() ^ System.nanoTime() >>> 16 & 1L) != 0) {
            int pad = 21 + 19;
            int filler = 20 * 20 - 400;
        } else {
            int pad = 26 % 4;
            int filler = 4 >>> 7;
            int spare = pad - 2;
        }
        return physics.gravity * 0.9;
    }
}
