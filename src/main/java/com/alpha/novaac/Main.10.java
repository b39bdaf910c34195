package com.alpha.novaac;
import anticheat.TotemCheck;
import anticheat.LagLimiter;
import anticheat.PlayerData;
import anticheat.FoliaScheduler;
import anticheat.PlayerStates;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.potion.PotionEffect;

@SuppressWarnings({"unused", "deprecation"})
public class Main extends JavaPlugin implements Listener, PluginMessageListener {
        
        public static class OfflineProfile {
            public ItemStack[] inventory;
            public ItemStack[] armor;
            public ItemStack[] enderChest;
            public Collection<PotionEffect> effects;
            public long playtimeTicks;
            public double health;
            public int food;
            public GameMode gamemode;
            public World world;
        }
	
	private final Map<UUID, UUID> inspectingPlayer = new ConcurrentHashMap<>();
	private final Map<UUID, Boolean> inspectingIsEC = new ConcurrentHashMap<>();
	private int violationResetTime = 180; // Standard: 3 Minuten
        
        private TotemCheck autoTotemCheck;
        private LagLimiter antiLagProcessor;

    public void openPlayerInspectGUI(final Player opener, final OfflinePlayer offlineTarget) {
                if (!isAuthorized(opener)) return;
        
                Inventory inv = Bukkit.createInventory(null, 54, "§b§lNovaAC §fPlayer Inspect - " + offlineTarget.getName() + " (Offline)");
                
                for (int i = 0; i < 54; i++) {
                    inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
                }
                
                ItemStack[] contents = loadOfflinePlayerInventory(offlineTarget);
                // At most 36 slots are copied, so the slots from 36 upward stay free for the info,
                // armor, ender chest and back items. Items are cloned so the GUI never shares
                // stacks with the source array.
                for (int i = 0; i < Math.min(36, contents.length); i++) {
                    if (contents[i] != null && contents[i].getType() != Material.AIR) {
                        inv.setItem(i, contents[i].clone());
                    }
                }
                
                List<String> infoLore = new ArrayList<>();
                infoLore.add("Player: " + offlineTarget.getName());
                infoLore.add("Status: Offline");
                infoLore.add("");
                infoLore.add("Limited data available");
                infoLore.add("for offline players");
                
                ItemStack infoItem = new ItemStack(Material.PLAYER_HEAD);
                org.bukkit.inventory.meta.ItemMeta meta = infoItem.getItemMeta();
                // The head only shows the target's skin when its meta is a SkullMeta. Otherwise a
                // plain named head with the same lore is used.
                if (meta instanceof org.bukkit.inventory.meta.SkullMeta sm) {
                    sm.setDisplayName(offlineTarget.getName() + " - Info");
                    sm.setLore(infoLore);
                    sm.setOwningPlayer(offlineTarget);
                    infoItem.setItemMeta(sm);
                } else {
                    infoItem = createItem(Material.PLAYER_HEAD, 0, offlineTarget.getName() + " - Info", infoLore.toArray(new String[0]));
                }
                inv.setItem(45, infoItem);
                
                ItemStack[] armor = loadOfflinePlayerArmor(offlineTarget);
                List<String> armorLore = new ArrayList<>();
                // Armor index 3 is the helmet and 0 the boots. The array must have at least four
                // entries or this throws.
                armorLore.add("Helmet:      " + (armor[3] != null ? armor[3].getType().name() : "None"));
                armorLore.add("Chestplate:  " + (armor[2] != null ? armor[2].getType().name() : "None"));
                armorLore.add("Leggings:    " + (armor[1] != null ? armor[1].getType().name() : "None"));
                armorLore.add("Boots:       " + (armor[0] != null ? armor[0].getType().name() : "None"));
                
                ItemStack armorItem = createItem(Material.IRON_CHESTPLATE, 0, "Armor of " + offlineTarget.getName(), armorLore.toArray(new String[0]));
                inv.setItem(47, armorItem);
                
                List<String> ecLore = new ArrayList<>();
                ecLore.add("Enderchest contents:");
                ecLore.add("Click to view EC");
                ItemStack ecItem = createItem(Material.ENDER_CHEST, 0, "Ender Chest - " + offlineTarget.getName(), ecLore.toArray(new String[0]));
                inv.setItem(46, ecItem);
                
                inv.setItem(49, createItem(Material.BARRIER, 0, "Back", ""));
                
                // The opener is recorded as inspecting this target, in the main inventory and not
                // the ender chest, before the view opens. Click handling can then look up the
                // target by the opener's UUID.
                inspectingPlayer.put(opener.getUniqueId(), offlineTarget.getUniqueId());
                inspectingIsEC.put(opener.getUniqueId(), false);
                opener.openInventory(inv);
            }
    
