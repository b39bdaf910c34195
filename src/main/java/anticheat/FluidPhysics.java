package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class FluidPhysics {
   public final String family;
   public final double gravity;
   public final double airDragY;
   public final double airDragXZ;
   public final double waterDrag;
   public final double waterGravity;
   public final double lavaDrag;
   public final double lavaGravity;
   public final double jumpMotion;
   public final double sprintJumpBoost;
   public final double climbHorizontalClamp;
   public final double climbVerticalClamp;
   public final double ladderUpSpeed;
   public final double vineUpSpeed;
   public final double scaffoldingUpSpeed;
   public final double fluidFlowScale;
   public final double lavaFlowScale;
   public final double minVelocity;
   public final double skipThreshold;
   public final double playerWidth;
   public final double playerHeight;
   public final double sneakedHeight;
   public final boolean swimmingMechanic;
   public final boolean soulSpeedMechanic;
   public final boolean powderSnowMechanic;
   public final boolean scaffoldingMechanic;
   public final boolean slowFallingMechanic;
   public final boolean attributeGravityCap;
   public final double elytraDrag;
   public final double boatInertia;
   public final double entityPushScale;
   public final boolean bubbleColumnMechanic;
   public final boolean riptideMechanic;
   public final boolean vehicleStepHeightBoost;

   private FluidPhysics(String family, double gravity, double airDragY, double airDragXZ, double waterDrag, double waterGravity, double lavaDrag, double lavaGravity, double jumpMotion, double sprintJumpBoost, double climbHorizontalClamp, double climbVerticalClamp, double ladderUpSpeed, double vineUpSpeed, double scaffoldingUpSpeed, double fluidFlowScale, double lavaFlowScale, double minVelocity, double skipThreshold, double playerWidth, double playerHeight, double sneakedHeight, boolean swimmingMechanic, boolean soulSpeedMechanic, boolean powderSnowMechanic, boolean scaffoldingMechanic, boolean slowFallingMechanic, boolean attributeGravityCap, double elytraDrag, double boatInertia, double entityPushScale) {
      this.family = family;
      this.gravity = gravity;
      this.airDragY = airDragY;
      this.airDragXZ = airDragXZ;
      this.waterDrag = waterDrag;
      this.waterGravity = waterGravity;
      this.lavaDrag = lavaDrag;
      this.lavaGravity = lavaGravity;
      this.jumpMotion = jumpMotion;
      this.sprintJumpBoost = sprintJumpBoost;
      this.climbHorizontalClamp = climbHorizontalClamp;
      this.climbVerticalClamp = climbVerticalClamp;
      this.ladderUpSpeed = ladderUpSpeed;
      this.vineUpSpeed = vineUpSpeed;
      this.scaffoldingUpSpeed = scaffoldingUpSpeed;
      this.fluidFlowScale = fluidFlowScale;
      this.lavaFlowScale = lavaFlowScale;
      this.minVelocity = minVelocity;
      this.skipThreshold = skipThreshold;
      this.playerWidth = playerWidth;
      this.playerHeight = playerHeight;
      this.sneakedHeight = sneakedHeight;
      this.swimmingMechanic = swimmingMechanic;
      this.soulSpeedMechanic = soulSpeedMechanic;
      this.powderSnowMechanic = powderSnowMechanic;
      this.scaffoldingMechanic = scaffoldingMechanic;
      this.slowFallingMechanic = slowFallingMechanic;
      this.attributeGravityCap = attributeGravityCap;
      this.elytraDrag = elytraDrag;
      this.boatInertia = boatInertia;
      this.entityPushScale = entityPushScale;
      this.bubbleColumnMechanic = swimmingMechanic;
      this.riptideMechanic = swimmingMechanic;
      this.vehicleStepHeightBoost = true;
   }

   public boolean hasAttackCooldown() {
      if (this.family == null) {
         return true;
      } else {
         String f = this.family.toLowerCase();
         return !(f.startsWith(new String(decryptString(""), StandardCharsets.UTF_8))
            || f.startsWith(new String(decryptString(""), StandardCharsets.UTF_8))
            || f.equals(new String(decryptString(""), StandardCharsets.UTF_8))
            || f.contains(new String(decryptString(""), StandardCharsets.UTF_8)));
      }
   }

   public boolean resetsSprintOnAttack() {
      return this.hasAttackCooldown();
   }

   public double stepHeightOnFoot() {
      return 0.6;
   }

   public static FluidPhysics forVersion(String version, boolean bedrock) {
      if (bedrock) {
         return BEDROCK;
      }
      if (version == null) {
         return MODERN;
      }
      String v = version.toLowerCase();
      if (v.startsWith(new String(decryptString(""), StandardCharsets.UTF_8))
         || v.startsWith(new String(decryptString(""), StandardCharsets.UTF_8))) {
         return LEGACY_18;
      }
      if (v.startsWith(new String(decryptString(""), StandardCharsets.UTF_8))
         || v.startsWith(new String(decryptString(""), StandardCharsets.UTF_8))
         || v.startsWith(new String(decryptString(""), StandardCharsets.UTF_8))
         || v.startsWith(new String(decryptString(""), StandardCharsets.UTF_8))) {
         return LEGACY_19_12;
      }
      if (v.startsWith(new String(decryptString(""), StandardCharsets.UTF_8))
         || v.startsWith(new String(decryptString(""), StandardCharsets.UTF_8))
         || v.startsWith(new String(decryptString(""), StandardCharsets.UTF_8))) {
         return AQUATIC;
      }
      if (v.startsWith(new String(decryptString(""), StandardCharsets.UTF_8))
         || v.startsWith(new String(decryptString(""), StandardCharsets.UTF_8))
         || v.startsWith(new String(decryptString(""), StandardCharsets.UTF_8))) {
         return NETHER_UPDATE;
      }
      return v.startsWith(new String(decryptString(""), StandardCharsets.UTF_8)) ? WILD : MODERN;
   }

   public double endOfTickVertical(double vy, boolean hasGravity, boolean slowFalling) {
      return this.endOfTickVertical(vy, hasGravity, slowFalling, 1.0);
   }

   public double endOfTickVertical(double vy, boolean hasGravity, boolean slowFalling, double gravityScale) {
      double scale = gravityScale <= 0.0 ? 1.0 : gravityScale;
      double g = this.gravity * scale;
      if (slowFalling && this.slowFallingMechanic && vy <= 0.0) {
         g = this.attributeGravityCap ? Math.min(g, 0.01) : 0.01;
      } else if (this.attributeGravityCap && g > 0.01) {
         if (slowFalling) {
            g = Math.min(g, 0.01);
         }
      }

      double next = vy;
      if (hasGravity) {
         next = next - g;
      }

      return next * this.airDragY;
   }

   public double clampMin(double value) {
      return PhysicsMath.resetMin(value, this.minVelocity);
   }

   public boolean modernInputNormalize() {
      return this.family != null
         && !(
            this.family.startsWith(new String(decryptString(""), StandardCharsets.UTF_8))
               || this.family.startsWith(new String(decryptString(""), StandardCharsets.UTF_8))
               || this.family.startsWith(new String(decryptString(""), StandardCharsets.UTF_8))
               || this.family.startsWith(new String(decryptString(""), StandardCharsets.UTF_8))
               || this.family.startsWith(new String(decryptString(""), StandardCharsets.UTF_8))
         );
   }

   public double climbUpSpeed(boolean scaffolding, boolean vine) {
      if (scaffolding) {
         return this.scaffoldingUpSpeed;
      }
      return vine ? this.vineUpSpeed : this.ladderUpSpeed;
   }

   public static final FluidPhysics LEGACY_18 = new FluidPhysics(
      new String(decryptString(""), StandardCharsets.UTF_8),
      0.08,
      0.98F,
      0.91F,
      0.8,
      0.02,
      0.5,
      0.02,
      0.42,
      0.2,
      0.15,
      0.15,
      0.15,
      0.15,
      0.0,
      0.014,
      0.007,
      0.005,
      0.03,
      0.6,
      1.8,
      1.5,
      false,
      false,
      false,
      false,
      false,
      false,
      0.99,
      0.9,
      0.05
   );
   public static final FluidPhysics LEGACY_19_12 = new FluidPhysics(
      new String(decryptString(""), StandardCharsets.UTF_8),
      0.08,
      0.98F,
      0.91F,
      0.8,
      0.02,
      0.5,
      0.02,
      0.42,
      0.2,
      0.15,
      0.15,
      0.15,
      0.15,
      0.0,
      0.014,
      0.007,
      0.003,
      0.03,
      0.6,
      1.8,
      1.5,
      false,
      false,
      false,
      false,
      false,
      false,
      0.99,
      0.9,
      0.05
   );
   public static final FluidPhysics AQUATIC = new FluidPhysics(
      new String(decryptString(""), StandardCharsets.UTF_8),
      0.08,
      0.98F,
      0.91F,
      0.8,
      0.08,
      0.5,
      0.02,
      0.42,
      0.2,
      0.15,
      0.15,
      0.2,
      0.15,
      0.2,
      0.014,
      0.007,
      0.003,
      0.03,
      0.6,
      1.8,
      1.5,
      true,
      false,
      false,
      true,
      true,
      false,
      0.99,
      0.9,
      0.05
   );
   public static final FluidPhysics NETHER_UPDATE = new FluidPhysics(
      new String(decryptString(""), StandardCharsets.UTF_8),
      0.08,
      0.98F,
      0.91F,
      0.8,
      0.08,
      0.5,
      0.02,
      0.42,
      0.2,
      0.15,
      0.15,
      0.2,
      0.15,
      0.2,
      0.014,
      0.007,
      0.003,
      0.03,
      0.6,
      1.8,
      1.5,
      true,
      true,
      true,
      true,
      true,
      false,
      0.99,
      0.9,
      0.05
   );
   public static final FluidPhysics WILD = new FluidPhysics(
      new String(decryptString(""), StandardCharsets.UTF_8),
      0.08,
      0.98F,
      0.91F,
      0.8,
      0.08,
      0.5,
      0.02,
      0.42,
      0.2,
      0.15,
      0.15,
      0.2,
      0.15,
      0.2,
      0.014,
      0.007,
      0.003,
      0.03,
      0.6,
      1.8,
      1.5,
      true,
      true,
      true,
      true,
      true,
      false,
      0.99,
      0.9,
      0.05
   );
   public static final FluidPhysics MODERN = new FluidPhysics(
      new String(decryptString(""), StandardCharsets.UTF_8),
      0.08,
      0.98F,
      0.91F,
      0.8,
      0.08,
      0.5,
      0.02,
      0.42,
      0.2,
      0.15,
      0.15,
      0.2,
      0.15,
      0.2,
      0.014,
      0.007,
      0.003,
      0.03,
      0.6,
      1.8,
      1.5,
      true,
      true,
      true,
      true,
      true,
      true,
      0.99,
      0.9,
      0.05
   );
   public static final FluidPhysics BEDROCK = new FluidPhysics(
      new String(decryptString(""), StandardCharsets.UTF_8),
      0.08,
      0.98F,
      0.91F,
      0.8,
      0.08,
      0.5,
      0.02,
      0.42,
      0.2,
      0.16,
      0.16,
      0.2,
      0.2,
      0.2,
      0.016,
      0.008,
      0.004,
      0.035,
      0.6,
      1.8,
      1.65,
      true,
      true,
      true,
      true,
      true,
      true,
      0.99,
      0.92,
      0.06
   );

   // Base64-decodes the input and XORs it with a fixed 16-byte key.
   private static byte[] decryptString(String encoded) {
      byte[] data = Base64.getDecoder().decode(encoded);
      byte[] key = new byte[]{
         27, -55, -30, 106, -121, 6, 21, 65, -93, 9, 5, -34, -10, 124, 28, -108
      };

      for (int i = 0; i < data.length; i++) {
         data[i] = (byte)(data[i] ^ key[i % key.length]);
      }

      return data;
   }
}
