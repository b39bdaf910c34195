package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class BlockBreakCheck2 implements Listener {

    private final Main plugin;
    private final Map<UUID, BlockBreakState> playerStates;

    private static final double maxReach = 6.0;

    public BlockBreakCheck2(Main plugin) {
        this.plugin = plugin;
        this.playerStates = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {

        if (!plugin.isCheckEnabled(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8), new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) return;
        
        Player player = event.getPlayer();

        if (player.hasPermission(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        if (data.isMobile() || data.isLagSpiking() || data.isTeleportExempt()) return;

        UUID playerId = player.getUniqueId();
        BlockBreakState state = playerStates.computeIfAbsent(playerId, k -> new BlockBreakState());

        Block block = event.getBlock();
        Material blockType = block.getType();
        long now = System.currentTimeMillis();

        if (isExemptBlock(blockType)) {
            state.setLastBreakTime(now);
            state.setLastBlockType(blockType);
            data.decrementBuffer(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8), 0.5);
            return;
        }

        double blockHardness = getBlockHardness(blockType);

        if (blockHardness <= 0) {
            state.setLastBreakTime(now);
            state.setLastBlockType(blockType);
            data.decrementBuffer(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8), 0.5);
            return;
        }

        long lastBreak = state.getLastBreakTime();
        long timeDelta = lastBreak > 0 ? now - lastBreak : 1000;

        double breakSpeed = timeDelta > 0 ? (1000.0 / timeDelta) : 0;

        double maxBreakSpeed = getMaxBreakSpeed(blockHardness, data, player, blockType);

        if (breakSpeed > maxBreakSpeed * 1.5) {
            if (timeDelta < 500) {
                data.incrementBuffer(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8), 1.5);
                data.registerSignal(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8), 1.5, now);

                double buffer = data.getBuffer(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8));
                if (buffer > 8) {
                    plugin.sendAlert(player, new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
                        String.format(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
                            breakSpeed, maxBreakSpeed, blockHardness, blockType.name()), event);
                    data.setBuffer(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8), 4.0);
                }

                state.setLastBreakTime(now);
                state.setLastBlockType(blockType);
                return;
            }
        }

        data.decrementBuffer(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8), 0.3);
        state.setLastBreakTime(now);
        state.setLastBlockType(blockType);
    }

    private boolean isExemptBlock(Material blockType) {
        if (blockType == null || blockType.isAir()) {
            return true;
        }

        String blockName = blockType.name();

        if (blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.equals(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) || 
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) || 
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) || 
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) || 
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) || 
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) || 
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) || 
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) || 
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) || 
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) || 
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) || 
                (blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) && !blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) || 
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) || 
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) || 
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) || 
                (blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) &&
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                (blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) &&
                !blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) ||
                (blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) &&
                !blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) || 
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) || 
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) || 
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) || 
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                (blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) &&
                !blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return true;
        }

        try {
            return !blockType.isSolid() && !blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) &&
                    !blockName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8));
        } catch (Throwable e) {
            return false;
        }
    }

    private double getBlockHardness(Material blockType) {
        String name = blockType.name();

        if (name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) return 3600;
        if (name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) return 50.0;
        if (name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) return 30;
        if (name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) return 8.0;
        if (name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) return 6.0;
        if (name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) return 6.0;
        if (name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) return 3.0;
        if (name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) return 3.0;
        if (name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) return 3.0;
        if (name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) return 3.0;
        if (name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) return 3.0;
        if (name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) return 3.0;
        if (name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)))
            return 1.5;
        if (name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) return 1.5;
        if (name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) return 1.5;
        if (name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) return 1.5;
        if (name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) return 1.5;
        if (name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) return 1.5;
        if (name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)))
            return 1.0;
        if (name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)))
            return 0.5;
        if (name.equals(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)))
            return 0.5;
        if (name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                name.equals(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)))
            return 0;
        if (name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) &&
                !name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)))
            return 0.5;
        if (name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)))
            return 0.5;
        if (name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)))
            return 1.0;
        if (name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                name.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)))
            return 0.1;
        return 1.0;
    }

    private double getMaxBreakSpeed(double blockHardness, PlayerData data, Player player, Material blockType) {
        if (blockHardness <= 0) return 6.0;

        ItemStack tool = player.getInventory().getItemInMainHand();
        boolean correctTool = isCorrectTool(tool, blockType);
        double toolMultiplier = getToolMultiplier(tool, blockType);
        double efficiency = getEfficiencyBonus(tool);
        double potionMultiplier = getPotionSpeedModifier(player);

        double speed = toolMultiplier + efficiency;
        speed *= potionMultiplier;

        double denominator = correctTool ? 30.0 : 90.0;
        double result = (speed * 20.0) / blockHardness;
        result /= denominator;

        if (data.getPing() > 200) {
            result *= 1.2;
        }

        return Math.max(6.0, result);
    }

    private double getToolMultiplier(ItemStack tool, Material blockType) {
        if (tool == null || tool.getType() == Material.AIR) {
            return 1.0;
        }

        if (!isCorrectTool(tool, blockType)) {
            return 1.0;
        }

        String toolType = tool.getType().name();

        if (toolType.equals(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return 15;
        }
        if (toolType.endsWith(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return 15;
        }
        if (toolType.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return 9;
        }
        if (toolType.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return 8;
        }
        if (toolType.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return 12.0;
        }
        if (toolType.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return 6;
        }
        if (toolType.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)))
            return 4;
        if (toolType.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)))
            return 2;

        return 1.0;
    }

    private boolean isCorrectTool(ItemStack tool, Material blockType) {
        boolean requiresPickaxe = Tag.MINEABLE_PICKAXE.isTagged(blockType);
        boolean requiresAxe = Tag.MINEABLE_AXE.isTagged(blockType);
        boolean requiresShovel = Tag.MINEABLE_SHOVEL.isTagged(blockType);
        boolean requiresHoe = Tag.MINEABLE_HOE.isTagged(blockType);

        if (!requiresPickaxe && !requiresAxe && !requiresShovel && !requiresHoe) {
            return true;
        }

        if (tool == null || tool.getType() == Material.AIR) {
            return !requiresPickaxe;
        }

        String toolType = tool.getType().name();

        if (toolType.equals(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return Tag.LEAVES.isTagged(blockType) || Tag.WOOL.isTagged(blockType) ||
                    blockType == Material.COBWEB;
        }

        if (toolType.endsWith(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) {
            return blockType.name().startsWith(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                    blockType == Material.COBWEB;
        }

        if (requiresPickaxe) {
            return toolType.endsWith(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8));
        }
        if (requiresAxe) {
            return toolType.endsWith(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8));
        }
        if (requiresShovel) {
            return toolType.endsWith(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8));
        }
        return toolType.endsWith(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8));
    }

    private double getEfficiencyBonus(ItemStack tool) {
        if (tool == null || tool.getType() == Material.AIR)
            return 0;

        int efficiencyLevel = tool.getEnchantmentLevel(Enchantment.EFFICIENCY);
        if (efficiencyLevel > 0) {
            return efficiencyLevel * efficiencyLevel + 1;
        }

        return 0;
    }

    private double getPotionSpeedModifier(Player player) {
        double modifier = 1.0;

        PotionEffect haste = player.getPotionEffect(PotionEffectType.HASTE);
        if (haste != null) {
            modifier *= (1.0 + 0.2 * (haste.getAmplifier() + 1));
        }

        PotionEffect fatigue = player.getPotionEffect(PotionEffectType.MINING_FATIGUE);
        if (fatigue != null) {
            modifier *= Math.pow(0.8, fatigue.getAmplifier() + 1);
        }

        return Math.max(0, modifier);
    }

    private static class BlockBreakState {
        private long lastBreakTime = 0;
        private Material lastBlockType = Material.AIR;

        public long getLastBreakTime() {
            return lastBreakTime;
        }

        public void setLastBreakTime(long time) {
            this.lastBreakTime = time;
        }

        public Material getLastBlockType() {
            return lastBlockType;
        }

        public void setLastBlockType(Material type) {
            this.lastBlockType = type;
        }
    }

    public void cleanup(UUID playerUUID) {
        if (playerUUID == null)
            return;
        playerStates.remove(playerUUID);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        cleanup(event.getPlayer().getUniqueId());
    }

    /**
     * Декодирует строку: Base64, затем XOR с 16-байтовым ключом.
     */
    private static byte[] decodeString(String base64) {
        byte[] decoded = java.util.Base64.getDecoder().decode(base64);
        int offset = decoded.length;
        byte[] key = new byte[16];
        key[0] = (byte) 0x95;
        key[1] = (byte) 0xED;
        key[2] = (byte) 0x08;
        key[3] = (byte) 0x86;
        key[4] = (byte) 0xB0;
        key[5] = (byte) 0xE0;
        key[6] = (byte) 0xBB;
        key[7] = (byte) 0x54;
        key[8] = (byte) 0xEE;
        key[9] = (byte) 0xC4;
        key[10] = (byte) 0xF4;
        key[11] = (byte) 0xF8;
        key[12] = (byte) 0x44;
        key[13] = (byte) 0x36;
        key[14] = (byte) 0x37;
        key[15] = (byte) 0x32;
        for (int i = 0; i < offset; i++) {
            decoded[i] ^= key[i % 16];
        }
        return decoded;
    }
}
