package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.vehicle.VehicleMoveEvent;

public class VehicleMoveListener implements Listener {
   private final Main plugin;
   private final Map<UUID, VehicleMoveListener.MoveData> playerData;
   private static final double BASE_SPEED = 0.38;
   private static final double SPRINT_SPEED = 0.46;

   public VehicleMoveListener(Main plugin) {
      this.plugin = plugin;
      this.playerData = new ConcurrentHashMap<>();
   }

   @EventHandler
   public void onVehicleMove(VehicleMoveEvent event) {
      Vehicle vehicle = event.getVehicle();
      if (vehicle == null) {
         return;
      }
      if (!vehicle.getType().name().contains(new String(decrypt(""), StandardCharsets.UTF_8))) {
         return;
      }

      List<Entity> passengers = vehicle.getPassengers();
      if (passengers.isEmpty()) {
         return;
      }
      if (!(passengers.get(0) instanceof Player)) {
         return;
      }
      Player player = (Player) passengers.get(0);

      if (player.hasPermission(new String(decrypt(""), StandardCharsets.UTF_8))) {
         return;
      }

      PlayerData data = this.plugin.getData(player);
      if (data == null) {
         return;
      }

      Location from = event.getFrom();
      Location to = event.getTo();
      if (from != null && to != null) {
         if (data.checks() != null) {
            CheckSet checks = data.checks();
            checks.dispatchVehicleMove(player, vehicle, from, to);
         }

         VehicleMovementCheck.check(player, data, from, to, this.plugin);
         PredictionCache.process(player, data, from, to);
      }

      if (!this.plugin.isCheckEnabled(new String(decrypt(""), StandardCharsets.UTF_8), new String(decrypt(""), StandardCharsets.UTF_8))) {
         return;
      }

      if (data.isMobile() || data.isLagSpiking()) {
         return;
      }
      if (data.isTeleportExempt()) {
         return;
      }
      if (!GameModes.isSurvival(player) && player.getGameMode() != GameMode.ADVENTURE) {
         return;
      }

      UUID uuid = player.getUniqueId();
      VehicleMoveListener.MoveData moveData = this.playerData.computeIfAbsent(uuid, key -> new VehicleMoveListener.MoveData());
      long now = System.currentTimeMillis();

      double dx = event.getTo().getX() - event.getFrom().getX();
      double dz = event.getTo().getZ() - event.getFrom().getZ();
      double horizontalSpeed = Math.sqrt(dx * dx + dz * dz);

      double maxSpeed = BASE_SPEED;
      if (player.isSprinting()) {
         maxSpeed = SPRINT_SPEED;
      }

      // Allow some extra speed for high ping and low server TPS
      int ping = data.getPing();
      if (ping > 150) {
         maxSpeed += 0.05;
      }

      if (this.plugin.getTpsMonitor() != null && this.plugin.getTpsMonitor().getTPS() < 19.0) {
         maxSpeed += 0.05;
      }

      Location vehicleLocation = vehicle.getLocation();
      Material below = vehicleLocation.clone().subtract(0.0, 0.1, 0.0).getBlock().getType();
      String belowName = below.name();
      // Certain blocks below the vehicle raise the allowed speed
      if (belowName.contains(new String(decrypt(""), StandardCharsets.UTF_8))
            || belowName.contains(new String(decrypt(""), StandardCharsets.UTF_8))) {
         maxSpeed = Math.max(maxSpeed, 0.95);
      }

      if (horizontalSpeed > maxSpeed * 1.25) {
         data.incrementBuffer(new String(decrypt(""), StandardCharsets.UTF_8), 1.2);
         if (data.getBuffer(new String(decrypt(""), StandardCharsets.UTF_8)) > 6.0) {
            String checkName = new String(decrypt(""), StandardCharsets.UTF_8);
            String format = new String(decrypt(""), StandardCharsets.UTF_8);
            this.plugin.sendAlert(player, checkName, String.format(format, horizontalSpeed, maxSpeed, player.isSprinting()), null);
            data.setBuffer(new String(decrypt(""), StandardCharsets.UTF_8), 2.5);
         }
      } else {
         data.decrementBuffer(new String(decrypt(""), StandardCharsets.UTF_8), 0.3);
      }

      moveData.setLastSpeed(horizontalSpeed);
      moveData.setLastCheckTime(now);
   }

   /**
    * Decodes Base64 input and XORs it with a fixed 16-byte key.
    */
   private static byte[] decrypt(String input) {
      byte[] bytes = Base64.getDecoder().decode(input);
      int length = bytes.length;
      byte[] key = new byte[]{-105, 108, -75, 77, -52, 84, 100, -58, 10, -72, -74, -112, -40, -43, 122, -83};

      for (int i = 0; i < length; i++) {
         bytes[i] = (byte) (bytes[i] ^ key[i % 16]);
      }

      return bytes;
   }

   private static class MoveData {
      private double lastSpeed = 0.0;
      private long lastCheckTime = 0L;

      public double getLastSpeed() {
         return this.lastSpeed;
      }

      public void setLastSpeed(double speed) {
         this.lastSpeed = speed;
      }

      public long getLastCheckTime() {
         return this.lastCheckTime;
      }

      public void setLastCheckTime(long time) {
         this.lastCheckTime = time;
      }
   }
}