            private ItemStack[] loadOfflinePlayerInventory(final OfflinePlayer offlinePlayer) {
                return new ItemStack[36];
            }
            
            private ItemStack[] loadOfflinePlayerArmor(final OfflinePlayer offlinePlayer) {
                return new ItemStack[4];
            }
            
	// This overload and the OfflinePlayer one store the same two entries, so both maps always hold
	// the same keys.
	public void setInspectingTarget(final Player staff, final Player target, final boolean isEC) {
		inspectingPlayer.put(staff.getUniqueId(), target.getUniqueId());
		inspectingIsEC.put(staff.getUniqueId(), isEC);
	}

        public void setInspectingTarget(final Player staff, final OfflinePlayer target, final boolean isEC) {
            inspectingPlayer.put(staff.getUniqueId(), target.getUniqueId());
            inspectingIsEC.put(staff.getUniqueId(), isEC);
        }

	private void openPunishmentGUI(final Player player) {
		Inventory inv = Bukkit.createInventory(null, 45, "§b§lNovaAC §fPunishment");
		for (int i = 0; i < 45; i++) {
			inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
		}
		
		
		String type = punishmentString("type", "KICK");
		// The TEMPBAN button is shown as selected when the stored type is "BAN", not "TEMPBAN".
		// The two names must stay matched with whatever writes the type.
		inv.setItem(11, createItem(Material.IRON_BOOTS, 0, "Mode: KICK", "Current: " + (type.equals("KICK") ? "SELECTED" : "UNSELECTED"), "Click to set"));
		inv.setItem(13, createItem(Material.IRON_AXE, 0, "Mode: TEMPBAN", "Current: " + (type.equals("BAN") ? "SELECTED" : "UNSELECTED"), "Click to set"));
		inv.setItem(15, createItem(Material.COMMAND_BLOCK, 0, "Mode: COMMAND", "Current: " + (type.equals("COMMAND") ? "SELECTED" : "UNSELECTED"), "Click to set"));
		
		
		    boolean punishEnabled = punishmentBool("enabled", false);
		    inv.setItem(20, createItem(punishEnabled ? Material.EMERALD : Material.REDSTONE, 0, "Auto-Punishment: " + (punishEnabled ? "ENABLED" : "DISABLED"), 
		        "Toggle automatic punishment", punishEnabled ? "Players get punished at VL threshold" : "Only alerts, no punishment", "Click to toggle"));
		
		
		int trigger = punishmentInt("vl_trigger", 5);
		inv.setItem(24, createItem(Material.NAME_TAG, 0, "Trigger VL: " + trigger, "Threshold for auto-penalty", "Left-Click: +1", "Right-Click: -1"));
		
		
		// The value is in seconds and defaults to 180. The lore states 30 s steps per click.
		inv.setItem(22, createItem(Material.CLOCK, 0, "Violation Reset Time", "Current: " + violationResetTime + "s", "Time until player VLs reset after inactivity", "Left-Click: +30s", "Right-Click: -30s"));
		
		inv.setItem(40, createItem(Material.ARROW, 0, "Back", ""));
		player.openInventory(inv);
	}

