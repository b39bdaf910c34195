package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Material;

public final class FluidFlow {

    // Horizontal neighbour offsets, indexed together: (0,-1), (0,1), (-1,0), (1,0)
    private static final int[] neighborDx = {0, 0, -1, 1};
    private static final int[] neighborDz = {-1, 1, 0, 0};

    private FluidFlow() {
    }

    
    public static double[] getFlow(PlayerWorldView world, int x, int y, int z, boolean lava,
                                   double fluidScale, double lavaScale) {
        FluidPhysics physics = FluidPhysics.MODERN;
        double[] flow = getFlow(world, x, y, z, lava, physics);
        if (flow == zeroFlow) {
            return zeroFlow;
        }
        double baseFluid = Math.max(1e-9, physics.fluidFlowScale);
        double baseLava = Math.max(1e-9, physics.lavaFlowScale);
        // Rescale the modern-profile flow to the requested fluid/lava scale
        double sx= lava ? lavaScale / baseLava : fluidScale / baseFluid;
        return new double[] { flow[0]* sx, flow[1]* sx, flow[2]* sx };
    }

    
    public static double[] getFlow(PlayerWorldView world, int x, int y, int z, boolean lava, FluidPhysics physics) {
        if (world == null) return zeroFlow;
        if (physics == null) physics = FluidPhysics.MODERN;
        Material blockType = world.getBlockType(x, y, z);
        if (!isFluid(blockType, lava) && !isFluid(world.getBlockType(x, y + 1, z), lava)) {
            return zeroFlow;
        }
        double flowX = 0.0;
        double flowZ = 0.0;
        int centerStrength = getFluidLevel(world, x, y, z, lava);
        for (int dir = 0; dir < 4; ++dir) {
            final int nx = x + neighborDx[dir];
            final int nz = z + neighborDz[dir];
            final int neighborStrength = getFluidLevel(world, nx, y, nz, lava);
            double effective;
            if (neighborStrength == 0) {
                if (!isFlowBlocking(world.getBlockType(nx, y, nz))) {
                    final int belowStrength = getFluidLevel(world, nx, y - 1, nz, lava);
                    if (belowStrength > 0) {
                        final int eff = belowStrength - 8;
                        effective = centerStrength - eff;
                    } else {
                        effective = 0.0;
                    }
                } else {
                    effective = centerStrength - 8;
                }
            } else {
                effective = centerStrength - neighborStrength;
            }
            if (effective > 0 || effective < 0) {
                flowX += neighborDx[dir] * effective;
                flowZ += neighborDz[dir] * effective;
            }
        }
        double flowY = 0.0;
        final Material above = world.getBlockType(x, y + 1, z);
        final Material below = world.getBlockType(x, y - 1, z);
        if (isFluid(above, lava)) {
            flowY -= lava ? 0.04 : 0.06;
        }
        if (!isFluid(below, lava) && !isFlowBlocking(below) && centerStrength >= 8) {
            flowY -= lava ? 0.08 : 0.12;
        }
        else if (centerStrength > 0 && centerStrength < 8) {
            if (!isFlowBlocking(below)) {
                flowY -= lava ? 0.03 : 0.05;
            }
        }
        final double lenSq = flowX * flowX + flowZ * flowZ;
        if (lenSq > 1.0E-8) {
            final double len = Math.sqrt(lenSq);
            double scale;
            if (lava) {
                scale = physics.lavaFlowScale;
            }
            else {
                scale = physics.fluidFlowScale;
            }
            // Normalise the horizontal push and weaken it for shallow fluid
            flowX = flowX / len * scale;
            flowX *= Math.min(1.0, Math.abs(centerStrength) / 7.0 + 0.25);
            flowZ = flowZ / len * scale;
            flowZ *= Math.min(1.0, Math.abs(centerStrength) / 7.0 + 0.25);
        }
        else {
            flowX = 0.0;
            flowZ = 0.0;
        }
        if (Math.abs(flowY) > 1.0E-6) {
            final double scale = lava ? physics.lavaFlowScale : physics.fluidFlowScale;
            flowY = flowY * (scale / 0.014);
        }
        if (Math.abs(flowX) < 1.0E-8 && Math.abs(flowY) < 1.0E-8 && Math.abs(flowZ) < 1.0E-8) {
            return zeroFlow;
        }
        // Per-family multiplier applied to the whole flow vector
        double familyMul = 1.0;
        if (physics.family != null) {
            if (!physics.family.startsWith(new String(decodeString(""), StandardCharsets.UTF_8)) && !physics.family.startsWith(new String(decodeString(""), StandardCharsets.UTF_8))) {
                final String s = new String(decodeString(""), StandardCharsets.UTF_8);
                if (s.equals(physics.family)) {
                    familyMul = 1.1;
                } else {
                    if (!physics.family.startsWith(new String(decodeString(""), StandardCharsets.UTF_8))) {
                        if (physics.family.startsWith(new String(decodeString(""), StandardCharsets.UTF_8)) || physics.family.startsWith(new String(decodeString(""), StandardCharsets.UTF_8))) {
                            familyMul = 0.95;
                        }
                    } else {
                        familyMul = 0.95;
                    }
                }
            } else {
                familyMul = 0.85;
            }
        }
        return new double[] { flowX * familyMul, flowY * familyMul, flowZ * familyMul };
    }

