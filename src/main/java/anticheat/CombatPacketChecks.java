package anticheat;

import com.alpha.novaac.Main;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class CombatPacketChecks {
   private static final int MAX_ATTACKS_PER_TICK = 2;
   // XOR key for the encoded strings
   private static final byte[] STRING_KEY = "REPLACE_WITH_KEY".getBytes(StandardCharsets.US_ASCII);

   public static void handlePacketReceive(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
      if (data.isLagSpiking() || data.isMobile()) {
         return;
      }

      if (event.getPacketType() == PacketType.Play.Client.ANIMATION) {
         CombatPacketChecks.handleArmSwing(player, data, event, plugin);
      } else if (event.getPacketType() == PacketType.Play.Client.INTERACT_ENTITY) {
         CombatPacketChecks.handleInteractEntity(player, data, event, plugin);
      } else if (event.getPacketType() == PacketType.Play.Client.PLAYER_DIGGING) {
         CombatPacketChecks.handleDigging(player, data, event, plugin);
      } else if (event.getPacketType() == PacketType.Play.Client.USE_ITEM) {
         CombatPacketChecks.handleUseItem(player, data, event, plugin);
      } else if (event.getPacketType() == PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT) {
         CombatPacketChecks.checkBlockPlacement(player, data, event, plugin);
      } else if (event.getPacketType() == PacketType.Play.Client.HELD_ITEM_CHANGE) {
         data.setLastItemSwitch(System.currentTimeMillis());
      } else if (event.getPacketType() == PacketType.Play.Client.CLICK_WINDOW) {
         CombatPacketChecks.checkInteractSpeed(player, data, event, plugin);
      }

   }

   private static void handleArmSwing(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
      long packetTimestamp = event.getTimestamp();
      long now = packetTimestamp > 0L ? event.getTimestamp() : System.currentTimeMillis();
      data.setLastAnimationTime(now);
      data.setLastSwingPacketTime(now);
      data.setSwungThisTick(true);
      data.setLastSwingTick(data.getTickCount());
   }

   private static void handleInteractEntity(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
      WrapperPlayClientInteractEntity interact = new WrapperPlayClientInteractEntity(event);
      WrapperPlayClientInteractEntity.InteractAction action = interact.getAction();
      long interactTimestamp = event.getTimestamp();
      long now = interactTimestamp > 0L ? event.getTimestamp() : System.currentTimeMillis();
      long timeSinceAnimation = now - data.getLastAnimationTime();
      if (action == WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
         checkSwingTiming(player, data, timeSinceAnimation, now, event, plugin);
         int attacksThisTick = data.recordAttackPacket(now, 200L);
         checkMultiHit(player, data, attacksThisTick, event, plugin);
         checkItemSwitch(player, data, now, event, plugin);
      }

   }

   private static void checkSwingTiming(Player player, PlayerData data, long timeSinceAnimation, long now, PacketReceiveEvent event, Main plugin) {
      long lastAnimation = data.getLastAnimationTime();
      if (lastAnimation == 0L) {
         return;
      }

      long timeSinceClickSwing = System.currentTimeMillis() - data.getLastSwingTime();
      int ticksSinceLastSwing = Math.min(data.getTickCount() - data.getLastSwingTick(), data.getTickCount() - data.getLastAnimationTick());
      boolean packetAnimation = data.getPacketCorrelationTimeline().hasRecent(PacketCorrelationTimeline.PacketKind.ANIMATION, now, 500L);
      boolean recentlySwung = ticksSinceLastSwing <= 3 || timeSinceAnimation < 500L || timeSinceClickSwing < 500L || data.isSwungThisTick() || packetAnimation;
      String bufferKey;
      if (!recentlySwung && data.getPingVariance() < 45.0 && data.getCPS() > 4) {
         bufferKey = new String(decode(""), StandardCharsets.UTF_8);
         data.incrementBuffer(bufferKey, 0.35);
         bufferKey = new String(decode(""), StandardCharsets.UTF_8);
         if (data.getBuffer(bufferKey) > 20.0) {
            plugin.sendAlert(player, new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8), null);
            bufferKey = new String(decode(""), StandardCharsets.UTF_8);
            data.setBuffer(bufferKey, 8.0);
         }
      } else {
         bufferKey = new String(decode(""), StandardCharsets.UTF_8);
         data.decrementBuffer(bufferKey, 0.45);
      }

      if (timeSinceAnimation > 80L) {
         data.setSwungThisTick(false);
      }

   }

   private static void checkMultiHit(Player player, PlayerData data, int attacksThisTick, PacketReceiveEvent event, Main plugin) {
      if (attacksThisTick > 2) {
         String bufferKey = new String(decode(""), StandardCharsets.UTF_8);
         data.incrementBuffer(bufferKey, 2.5);
         bufferKey = new String(decode(""), StandardCharsets.UTF_8);
         if (data.getBuffer(bufferKey) > 10.0) {
            plugin.sendAlert(player, new String(decode(""), StandardCharsets.UTF_8), "MultipleHit (" + attacksThisTick + " attacks in same tick)", null);
            bufferKey = new String(decode(""), StandardCharsets.UTF_8);
            data.setBuffer(bufferKey, 5.0);
         }
      } else {
         String bufferKey = new String(decode(""), StandardCharsets.UTF_8);
         data.decrementBuffer(bufferKey, 0.2);
      }

   }

   private static void handleDigging(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
      WrapperPlayClientPlayerDigging digging = new WrapperPlayClientPlayerDigging(event);
      DiggingAction action = digging.getAction();
      if (action == DiggingAction.START_DIGGING || action == DiggingAction.CANCELLED_DIGGING || action == DiggingAction.FINISHED_DIGGING) {
         data.setLastBlockInteractionTime(System.currentTimeMillis());
      }

   }

   private static void handleUseItem(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
      data.setLastUseItemTime(System.currentTimeMillis());
   }

   private static void checkBlockPlacement(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
      long now = System.currentTimeMillis();
      if (!isHoldingSolidBlock(player)) {
         data.setLastUseItemTime(now);
         String bufferKey = new String(decode(""), StandardCharsets.UTF_8);
         data.decrementBuffer(bufferKey, 0.9);
         bufferKey = new String(decode(""), StandardCharsets.UTF_8);
         data.decrementBuffer(bufferKey, 0.35);
         return;
      } else {
         long sinceLastSwing = now - data.getLastAnimationTime();
         boolean hasRecentRightClick = now - data.getLastUseItemTime() < 900L;
         hasRecentRightClick = hasRecentRightClick && now - data.getLastUseItemTime() >= 0L;
         boolean swingControlled = hasRecentRightClick;
         boolean flagged = false;
         if (!swingControlled && !data.isMobile() && data.getLastAnimationTime() > 0L) {
            if (sinceLastSwing > 650L) {
               float pitch = player.getLocation().getPitch();
               if (pitch < 70.0F) {
                  double pingVariance = data.getPingVariance();
                  if (pingVariance < 65.0) {
                     String bufferKey = new String(decode(""), StandardCharsets.UTF_8);
                     data.incrementBuffer(bufferKey, 0.75);
                     bufferKey = new String(decode(""), StandardCharsets.UTF_8);
                     if (data.getBuffer(bufferKey) > 8.0) {
                        plugin.sendAlert(player, new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8), null);
                        bufferKey = new String(decode(""), StandardCharsets.UTF_8);
                        data.setBuffer(bufferKey, 4.0);
                     }

                     flagged = true;
                  }
               }
            }
         }

         if (!flagged) {
            String bufferKey = new String(decode(""), StandardCharsets.UTF_8);
            data.decrementBuffer(bufferKey, 0.15);
         }
      }

      if (now - data.getLastUseEntityTime() < 35L && data.getPingVariance() < 70.0) {
         data.incrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 1.0);
         if (data.getBuffer(new String(decode(""), StandardCharsets.UTF_8)) > 7.0) {
            plugin.sendAlert(player, new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8), null);
            data.setBuffer(new String(decode(""), StandardCharsets.UTF_8), 3.5);
         }
      }

   }

   private static boolean isHoldingSolidBlock(Player player) {
      if (!isSolidBlock(player.getInventory().getItemInMainHand()) && !isSolidBlock(player.getInventory().getItemInOffHand())) {
         return false;
      } else {
         return true;
      }
   }

   private static boolean isSolidBlock(ItemStack item) {
      if (item == null || item.getType() == Material.AIR) {
         return false;
      }

      Material type = item.getType();
      return type.isBlock() && type.isSolid();
   }

   private static void checkInteractSpeed(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
      long now = System.currentTimeMillis();
      long interactTime = now - data.getLastUseEntityTime();
      if (interactTime < 75L && !data.isMobile()) {
         double pingVariance = data.getPingVariance();
         if (pingVariance < 70.0) {
            data.incrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 1.25);
            if (data.getBuffer(new String(decode(""), StandardCharsets.UTF_8)) > 6.0) {
               plugin.sendAlert(player, new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8), null);
               data.setBuffer(new String(decode(""), StandardCharsets.UTF_8), 3.0);
            }

            return;
         }
      }

      String bufferKey = new String(decode(""), StandardCharsets.UTF_8);
      data.decrementBuffer(bufferKey, 0.2);
   }

   private static void checkItemSwitch(Player player, PlayerData data, long now, PacketReceiveEvent event, Main plugin) {
      if (data.isMobile() || data.isLagSpiking()) {
         return;
      }

      long sinceSwitch = now - data.getLastItemSwitch();
      boolean flagged = false;
      if (sinceSwitch >= 0L && sinceSwitch < 20L) {
         double pingVariance = data.getPingVariance();
         if (pingVariance < 60.0) {
            data.incrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 1.0);
            if (data.getBuffer(new String(decode(""), StandardCharsets.UTF_8)) > 7.0) {
               String checkName = new String(decode(""), StandardCharsets.UTF_8);
               String details = new String(decode(""), StandardCharsets.UTF_8);
               plugin.sendAlert(player, checkName, details, null);
               data.setBuffer(new String(decode(""), StandardCharsets.UTF_8), 3.5);
            }

            flagged = true;
         }
      }

      if (!flagged) {
         String bufferKey = new String(decode(""), StandardCharsets.UTF_8);
         data.decrementBuffer(bufferKey, 0.15);
      }

      long sinceUseItem = now - data.getLastUseItemTime();
      if (sinceUseItem >= 0L && sinceUseItem < 35L && data.getBlockingTicks() > 2) {
         double pingVariance = data.getPingVariance();
         if (pingVariance < 70.0) {
            data.incrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 1.2);
            if (data.getBuffer(new String(decode(""), StandardCharsets.UTF_8)) > 7.0) {
               plugin.sendAlert(player, new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8), null);
               String bufferKey = new String(decode(""), StandardCharsets.UTF_8);
               data.setBuffer(bufferKey, 3.5);
            }

            return;
         }
      }

      String bufferKey = new String(decode(""), StandardCharsets.UTF_8);
      data.decrementBuffer(bufferKey, 0.15);
   }

   // Base64-decodes the text and XORs it with the string key
   private static byte[] decode(String encoded) {
      byte[] bytes = Base64.getDecoder().decode(encoded);
      int length = bytes.length;

      for(int i = 0; i < length; ++i) {
         bytes[i] = (byte)(bytes[i] ^ STRING_KEY[i % 16]);
      }

      return bytes;
   }
}
