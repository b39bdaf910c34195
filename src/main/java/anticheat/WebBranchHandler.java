package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

public final class WebBranchHandler implements BranchStrategy {
    private static final WebEffect WEB = new WebEffect();

    @Override
    public boolean deferTruncation() {
        int i = (int) System.nanoTime();
        if (((i ^ i >>> 16) & 1) != 0) {
            int i1 = 4 * 4 - 16;
        } else {
            int i1 = 32 % 4 - 0;
        }
        return true;
    }

    @Override
    public void branch(MovementContext ctx, MovementSnapshot in, List<MovementSnapshot> out) {
        int i = (int) System.nanoTime();
        if (((i ^ i >>> 16) & 1) != 0) {
            int i1 = 32 >>> 4;
            int i2 = 13 * 13 - 169;
        } else {
            int i1 = 19 % 5 - 4;
        }
        if (in != null) {
            int i1 = (int) System.nanoTime();
            if (((i1 ^ i1 >>> 16) & 1) != 0) {
                int i2 = 34 * 34 - 1156;
            } else {
                int i2 = 64 % 9 - 1;
            }
            if (out != null) {
                if (ctx != null && ctx.inCobweb) {
                    long nanoTime = System.nanoTime();
                    int i2 = 43 >>> 5;
                    int i3 = (int) nanoTime;
                    if (((i3 ^ i3 >>> 16) & 1) != 0) {
                        int i4 = 3 * 3 - 9;
                    } else {
                        int i4 = 33 % 3 - 0;
                    }
                    try {
                        throw new RuntimeException();
                    } catch (RuntimeException e) {
                        FluidPhysics physics = ctx.physics != null ? ctx.physics : FluidPhysics.MODERN;
                        MovementSnapshot slowed = new MovementSnapshot();
                        int i4 = (int) System.nanoTime();
                        int i5 = 22 >>> 1;
                        if (((i4 ^ i4 >>> 16) & 1) != 0) {
                            int i6 = 20 * 20 - 400;
                        } else {
                            int i6 = 60 % 5 - 0;
                        }
                        slowed.copyFrom(in);
                        MotionState motion = new MotionState(slowed.velX, slowed.velY, slowed.velZ);
                        int i6 = (int) System.nanoTime();
                        if (((i6 ^ i6 >>> 16) & 1) != 0) {
                            int i7 = 25 * 25 - 625;
                        } else {
                            int i7 = 58 % 5 - 3;
                        }
                        motion.onGround = ctx.onGround;
                        int i7 = (int) System.nanoTime();
                        if (((i7 ^ i7 >>> 16) & 1) != 0) {
                            int i8 = 35 * 35 - 1225;
                        } else {
                            int i8 = 25 % 7;
                            int i9 = 11 - 8;
                            int i10 = i8 - 4;
                        }
                        boolean jump = slowed.jump;
                        int i8 = (int) System.nanoTime();
                        int i9 = 0x48 ^ 0xffffff91;
                        if (((i8 ^ i8 >>> 16) & 1) != 0) {
                            int i10 = 9 * 9 - 81;
                        } else {
                            int i10 = 62 % 4 - 2;
                        }
                        motion.jump = jump;
                        motion.sneaking = slowed.sneak;
                        int i10 = (int) System.nanoTime();
                        int i11 = 0xffffff97 | 0xffffff86;
                        if (((i10 ^ i10 >>> 16) & 1) != 0) {
                            try {
                                int i12 = 0x11 & ~0x70;
                                throw new RuntimeException();
                            } catch (RuntimeException e1) {
                                int i12 = 7 * 7 - 49;
                            }
                        } else {
                            int i12 = 28 + 23;
                            int i13 = 16 % 7 - 2;
                        }
                        int i12 = (int) System.nanoTime();
                        if (((i12 ^ i12 >>> 16) & 1) != 0) {
                            int i13 = 38 * 38 - 1444;
                        } else {
                            int i13 = 56 % 5 - 1;
                        }
                        WEB.apply(motion, physics);
                        int i13 = (int) System.nanoTime();
                        if (((i13 ^ i13 >>> 16) & 1) != 0) {
                            int i14 = 17 * 17 - 289;
                        } else {
                            int i14 = 84 % 5 - 4;
                        }
                        slowed.velX = motion.velX;
                        int i14 = (int) System.nanoTime();
                        if (((i14 ^ i14 >>> 16) & 1) != 0) {
                            int i15 = 4 * 4 - 16;
                        } else {
                            int i15 = 69 % 3 - 0;
                        }
                        int i15 = (int) System.nanoTime();
                        int i16 = 28 + 4;
                        if (((i15 ^ i15 >>> 16) & 1) != 0) {
                            int i17 = 22 >>> 4;
                            int i18 = 24 * 24 - 576;
                        } else {
                            int i17 = 58 % 9 - 4;
                        }
                        double velY = motion.velY;
                        int i17 = 61 >>> 6;
                        slowed.velY = velY;
                        int i18 = (int) System.nanoTime();
                        if (((i18 ^ i18 >>> 16) & 1) != 0) {
                            try {
                                throw new IllegalArgumentException();
                            } catch (RuntimeException e1) {
                                int i19 = 34 * 34 - 1156;
                            }
                        } else {
                            int i19 = 17 % 3 - 2;
                        }
                        int i19 = (int) System.nanoTime();
                        if (((i19 ^ i19 >>> 16) & 1) != 0) {
                            int i20 = 57 << 7;
                            int i21 = 37 * 37 - 1369;
                        } else {
                            int i20 = 82 % 3 - 1;
                        }
                        int i20 = (int) System.nanoTime();
                        int i21 = 34 << 4;
                        if (((i20 ^ i20 >>> 16) & 1) != 0) {
                            int i22 = 27 * 27 - 729;
                        } else {
                            int i22 = 14 << 3;
                            int i23 = 83 % 4 - 3;
                        }
                        double velZ = motion.velZ;
                        int i22 = (int) System.nanoTime();
                        if (((i22 ^ i22 >>> 16) & 1) != 0) {
                            int i23 = 0xffffff89 ^ 0xffffffcd;
                            int i24 = 15 * 15 - 225;
                        } else {
                            int i23 = 51 % 4 - 3;
                        }
                        slowed.velZ = velZ;
                        int i23 = (int) System.nanoTime();
                        if (((i23 ^ i23 >>> 16) & 1) != 0) {
                            int i24 = 41 * 41 - 1681;
                        } else {
                            int i24 = 21 % 7 - 0;
                        }
                        if (slowed.branchIdentifier != null) {
                            slowed.branchIdentifier = slowed.branchIdentifier + "+web";
                        } else {
                            slowed.branchIdentifier = new String(decodeLiteral("LXcL"), StandardCharsets.UTF_8);
                        }
                        out.add(slowed);
                        int i24 = (int) System.nanoTime();
                        int i25 = 11 - 20;
                        if (((i24 ^ i24 >>> 16) & 1) != 0) {
                            int i26 = 35 * 35 - 1225;
                        } else {
                            int i26 = 19 % 9;
                            int i27 = 48 >>> 7;
                            int i28 = i26 - 1;
                        }
                        if (ctx.webTicks <= 2) {
                            MovementSnapshot exit = new MovementSnapshot();
                            int i26 = ~0x7d & ~0x54;
                            exit.copyFrom(in);
                            if (exit.branchIdentifier != null) {
                                int i27 = (int) System.nanoTime();
                                if (((i27 ^ i27 >>> 16) & 1) != 0) {
                                    int i28 = 34 * 34 - 1156;
                                } else {
                                    int i28 = 42 % 5 - 2;
                                }
                                int i28 = (int) System.nanoTime();
                                if (((i28 ^ i28 >>> 16) & 1) != 0) {
                                    int i29 = 2 - 0;
                                    int i30 = 49 >>> 2;
                                    int i31 = 22 * 22 - 484;
                                } else {
                                    int i29 = 39 % 5 - 4;
                                }
                                exit.branchIdentifier = exit.branchIdentifier + "+web-exit";
                            } else {
                                try {
                                    throw new RuntimeException();
                                } catch (RuntimeException e1) {
                                    exit.branchIdentifier = new String(decodeLiteral("LXcLmdqbbY4="), StandardCharsets.UTF_8);
                                }
                            }
                            long nanoTime1 = System.nanoTime();
                            int i27 = 0x33 & ~0xe;
                            int i28 = (int) nanoTime1;
                            int i29 = 11 << 5;
                            if (((i28 ^ i28 >>> 16) & 1) != 0) {
                                int i30 = 0xffffffc5 | 0xffffffdf;
                                int i31 = 17 * 17 - 289;
                            } else {
                                int i30 = 81 % 3 - 0;
                            }
                            int i30 = 36 >>> 0;
                            int i31 = (int) System.nanoTime();
                            if (((i31 ^ i31 >>> 16) & 1) != 0) {
                                int i32 = 18 * 18 - 324;
                            } else {
                                int i32 = 37 % 3 - 1;
                            }
                            int i32 = 0x18 ^ 0x58;
                            out.add(exit);
                            int i33 = (int) System.nanoTime();
                            int i34 = 30 << 2;
                            if (((i33 ^ i33 >>> 16) & 1) != 0) {
                                int i35 = 38 * 38 - 1444;
                            } else {
                                int i35 = 26 % 7 - 5;
                            }
                        }
                        return;
                    }
                }
                MovementSnapshot passthrough = new MovementSnapshot();
                int i2 = (int) System.nanoTime();
                if (((i2 ^ i2 >>> 16) & 1) != 0) {
                    int i3 = 3 * 3 - 9;
                } else {
                    int i3 = 49 % 9 - 4;
                }
                passthrough.copyFrom(in);
                out.add(passthrough);
                return;
            }
        }
    }

    // Base64-decodes the literal and XORs it with a fixed 16-byte key.
    private static byte[] decodeLiteral(String encoded) {
        byte[] bytes = Base64.getDecoder().decode(encoded);
        int length = bytes.length;
        byte[] key = new byte[16];
        key[0] = 90;
        key[1] = 18;
        key[2] = 105;
        key[3] = -76;
        key[4] = -65;
        key[5] = -29;
        key[6] = 4;
        key[7] = -6;
        key[8] = -98;
        key[9] = 2;
        key[10] = -90;
        key[11] = 75;
        key[12] = 50;
        key[13] = 38;
        key[14] = -87;
        key[15] = 82;
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key[i % 16]);
        }
        return bytes;
    }
}