    private static int getFluidLevel(PlayerWorldView world, int x, int y, int z, boolean lava) {
        final Material mat = world.getBlockType(x, y, z);
        if (!isFluid(mat, lava)) {
            return 0;
        }
        final int packed = world.getBlockId(x, y, z);
        int level;
        if (packed > 0) {
            // The fluid level is stored in the upper bits of the packed block id
            level = (packed >>> 22) & 1023;
        } else {
            level = 0;
        }
        if (level >= 1) {
            if (level <= 15) {
                if (level >= 8) {
                    return 8;
                }
                return Math.max(1, 8 - level);
            }
        }
        if (level == 0) {
            final Material current = world.getBlockType(x, y, z);
            if (isFluid(current, lava)) {
                final Material above = world.getBlockType(x, y + 1, z);
                if (!isFluid(above, lava)) {
                    return 8;
                }
            }
        }
        // Count the fluid column above this block, up to seven blocks
        int depth = 1;
        int d = 1;
        while (true) {
            if (d > 7) {
                break;
            }
            final Material above = world.getBlockType(x, y + d, z);
            if (!isFluid(above, lava)) {
                break;
            }
            ++depth;
            ++d;
        }
        return Math.min(8, depth + 1);
    }

    private static boolean isFluid(final Material mat, final boolean lava) {
        if (mat == null) {
            return false;
        }
        if (lava) {
            return mat == Material.LAVA || mat.name().contains(new String(decodeString(""), StandardCharsets.UTF_8));
        }
        return mat == Material.WATER || mat == Material.BUBBLE_COLUMN || mat.name().contains(new String(decodeString(""), StandardCharsets.UTF_8));
    }

    private static boolean isFlowBlocking(final Material mat) {
        if (mat == null) {
            return false;
        }
        if (mat == Material.AIR) {
            return false;
        }
        if (mat == Material.CAVE_AIR) {
            return false;
        }
        if (mat == Material.VOID_AIR) {
            return false;
        }
        if (!mat.isSolid()) {
            return false;
        }
        final String name = mat.name();
        if (name.contains(new String(decodeString(""), StandardCharsets.UTF_8)) || name.contains(new String(decodeString(""), StandardCharsets.UTF_8)) || name.contains(new String(decodeString(""), StandardCharsets.UTF_8))) {
            return false;
        }
        if (name.contains(new String(decodeString(""), StandardCharsets.UTF_8))) {
            return false;
        }
        if (name.contains(new String(decodeString(""), StandardCharsets.UTF_8)) || name.contains(new String(decodeString(""), StandardCharsets.UTF_8))) {
            return false;
        }
        return true;
    }

	private static final double[] zeroFlow = new double[] { 0.0, 0.0, 0.0 };

    
    public static double surfaceBuoyancy(PlayerWorldView world, int x, int y, int z, boolean lava, FluidPhysics physics) {
        if (world == null) {
            return 0.0;
        }
        final boolean feet = isFluid(world.getBlockType(x, y, z), lava);
        final Material blockType = world.getBlockType(x, y + 1, z);
        final boolean body = isFluid(blockType, lava);
        if (feet && !body) {
            return lava ? 0.02 : 0.04;
        }
        if (feet && body) {
            return lava ? -0.01 : 0.0;
        }
        return 0.0;
    }

	private static byte[] decodeString(String s) {
        final byte[] bytes = Base64.getDecoder().decode(s);
        final int length = bytes.length;
        final byte[] key = {-115, -91, -77, 77, 85, 103, -50, 18, -51, 29, 50, -43, -101, 91, -122, -69};
        for (int index = 0; index < length; ++index) {
            bytes[index] ^= key[index % 16];
        }
        return bytes;
    }
}
