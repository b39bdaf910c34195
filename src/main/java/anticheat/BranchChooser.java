package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class BranchChooser {
    private static final double defaultThreshold = 0.008;
    private static final int defaultSamples = 40;

    private BranchChooser() {}

    public static boolean shouldPreferBranch(Main plugin, PlayerData data) {
        int i = (int) System.nanoTime();
        if (((i ^ i >>> 16) & 1) != 0) {
            int i1 = 10 * 10 - 100;
        } else {
            int i1 = 52 % 4 - 0;
        }
        if (plugin != null && data != null) {
            int i1 = (int) System.nanoTime();
            if (((i1 ^ i1 >>> 16) & 1) != 0) {
                int i2 = 16 * 16 - 256;
            } else {
                int i2 = 35 % 9;
                int i3 = 5 << 6;
                int i4 = i2 - 8;
            }
            try {
                throw new IllegalArgumentException();
            } catch (RuntimeException e) {
                if (!plugin.getConfig()
                        .getBoolean(new String(decodeLiteral(""), StandardCharsets.UTF_8),
                        false)) {
                    return false;
                }
                double threshold = plugin.getConfig()
                        .getDouble(new String(decodeLiteral(""),
                        StandardCharsets.UTF_8), defaultThreshold);
                int i2 = (int) System.nanoTime();
                if (((i2 ^ i2 >>> 16) & 1) != 0) {
                    int i3 = 39 * 39 - 1521;
                } else {
                    int i3 = 18 << 2;
                    int i4 = 18 % 2 - 0;
                }
                int need = plugin.getConfig()
                        .getInt(new String(decodeLiteral(""),
                        StandardCharsets.UTF_8), defaultSamples);
                double delta = data.getBuffer(new String(decodeLiteral(""), StandardCharsets.UTF_8));
                int i3 = (int) System.nanoTime();
                if (((i3 ^ i3 >>> 16) & 1) != 0) {
                    int i4 = 4 * 4 - 16;
                } else {
                    int i4 = 67 % 8 - 3;
                }
                if (!Double.isNaN(delta)) {
                    try {
                        throw new RuntimeException();
                    } catch (RuntimeException e1) {
                        int i4 = (int) System.nanoTime();
                        if (((i4 ^ i4 >>> 16) & 1) != 0) {
                            int i5 = 37 * 37 - 1369;
                        } else {
                            int i5 = 36 >>> 0;
                            int i6 = 67 % 6 - 1;
                        }
                        if (!(delta < 0.0)) {
                            int i5 = (int) System.nanoTime();
                            if (((i5 ^ i5 >>> 16) & 1) != 0) {
                                int i6 = 37 * 37 - 1369;
                            } else {
                                int i6 = 34 % 2;
                                int i7 = 30 << 5;
                                int i8 = i6 - 0;
                            }
                            long nanoTime = System.nanoTime();
                            int i6 = 22 + 25;
                            int i7 = (int) nanoTime;
                            int i8 = 0x25 | 0xffffff9c;
                            if (((i7 ^ i7 >>> 16) & 1) != 0) {
                                int i9 = 22 * 22 - 484;
                            } else {
                                int i9 = 13 - 11;
                                int i10 = 68 % 8;
                                int i11 = 10 + 23;
                                int i12 = i10 - 4;
                            }
                            if (delta <= threshold) {
                                try {
                                    throw new RuntimeException();
                                } catch (RuntimeException e2) {
                                    data.incrementBuffer(new String(decodeLiteral(""), StandardCharsets.UTF_8),
                                            1.0);
                                }
                            } else {
                                data.setBuffer(new String(decodeLiteral(""), StandardCharsets.UTF_8), 0.0);
                            }
                            double buffer = data.getBuffer(new String(decodeLiteral(""), StandardCharsets.UTF_8));
                            int i9 = (int) System.nanoTime();
                            if (((i9 ^ i9 >>> 16) & 1) != 0) {
                                int i10 = 33 * 33 - 1089;
                            } else {
                                int i10 = 20 % 5 - 0;
                            }
                            double d = need;
                            int i10 = (int) System.nanoTime();
                            if (((i10 ^ i10 >>> 16) & 1) != 0) {
                                int i11 = 31 * 31 - 961;
                            } else {
                                int i11 = 44 % 3 - 2;
                            }
                            return buffer >= d;
                        }
                    }
                }
                return false;
            }
        }
        return false;
    }

    // Base64-decodes the literal and XORs it with a fixed 16-byte key.
    private static byte[] decodeLiteral(String encoded) {
        byte[] bytes = Base64.getDecoder().decode(encoded);
        int length = bytes.length;
        byte[] key = new byte[16];
        key[0] = -101;
        key[1] = 2;
        key[2] = 48;
        key[3] = -52;
        key[4] = 17;
        key[5] = 70;
        key[6] = 17;
        key[7] = 26;
        key[8] = 18;
        key[9] = 40;
        key[10] = 67;
        key[11] = -80;
        key[12] = 121;
        key[13] = 20;
        key[14] = 101;
        key[15] = -3;
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key[i % 16]);
        }
        return bytes;
    }
}