        private void openAntiLagGUI(final Player player) {
            if (!isAuthorized(player)) return;
            
            Inventory inv = Bukkit.createInventory(null, 45, "§b§lNovaAC §fAnti-Lag Manager");
            for (int i = 0; i < 45; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

            inv.setItem(4, createItem(Material.CLOCK, 0, "System Status", 
                "Current TPS: " + String.format("%.2f", antiLagProcessor.getCurrentTPS()),
                "Dynamic Load: " + (antiLagProcessor.isDynamicLimiter() ? "ADAPTIVE" : "FIXED"),
                "",
                "Monitoring server performance..."));

            inv.setItem(20, createItem(antiLagProcessor.isRedstoneLimiter() ? Material.REDSTONE_TORCH : Material.LEVER, 0, "Redstone Limiter", 
                "Threshold: " + antiLagProcessor.getMaxRedstoneUpdates() + " updates/s",
                "Status: " + (antiLagProcessor.isRedstoneLimiter() ? "ACTIVE" : "DISABLED"),
                "",
                "Click to toggle"));

            inv.setItem(22, createItem(antiLagProcessor.isEntityLimiter() ? Material.ZOMBIE_HEAD : Material.IRON_SWORD, 0, "Entity Limiter", 
                "Mobs/Chunk: " + antiLagProcessor.getMaxEntitiesPerChunk(),
                "Items/Chunk: " + antiLagProcessor.getMaxItemsPerChunk(),
                "Status: " + (antiLagProcessor.isEntityLimiter() ? "ACTIVE" : "DISABLED"),
                "",
                "Click to toggle"));

            inv.setItem(24, createItem(antiLagProcessor.isExplosionLimiter() ? Material.TNT : Material.GUNPOWDER, 0, "Explosion Limiter", 
                "Max/Chunk/s: " + antiLagProcessor.getMaxExplosionsPerChunk(),
                "Status: " + (antiLagProcessor.isExplosionLimiter() ? "ACTIVE" : "DISABLED"),
                "",
                "Click to toggle"));

            inv.setItem(11, createItem(antiLagProcessor.isDynamicLimiter() ? Material.REPEATING_COMMAND_BLOCK : Material.COMMAND_BLOCK, 0, "Dynamic Limiter", 
                "Automatically adjusts thresholds",
                "based on real-time server TPS.",
                "Status: " + (antiLagProcessor.isDynamicLimiter() ? "ACTIVE" : "DISABLED"),
                "",
                "Click to toggle"));

            inv.setItem(13, createItem(Material.BEACON, 0, "ClearLag Execute", 
                "Remove all items, falling blocks",
                "and TNT from the world.",
                "",
                "Click to run cleanup"));

            inv.setItem(15, createItem(antiLagProcessor.isAutoChunkClear() ? Material.HOPPER : Material.BARRIER, 0, "Auto-Clear Anomaly", 
                "Automatically clear a chunk if",
                "activity is clearly out of control.",
                "Status: " + (antiLagProcessor.isAutoChunkClear() ? "ENABLED" : "DISABLED"),
                "",
                "Click to toggle"));

            inv.setItem(31, createItem(antiLagProcessor.isHopperThrottling() ? Material.HOPPER_MINECART : Material.MINECART, 0, "Hopper Throttling", 
                "Limit items moved by hoppers",
                "per chunk to prevent lag.",
                "Status: " + (antiLagProcessor.isHopperThrottling() ? "ENABLED" : "DISABLED"),
                "",
                "Click to toggle"));

            inv.setItem(40, createItem(Material.ARROW, 0, "Back", ""));
            player.openInventory(inv);
    }
    
    	private ItemStack createCheckItem(String cat, String id, String name, Material mat) {
        	boolean enabled = isCheckEnabled(cat, id);
        	String threshold = getCheckThreshold(cat, id);
        	// Any threshold other than AGGRESSIVE (red) or RELIABLE (green) is shown yellow.
        	String color = threshold.equals("AGGRESSIVE") ? "§c" : threshold.equals("RELIABLE") ? "§a" : "§e";
        	
        	
        	boolean autoPunish = isPunishmentEnabled(cat, id);
        	String pType = getPunishmentType(cat, id);
        	int pVl = getPunishmentVl(cat, id);
        	
        	ItemStack item = createItem(mat, 0, (enabled ? "§a" : "§c") + name, 
            		"§7Status: " + (enabled ? "§aEnabled" : "§cDisabled"), 
            		"§7Threshold: " + color + threshold,
            		"§7Auto-Punish: " + (autoPunish ? "§aON" : "§cOFF") + " §7(" + pType + ", VL: " + pVl + ")",
            		"",
            		"§eLeft-Click §8\u00BB §7Toggle Enabled",
            		"§eRight-Click §8\u00BB §7Cycle Threshold",
            		"§eShift-Left §8\u00BB §7Toggle Auto-Punish",
            		"§eShift-Right §8\u00BB §7Cycle Punish Type",
            		"§eMiddle-Click/Drop §8\u00BB §7-/+ VL Trigger");

            // The category and id are stored in the item's persistent data, so a click can find
            // the check without parsing the colored display name.
            if (item.hasItemMeta()) {
                org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
                meta.getPersistentDataContainer().set(new org.bukkit.NamespacedKey(this, "check_category"), org.bukkit.persistence.PersistentDataType.STRING, cat);
                meta.getPersistentDataContainer().set(new org.bukkit.NamespacedKey(this, "check_id"), org.bukkit.persistence.PersistentDataType.STRING, id);
                item.setItemMeta(meta);
            }

        	return item;
    	}

	
	@SuppressWarnings("unused")
	@EventHandler
    public void onInventoryOpen(final InventoryOpenEvent event) {
        if (event.getPlayer() instanceof Player player) {
            PlayerData data = getData(player);
            if (data != null) {
                data.setLastInventoryOpenTime(System.currentTimeMillis());

                org.bukkit.event.inventory.InventoryType openType = event.getInventory().getType();
                // Only chest-like containers count as stealable, and never for players in creative
                // or spectator mode.
                boolean stealableContainer = (openType == org.bukkit.event.inventory.InventoryType.CHEST
                        || openType == org.bukkit.event.inventory.InventoryType.ENDER_CHEST
                        || openType == org.bukkit.event.inventory.InventoryType.BARREL
                        || openType == org.bukkit.event.inventory.InventoryType.SHULKER_BOX)
                        && !PlayerStates.isCreativeOrSpectator(player);
                // The tracker is reset on every open. It is told whether the container is
                // stealable and its size, so click counts can be judged against it.
                data.getContainerClickTracker().onOpen(stealableContainer, event.getInventory().getSize());
                
                // Delayed so that the player's own crafting/creative view is not counted as an open container
                FoliaScheduler.runForEntityLater(this, player, () -> {
                    // The task runs 3 ticks later, so the player may have left or changed views by
                    // then. The view is read fresh rather than taken from the event.
                    if (getData(player) == null || player.getOpenInventory() == null) return;
                    org.bukkit.inventory.InventoryView view = player.getOpenInventory();
                    if (view.getTopInventory().getType() != org.bukkit.event.inventory.InventoryType.CRAFTING &&
                        view.getTopInventory().getType() != org.bukkit.event.inventory.InventoryType.CREATIVE) {
                        data.setInventoryOpen(true);
                    }
                }, 3L);
            }
        }
    }

    @EventHandler
    public void onInventoryClose(final InventoryCloseEvent event) {
        if (event.getPlayer() instanceof Player player) {
            PlayerData data = getData(player);
            if (data != null) {
                // Closing always clears the open flag and the tracker, whatever was opened. A
                // delayed open task that runs after this close can still set the flag again.
                data.setInventoryOpen(false);
                data.getContainerClickTracker().onClose();
            }
        }
    }
    
    
    @EventHandler
    public void onExplode(final EntityExplodeEvent event) {
        org.bukkit.Location loc = event.getLocation();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Distance is only valid within one world, and comparing across worlds would throw.
            if (!p.getWorld().equals(loc.getWorld())) continue;
            // Players within 8 blocks get an estimated push of 1.5 straight away from the blast
            // center. Their movement buffers are cleared so the launch is not flagged as flying or
            // jumping.
            if (p.getLocation().distance(loc) < 8) {
                PlayerData data = getData(p);
                if (data != null) {
                    data.setLastExplosionTime(System.currentTimeMillis());
                    // normalize() on a zero vector gives NaN values, which happens when the player
                    // stands exactly at the blast point.
                    org.bukkit.util.Vector v = p.getLocation().toVector().subtract(loc.toVector()).normalize().multiply(1.5);
                    data.addVelocity(v);
                    // This sets an exemption of 90, in whatever unit PlayerData counts it. The
                    // received tick is stamped so later checks can measure time since the push.
                    data.setVelocityExemption(90);
                    data.setVelocityReceivedTick(data.getTickCount());
                    data.markExplosionVelocity();
                    data.setBuffer("Fly", 0.0);
                    data.setBuffer("HighJump", 0.0);
                    data.setBuffer("ExplosionFly", 0.0);
                    data.setBuffer("AirJump", 0.0);
                }
            }
        }
    }

