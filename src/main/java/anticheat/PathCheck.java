package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.OptionalDouble;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class PathCheck implements Listener {
   private final Main plugin;
   private static final int sampleSize = 48;
   private static final double straightnessThreshold = 0.965;
   private static final double consistencyThreshold = 0.965;
   // Key applied to the Base64-decoded strings
   private static final byte[] xorKey = new byte[16];

   public PathCheck(Main plugin) {
      this.plugin = plugin;
   }

   @EventHandler
   public void onMove(PlayerMoveEvent event) {
      if (this.plugin.isCheckEnabled(new String(decode35(""), StandardCharsets.UTF_8), new String(decode35(""), StandardCharsets.UTF_8))) {
         Player player = event.getPlayer();
         if (!player.hasPermission(new String(decode35(""), StandardCharsets.UTF_8))) {
            if (!GameModes.inVehicle(player)) {
               PlayerData data = this.plugin.getData(player);
               if (data != null) {
                  Deque<PositionSample> history = data.getPositionHistory();
                  if (history != null) {
                     int historySize = history.size();
                     if (historySize >= sampleSize && !data.isLagSpiking() && !data.isTeleportExempt() && !data.isVelocityExempt()) {
                        List<Location> locations = new ArrayList<>(sampleSize);
                        // only the most recent 48 samples are analysed
                        int skip = Math.max(0, history.size() - sampleSize);
                        int index = 0;

                        Iterator<PositionSample> iterator;
                        PositionSample position;
                        for(iterator = history.iterator(); iterator.hasNext(); index++) {
                           position = iterator.next();
                           if (index >= skip) {
                              locations.add(position.location);
                           }
                        }

                        if (locations.size() < 2) {
                           return;
                        } else {
                           Location current = player.getLocation();
                           locations.removeIf((location) -> !WorldComparison.sameWorld(location, current));
                           if (locations.size() < 2) {
                              return;
                           } else {
                              double straightness = this.pathStraightness(locations);
                              double consistency = this.speedConsistency(locations);
                              double yawGrid = this.alignedYawRatio(locations);
                              double yawVariance = this.yawVariance(locations);
                              double verticalNoise = this.verticalNoise(locations);
                              double horizontalDistance = this.horizontalDistance(locations);

                              boolean movingEnough;
                              if (horizontalDistance > 12.0) {
                                 movingEnough = true;
                              } else {
                                 movingEnough = false;
                              }

                              boolean machinePath = false;
                              if (straightness > straightnessThreshold) {
                                 if (consistency > consistencyThreshold) {
                                    if (yawGrid > 0.72) {
                                       if (yawVariance < 2.4 && verticalNoise < 0.04 && movingEnough) {
                                          machinePath = true;
                                       }
                                    }
                                 }
                              }

                              if (machinePath) {
                                 String bufferKey = new String(decode35(""), StandardCharsets.UTF_8);
                                 data.incrementBuffer(bufferKey, 0.7);
                                 String signalKey = new String(decode35(""), StandardCharsets.UTF_8);
                                 data.registerSignal(signalKey, 0.7, System.currentTimeMillis());
                                 if (data.getBuffer(new String(decode35(""), StandardCharsets.UTF_8)) > 10.0) {
                                    this.plugin.sendAlert(player, new String(decode35(""), StandardCharsets.UTF_8), String.format(new String(decode35(""), StandardCharsets.UTF_8), straightness, consistency, yawGrid, yawVariance, horizontalDistance), event);
                                    data.setBuffer(new String(decode35(""), StandardCharsets.UTF_8), 3.0);
                                 }
                              } else {
                                 data.decrementBuffer(new String(decode35(""), StandardCharsets.UTF_8), 0.45);
                              }

                           }
                        }
                     } else {
                        String bufferKey = new String(decode35(""), StandardCharsets.UTF_8);
                        data.decrementBuffer(bufferKey, 0.6);
                     }
                  }
               }
            }
         }
      }
   }

   // Ratio of the direct distance between the endpoints to the walked path length
   private double pathStraightness(List<Location> positions) {
      int size = positions.size();
      if (size < 2) {
         return 0.0;
      } else {
         double directDistance = positions.get(0).distance(positions.get(positions.size() - 1));
         double totalDistance = 0.0;

         for(int i = 0; i < positions.size() - 1; totalDistance += positions.get(i).distance(positions.get(i + 1)), i++) {
         }

         if (totalDistance <= 0.0) {
            return 0.0;
         } else {
            return directDistance / totalDistance;
         }
      }
   }

   // 1 minus the coefficient of variation of the step lengths, floored at 0
   private double speedConsistency(List<Location> positions) {
      if (positions.size() < 3) {
         return 0.0;
      } else {
         List<Double> distances = new ArrayList<>();

         for(int i = 0; i < positions.size() - 1; ++i) {
            Location location = positions.get(i);
            distances.add(location.distance(positions.get(i + 1)));
         }

         double mean = distances.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
         if (mean <= 0.0) {
            return 0.0;
         }

         double variance = distances.stream().mapToDouble((distance) -> {
            double diff = distance - mean;
            return diff * diff;
         }).average().orElse(0.0);
         double deviation = Math.sqrt(variance) / mean;
         return Math.max(0.0, 1.0 - deviation);
      }
   }

   // Share of moving steps whose heading lies within 1.25 degrees of a multiple of 45
   private double alignedYawRatio(List<Location> positions) {
      if (positions.size() < 8) {
         return 0.0;
      } else {
         int aligned = 0;
         int moving = 0;

         for(int i = 1; i < positions.size(); i++) {
            Location from = positions.get(i - 1);
            Location to = positions.get(i);
            double dx = to.getX() - from.getX();
            double dz = to.getZ() - from.getZ();

            if (!(Math.hypot(dx, dz) < 0.06)) {
               ++moving;
               double yaw = Math.toDegrees(Math.atan2(-dx, dz));
               double normalized = yaw % 45.0;
               normalized = (normalized + 45.0) % 45.0;
               if (!(normalized < 1.25)) {
                  if (normalized > 43.75) {
                     ++aligned;
                  }
               } else {
                  ++aligned;
               }
            }
         }

         double ratio;
         if (moving == 0) {
            ratio = 0.0;
         } else {
            double alignedCount = aligned;
            double movingCount = moving;
            ratio = alignedCount / movingCount;
         }

         return ratio;
      }
   }

   // Variance of the noticeable yaw changes between consecutive samples
   private double yawVariance(List<Location> positions) {
      if (positions.size() < 8) {
         return Double.MAX_VALUE;
      } else {
         List<Double> deltas = new ArrayList<>();

         for(int i = 1; i < positions.size(); ++i) {
            float yaw = positions.get(i).getYaw();
            float previousYaw = positions.get(i - 1).getYaw();
            double delta = Math.abs(this.normalizeYaw(yaw - previousYaw));
            if (delta > 0.05) {
               deltas.add(delta);
            }
         }

         if (deltas.size() < 6) {
            return Double.MAX_VALUE;
         }

         double mean = deltas.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
         OptionalDouble variance = deltas.stream().mapToDouble((delta) -> {
            double diff = delta - mean;
            return diff * diff;
         }).average();
         double fallback = Double.MAX_VALUE;
         return variance.orElse(fallback);
      }
   }

   // Mean absolute vertical change per step
   private double verticalNoise(List<Location> positions) {
      if (positions.size() < 2) {
         return 1.0;
      } else {
         double total = 0.0;

         for(int i = 1; i < positions.size(); i++) {
            double y = positions.get(i).getY();
            double previousY = positions.get(i - 1).getY();
            total += Math.abs(y - previousY);
         }

         return total / (positions.size() - 1);
      }
   }

   private double horizontalDistance(List<Location> positions) {
      double total = 0.0;

      for(int i = 1; i < positions.size(); i++) {
         Location from = positions.get(i - 1);
         Location to = positions.get(i);
         double dx = to.getX() - from.getX();
         total += Math.hypot(dx, to.getZ() - from.getZ());
      }

      return total;
   }

   private double normalizeYaw(double yaw) {
      yaw %= 360.0;
      if (yaw >= 180.0) {
         yaw -= 360.0;
      }

      if (yaw < -180.0) {
         yaw += 360.0;
      }

      return yaw;
   }

   private static byte[] decode35(String encoded) {
      byte[] data = Base64.getDecoder().decode(encoded);
      byte[] key = xorKey;
      int i = 0;

      for(int length = data.length; i < length; ++i) {
         data[i] = (byte)(data[i] ^ key[i % 16]);
      }

      return data;
   }
}
