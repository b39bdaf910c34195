package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import me.leoko.advancedban.manager.PunishmentManager;
import me.leoko.advancedban.utils.Punishment;
import me.leoko.advancedban.utils.PunishmentType;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Bridge to AdvancedBan plugin.
 * Provides native AdvancedBan integration when available.
 */
public class AdvancedBanBridge {
    
    // XOR key for string obfuscation; declared before the instance so it is set when the constructor runs
    private static final byte[] XOR_KEY = new byte[] {
        0x6E, (byte)0xF0, (byte)0x9B, (byte)0xF9, 0x1D, 0x09, 0x48, (byte)0xE3,
        0x08, (byte)0xB4, 0x31, 0x26, 0x1F, 0x05, (byte)0xA9, (byte)0x84
    };
    
    private static final AdvancedBanBridge instance = new AdvancedBanBridge();
    private boolean enabled = false;
    private final Main plugin;
    
    private AdvancedBanBridge() {
        this.plugin = Main.getInstance();
        detectAdvancedBan();
    }
    
    public static AdvancedBanBridge getInstance() {
        return instance;
    }
    
    /**
     * Detect if AdvancedBan plugin is running.
     */
    private void detectAdvancedBan() {
        try {
            org.bukkit.plugin.PluginManager pm = Bukkit.getPluginManager();
            
            Plugin abPlugin = pm.getPlugin(decode(""));
            
            if (abPlugin != null) {
                // Try to load PunishmentManager to verify API
                PunishmentManager.get();
                enabled = true;
                
                if (plugin != null) {
                    plugin.getLogger().info(decode(""));
                }
            }
        } catch (Throwable e) {
            enabled = false;
            if (plugin != null) {
                plugin.getLogger().warning("[NovaAC] AdvancedBan not available: " + e.getMessage());
            }
        }
    }
    
    /**
     * Check if player is banned via AdvancedBan.
     * 
     * @param uuid Player UUID
     * @return true if banned
     */
    public boolean isBanned(String uuid) {
        if (!enabled) {
            return false;
        }
        
        try {
            PunishmentManager manager = PunishmentManager.get();
            if (manager == null) return false;
            
            return manager.isBanned(uuid);
        } catch (Exception e) {
            logError(decode(""), e);
            return false;
        }
    }
    
    /**
     * Get punishment details.
     * 
     * @param uuid Player UUID
     * @return Punishment object or null
     */
    public Punishment getBan(String uuid) {
        if (!enabled) {
            return null;
        }
        
        try {
            PunishmentManager manager = PunishmentManager.get();
            if (manager == null) return null;
            
            return manager.getBan(uuid);
        } catch (Exception e) {
            logError(decode(""), e);
            return null;
        }
    }
    
    /**
     * Get warning count for player.
     * 
     * @param uuid Player UUID
     * @return Warning count
     */
    public int getWarningCount(String uuid) {
        if (!enabled) {
            return 0;
        }
        
        try {
            PunishmentManager manager = PunishmentManager.get();
            if (manager == null) return 0;
            
            return manager.getCurrentWarns(uuid);
        } catch (Exception e) {
            logError(decode(""), e);
            return 0;
        }
    }
    
    /**
     * Check if player is muted via AdvancedBan.
     * 
     * @param uuid Player UUID
     * @return true if muted
     */
    public boolean isMuted(String uuid) {
        if (!enabled) {
            return false;
        }
        
        try {
            PunishmentManager manager = PunishmentManager.get();
            if (manager == null) return false;
            
            return manager.isMuted(uuid);
        } catch (Exception e) {
            logError(decode(""), e);
            return false;
        }
    }
    
    /**
     * Execute ban via AdvancedBan API.
     * 
     * @param player Player to ban
     * @param hours Duration in hours (0 = permanent)
     * @param reason Ban reason
     */
    public void executeBan(Player player, int hours, String reason) {
        if (!enabled) {
            // Fallback to console command
            dispatchBanCommand(player.getName(), hours, reason);
            return;
        }
        
        try {
            // Calculate end time
            Long end = null;
            if (hours != 0) {
                end = System.currentTimeMillis() + (long) hours * 60L * 60L * 1000L;
            }
            
            // Determine punishment type
            PunishmentType type = (hours == 0) ? PunishmentType.BAN : PunishmentType.TEMP_BAN;
            
            String operator = decode("");
            Punishment.create(
                player.getName(),
                player.getUniqueId().toString(),
                reason,
                operator,
                type,
                end,
                null, // calculation
                false // silent
            );
            
            if (plugin != null) {
                plugin.getLogger().info("[NovaAC] AdvancedBan native ban executed: " + player.getName());
            }
            
        } catch (Throwable e) {
            logError(decode(""), e);
            // Fallback to console command
            dispatchBanCommand(player.getName(), hours, reason);
        }
    }
    
    /**
     * Execute ban for offline player.
     * 
     * @param playerName Player name
     * @param playerUuid Player UUID
     * @param hours Duration in hours
     * @param reason Ban reason
     */
    public void executeBan(String playerName, UUID playerUuid, int hours, String reason) {
        if (!enabled) {
            dispatchBanCommand(playerName, hours, reason);
            return;
        }
        
        try {
            // Calculate end time
            Long end = null;
            if (hours != 0) {
                end = System.currentTimeMillis() + (long) hours * 60L * 60L * 1000L;
            }
            
            PunishmentType type = (hours == 0) ? PunishmentType.BAN : PunishmentType.TEMP_BAN;
            
            String operator = decode("");
            Punishment.create(
                playerName,
                playerUuid.toString(),
                reason,
                operator,
                type,
                end,
                null,
                false
            );
            
            if (plugin != null) {
                plugin.getLogger().info("[NovaAC] AdvancedBan native ban executed (offline): " + playerName);
            }
            
        } catch (Throwable e) {
            logError(decode(""), e);
            dispatchBanCommand(playerName, hours, reason);
        }
    }
    
    /**
     * Fallback method to dispatch ban command.
     */
    private void dispatchBanCommand(String playerName, int hours, String reason) {
        if (hours == 0) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), 
                "ban " + playerName + " " + reason);
        } else {
            String duration = hours + "h";
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), 
                "tempban " + playerName + " " + duration + " " + reason);
        }
    }
    
    /**
     * Check if AdvancedBan is available.
     * 
     * @return true if available
     */
    public boolean isAvailable() {
        return enabled;
    }
    
    /**
     * Log error message.
     */
    private void logError(String message, Throwable e) {
        if (plugin != null) {
            plugin.getLogger().warning("[NovaAC] " + message + ": " + e.getMessage());
        }
    }
    
    // Base64 + XOR string decoder
    private static String decode(String data) {
        byte[] result = Base64.getDecoder().decode(data);
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte)(result[i] ^ XOR_KEY[i % XOR_KEY.length]);
        }
        return new String(result, StandardCharsets.UTF_8);
    }
}