    @EventHandler
    public void onPistonExtend(final BlockPistonExtendEvent event) { handlePiston(event.getBlock().getLocation(), event.getDirection()); }
    
    @EventHandler
    public void onPistonRetract(final BlockPistonRetractEvent event) { handlePiston(event.getBlock().getLocation(), event.getDirection()); }
    
    // MONITOR with ignoreCancelled means this only sees resurrections that actually happen, after
    // other plugins have decided.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityResurrect(final EntityResurrectEvent event) {
        // Handle resurrection (totem pop)
        if (!(event.getEntity() instanceof Player)) return;
        if (!isCheckEnabled("combat", "autototem")) return;
        Player player = (Player) event.getEntity();
        PlayerData data = getData(player);
        if (data == null) return;
        autoTotemCheck.handleCheck(player, data, event);
    }
    
    private void handlePiston(final org.bukkit.Location loc, final BlockFace face) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!p.getWorld().equals(loc.getWorld())) continue;
            // Only players within 3 blocks of the piston block get a 0.5 push in the piston's
            // direction. Extend and retract both use the event's direction as given.
            if (p.getLocation().distance(loc) < 3) { 
                PlayerData data = getData(p);
                if (data != null) {
                    data.addVelocity(new org.bukkit.util.Vector(face.getModX(), face.getModY(), face.getModZ()).multiply(0.5));
                }
            }
        }
    }

    
    public void openIgnoreChecksGUI(final Player staff, final Player target) {
        PlayerData targetData =  getData(target);
        if (targetData == null) return;

        Map<String, Integer> violations = targetData.getCheckViolationCounts();
        List<String> checks = new ArrayList<>(violations.keySet());
        // Counters ending in "_lastAlert" are kept in the same map as the check counts but are not
        // checks, so they get no toggle item.
        checks.removeIf(s -> s.endsWith("_lastAlert"));

        
        // Rounds the check count up to whole rows of 9, then clamps to 27..54. Example: 10 checks
        // gives (10/9+1)*9 = 18, raised to 27; 50 checks gives 54. An exact multiple adds a spare
        // row, since 9 checks gives 18.
        int size = (checks.size() / 9 + 1) * 9;
        if (size < 27) size = 27;
        if (size > 54) size = 54;

        Inventory inv = Bukkit.createInventory(null, size, "§d§lIGNORE ALERTS - " + target.getName());
        
        
        for (int i = 0; i < size; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        int slot = 0;
        for (String check : checks) {
            // Only the first size slots are filled. With more than 54 checks the rest are dropped,
            // and the filler panes are overwritten from slot 0 on.
            if (slot >= size) break;
            boolean isDisabled = targetData.isCheckDisabledForPlayer(check);
            Material mat = isDisabled ? Material.RED_DYE : Material.LIME_DYE;
            String status = isDisabled ? "DISABLED" : "ENABLED";
            
            inv.setItem(slot++, createItem(mat, 0, "" + check, 
                "Status: " + status, 
                "", 
                "Click to toggle alerts for this check."));
        }

        staff.openInventory(inv);
    }
    
    
    

    public void openOfflineInspectGUI(final Player staff, final String targetName, final OfflineProfile profile) {
        Inventory inv = Bukkit.createInventory(null, 54, "NovaAC - Offline Inspect - " + targetName);
        
        for (int i = 0; i < 54; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        
        // Each profile array may be null, and the matching section is then left as glass panes.
        if (profile.inventory != null) {
            for (int i = 0; i < Math.min(profile.inventory.length, 36); i++) {
                if (profile.inventory[i] != null && profile.inventory[i].getType() != Material.AIR) {
                    // Hotbar (0-8) goes to the bottom row, main inventory (9-35) to the top rows
                    int slot = (i < 9) ? i + 36 : i - 9; 
                    inv.setItem(slot, profile.inventory[i].clone());
                }
            }
        }
        if (profile.armor != null) {
            for (int i = 0; i < profile.armor.length; i++) {
                if (profile.armor[i] != null && profile.armor[i].getType() != Material.AIR) {
                    // Armor is placed from slot 48 on. Four pieces fill 48-51, so an array longer
                    // than four would run into the ban buttons at 52 and 53.
                    inv.setItem(48 + i, profile.armor[i].clone());
                }
            }
        }
        
        
        inv.setItem(46, createItem(Material.ENDER_CHEST, 0, "ENDER CHEST", "Click to view offline EC"));
        
        
        // Playtime is in ticks at 20 per second. Example: 90000 ticks is 4500 s, shown as 1h 15m.
        // Seconds are dropped.
        long totalTicks = profile.playtimeTicks;
        long hours = (totalTicks / 20) / 3600;
        long minutes = ((totalTicks / 20) % 3600) / 60;
        
        StringBuilder effectsStr = new StringBuilder();
        if (profile.effects != null && !profile.effects.isEmpty()) {
            for (PotionEffect ef : profile.effects) {
                effectsStr.append("").append(ef.getType().getName()).append(" ").append(ef.getAmplifier() + 1).append(", ");
            }
        } else {
            effectsStr.append("None");
        }

        // Health is rounded to one decimal place, so 19.57 shows as 19.6.
        inv.setItem(47, createItem(Material.PLAYER_HEAD, 0, "STATS", 
            "Health: " + (Math.round(profile.health * 10.0) / 10.0),
            "Food: " + profile.food,
            "Playtime: " + hours + "h " + minutes + "m",
            "Gamemode: " + (profile.gamemode != null ? profile.gamemode.name() : "N/A"),
            "World: " + (profile.world != null ? profile.world.getName() : "N/A"),
            "",
            "Effects: " + effectsStr.toString()));

        
        // These two buttons are labels only. Their actions depend on click handling keyed to slots
        // 52 and 53.
        inv.setItem(52, createItem(Material.RED_WOOL, 0, "TEMP BAN 7 DAYS"));
        inv.setItem(53, createItem(Material.RED_WOOL, 0, "TEMP BAN 14 DAYS"));
        
        staff.openInventory(inv);
    }
}
