package com.alpha.novaac;

import anticheat.AdvancedBanBridge;
import anticheat.ClientDetector;
import anticheat.CombatChecks;
import anticheat.DiscordAlertSender;
import anticheat.FoliaScheduler;
import anticheat.GuiMenus;
import anticheat.MovementPredictor2;
import anticheat.PlayerData;
import anticheat.PluginFiles;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.potion.PotionEffect;

@SuppressWarnings({"unused", "deprecation"})
public class Main extends JavaPlugin implements Listener, PluginMessageListener {

	// In-memory tail of the command log, capped at 500 entries by addCommandLog; older lines live
	// only in commands.txt.
	private final List<String> commandLogs = new ArrayList<>();
	// SimpleDateFormat is not thread-safe; it is only used from the command event handler.
	private final SimpleDateFormat logTimeFormat = new SimpleDateFormat("HH:mm:ss");
	private boolean advancedBansDetected = false;

	// Snapshot of an offline player's state; every field may be null or unset, so readers check
	// before use.
	public static class OfflineProfile {
        public ItemStack[] inventory;
        public ItemStack[] armor;
        public ItemStack[] enderChest;
        public java.util.Collection<PotionEffect> effects;
        public long playtimeTicks;
        public double health;
        public int food;
        public GameMode gamemode;
        public World world;
    }
	private final Map<UUID, String> banHammerReason = new ConcurrentHashMap<>();
	// Plain HashSet, while the chat handler that reads it runs on async chat threads.
	private final Set<UUID> waitingForBanReason = new HashSet<>();
	// Maps entity id to entity; filled on spawn and emptied on death or player quit, so ids of
	// entities removed another way stay until overwritten.
	public static final Map<Integer, org.bukkit.entity.Entity> entityIdCache = new ConcurrentHashMap<>();

	// Players frozen during a ban; teleports, commands, incoming damage and the damage they deal
	// are all cancelled while present.
	private final Set<UUID> frozenForBan = Collections.newSetFromMap(new ConcurrentHashMap<>());

	public boolean anticheatEnabled = true; 

	private CombatChecks combatEngineV2;
	private MovementPredictor2 movementPredictor;
	private ClientDetector clientDetectionEngine;
	private GuiMenus guiManager;
	private DiscordAlertSender discordManager;

	private final Set<UUID> frozenByStaff = Collections.newSetFromMap(new ConcurrentHashMap<>());

	@EventHandler
    public void onStaffFrozenQuit(PlayerQuitEvent eventQ) {
		// Players are not removed through onEntityDeath on quit, so their id is dropped here.
		entityIdCache.remove(eventQ.getPlayer().getEntityId()); // Cleanup cache
		if (clientDetectionEngine != null) clientDetectionEngine.onPlayerQuit(eventQ.getPlayer()); // Cleanup client detection state
		frozenByStaff.remove(eventQ.getPlayer().getUniqueId());
    }

	@EventHandler
    public void onEntitySpawn(EntitySpawnEvent event) {
		entityIdCache.put(event.getEntity().getEntityId(), event.getEntity());
	}

	@EventHandler
	public void onEntityDeath(org.bukkit.event.entity.EntityDeathEvent event) {
		entityIdCache.remove(event.getEntity().getEntityId());
	}

	@EventHandler
	public void onBanFrozenTeleport(PlayerTeleportEvent event) {
		if (frozenForBan.contains(event.getPlayer().getUniqueId()))
			event.setCancelled(true);
	}

	@EventHandler
	public void onBanFrozenCommand(PlayerCommandPreprocessEvent event) {
		if (frozenForBan.contains(event.getPlayer().getUniqueId())) {
			event.setCancelled(true);
			event.getPlayer().sendMessage(getGradientPrefix() + " - You cannot run commands while frozen!");
		}
	}

	@EventHandler
	public void onBanFrozenDamage(EntityDamageEvent event) {
		if (event.getEntity() instanceof Player && frozenForBan.contains(event.getEntity().getUniqueId()))
			event.setCancelled(true);
	}

	// MONITOR with ignoreCancelled records only hits that actually went through, after other
	// plugins decided.
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onPlayerHitTracking(org.bukkit.event.entity.EntityDamageEvent event) {
		if (event.getEntity() instanceof Player) {
			PlayerData data = getData((Player) event.getEntity());
			if (data != null) {
				data.setLastHitTime(System.currentTimeMillis());
			}
		}
	}

	// Runs at MONITOR so only effects that really applied are recorded as trusted; effects from
	// any other cause stay untrusted.
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onPotionEffectAdd(EntityPotionEffectEvent event) {
		if (!(event.getEntity() instanceof Player)) return;
		Player player = (Player) event.getEntity();
		if (!anticheatEnabled) return;
		
		EntityPotionEffectEvent.Action action = event.getAction();
		if (action == EntityPotionEffectEvent.Action.ADDED || action == EntityPotionEffectEvent.Action.CHANGED) {
			PotionEffect newEffect = event.getNewEffect();
			if (newEffect == null) return;

			EntityPotionEffectEvent.Cause cause = event.getCause();
			// Causes listed here come from the game or a server command rather than the client, so
			// the effect may legitimately affect movement or combat checks.
			boolean isTrustedCause = (cause == EntityPotionEffectEvent.Cause.BEACON ||
					cause == EntityPotionEffectEvent.Cause.COMMAND ||
					cause == EntityPotionEffectEvent.Cause.CONDUIT ||
					cause == EntityPotionEffectEvent.Cause.FOOD ||
					cause == EntityPotionEffectEvent.Cause.SPIDER_SPAWN ||
					cause == EntityPotionEffectEvent.Cause.TOTEM ||
					cause == EntityPotionEffectEvent.Cause.WITHER_ROSE ||
					cause == EntityPotionEffectEvent.Cause.AREA_EFFECT_CLOUD ||
					cause == EntityPotionEffectEvent.Cause.ARROW ||
					cause == EntityPotionEffectEvent.Cause.ATTACK ||
					cause == EntityPotionEffectEvent.Cause.PLUGIN ||
					cause == EntityPotionEffectEvent.Cause.UNKNOWN);

			// Causes that may not exist on every server version, matched by name
			if (!isTrustedCause) {
				// Name comparison avoids referring to enum constants that older server versions
				// lack, which would fail at class load.
				try {
					String causeName = cause.name();
					if (causeName.equals("TURTLE_HELMET") || causeName.equals("PATROL_CAPTAIN") || causeName.equals("ILLUSION")) {
						isTrustedCause = true;
					}
				} catch (Throwable ignored) {}
			}

			PlayerData data = getData(player);
			if (data != null && isTrustedCause) {
				data.addTrustedEffect(newEffect.getType(), newEffect.getAmplifier());
			}
		} else if (action == EntityPotionEffectEvent.Action.REMOVED || action == EntityPotionEffectEvent.Action.CLEARED) {
			PlayerData data = getData(player);
			// CLEARED can arrive with no old effect, hence the null check.
			if (data != null && event.getOldEffect() != null) {
				data.removeTrustedEffect(event.getOldEffect().getType());
			}
		}
	}
	@EventHandler
	public void onChatReason(AsyncPlayerChatEvent event) {
		Player p = event.getPlayer();
		// Chat after the ban-reason prompt is consumed as the reason; the entry is removed so only
		// one message is captured.
		if (waitingForBanReason.contains(p.getUniqueId())) {
			event.setCancelled(true);
			waitingForBanReason.remove(p.getUniqueId());
			String reason = event.getMessage();
			// Typing "cancel" in any case keeps the previous reason.
			if (reason.equalsIgnoreCase("cancel")) {
				p.sendMessage(getGradientPrefix() + " - Ban reason cancelled.");
			} else {
				banHammerReason.put(p.getUniqueId(), reason);
				p.sendMessage(getGradientPrefix() + " - Ban reason set to: " + reason);
			}
			// Chat is async; opening inventories and giving items must run on the player's own
			// scheduler thread.
			FoliaScheduler.runForEntity(this, p, () -> {
				PlayerData data = getData(p);
				openBanHammerSettingsGUI(p, data != null ? data.getSpectatingTarget() : null);
				if (data != null && data.getSpectatingTarget() != null)
					giveSpectateItems(p, data.getSpectatingTarget());
			});
		}
	}

	@EventHandler
	public void onBanFrozenDamageByEntity(EntityDamageByEntityEvent event) {
		if (event.getDamager() instanceof Player && frozenForBan.contains(event.getDamager().getUniqueId())) {
			event.setCancelled(true);
		}
	}

	// ignoreCancelled = false so commands blocked by other handlers, including frozen players, are
	// still logged.
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
	public void onCommandLogPlayer(PlayerCommandPreprocessEvent e) {
		String msg = "[" + logTimeFormat.format(Calendar.getInstance().getTime()) + "] " + e.getPlayer().getName() + ": " + e.getMessage();
		addCommandLog(msg);
		String spyMsg = "§8[§cSPY§8] §7" + e.getPlayer().getName() + " §8» §f" + e.getMessage();
		for (Player staff : Bukkit.getOnlinePlayers()) {
			if (!staff.isOp() && !staff.hasPermission("novaac.alerts"))
				continue;
			// Spy messages need both permission (or op) and the staff member's own toggle.
			if (!guiManager.hasSpyEnabled(staff))
				continue; // Only notify if toggle is ON
			staff.sendMessage(ChatColor.translateAlternateColorCodes('&', spyMsg));
		}
	}

	// Keeps the newest 500 entries; remove(0) on an ArrayList shifts every element, which is fine
	// at this size.
	private void addCommandLog(String log) {
		commandLogs.add(log);
		if (commandLogs.size() > 500) commandLogs.remove(0);
		
		// Non-blocking file IO
		FoliaScheduler.runAsync(this, () -> {
			try {
				File cf = PluginFiles.dataFile(this, "commands.txt");
				// APPEND alone fails on a missing file, so it is created first.
				if (!cf.exists()) cf.createNewFile();
				Files.write(cf.toPath(), (ChatColor.stripColor(log) + "\n").getBytes(),
						StandardOpenOption.APPEND);
			} catch (Exception ignored) {}
		});
	}

	private void cleanupOldLogs() {
		try {
			File dataFolder = getDataFolder();
			if (!dataFolder.exists())
				return;
			// 7 days = 604,800,000 ms; the 7L keeps the product in long arithmetic.
			long sevenDaysInMillis = 7L * 24 * 60 * 60 * 1000;
			long now = System.currentTimeMillis();
			File[] files = dataFolder.listFiles();
			if (files == null)
				return;
			for (File file : files) {
				if (!file.isFile())
					continue;
				String name = file.getName();
				// Only .txt and .log files in the data folder are aged out, including commands.txt
				// once untouched for seven days.
				if (name.endsWith(".txt") || name.endsWith(".log")) {
					long lastModified = file.lastModified();
					if (now - lastModified > sevenDaysInMillis)
						file.delete();
				}
			}
		} catch (Exception ignored) {
		}
	}

	// Check for AdvancedBan
	private void checkAdvancedBans() {
		// Only records presence; bans always go through AdvancedBanBridge whatever this finds.
		Plugin advBan = Bukkit.getPluginManager().getPlugin("AdvancedBan");
		if (advBan != null) {
			advancedBansDetected = true;
			getLogger().info("[NovaAC] AdvancedBan detected - Using AdvancedBan commands for bans.");
		}
	}

	// Execute ban via the ban bridge
	private void executeBanCommand(Player p, int hours, String reason, boolean isOfflineBan) {
		AdvancedBanBridge.getInstance().executeBan(p, hours, reason);
	}

	// Overload for offline players
	private void executeBanCommand(String playerName, UUID uuid, int hours, String reason, boolean isOfflineBan) {
		AdvancedBanBridge.getInstance().executeBan(playerName, uuid, hours, reason);
	}

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
	public void onDiscordCommandLog(PlayerCommandPreprocessEvent event) {
		if (discordManager == null) return;
		Player player = event.getPlayer();
		String command = event.getMessage();
		// Ops or authorized players and holders of novaac.alerts count as staff for Discord
		// logging.
		boolean isStaff = isAuthorized(player) || player.hasPermission("novaac.alerts");

		discordManager.sendCommandLog(player, command, isStaff);

		String lower = command.toLowerCase(Locale.ROOT);
		if (isStaff && isPunishmentCommand(lower)) {
			// Limit 4 keeps everything after the third token as the reason. Example: "/tempban Bob
			// 1d spam alts" gives target Bob, reason "spam alts"; "/ban Bob cheating" has three
			// parts, so parts[2] "cheating" is the reason.
			String[] parts = command.split("\\s+", 4);
			String target = parts.length > 1 ? parts[1] : "N/A";
			String reason = parts.length > 3 ? parts[3] : (parts.length > 2 ? parts[2] : "N/A");
			String type = parts.length > 0 ? parts[0].replace("/", "").toUpperCase(Locale.ROOT) : "COMMAND";
			discordManager.sendStaffBanLog(player, target, type, reason, 0);
		}
	}

	private boolean isPunishmentCommand(String command) {
		// Match is on lower-cased text and needs a trailing space, so a bare "/ban" with no target
		// is not reported.
		return command.startsWith("/ban ")
				|| command.startsWith("/tempban ")
				|| command.startsWith("/ipban ")
				|| command.startsWith("/banip ")
				|| command.startsWith("/kick ")
				|| command.startsWith("/mute ")
				|| command.startsWith("/tempmute ")
				|| command.startsWith("/warn ");
	}

	public CombatChecks getCombatEngineV2() {
        return combatEngineV2;
    }

	public MovementPredictor2 getMovementPredictor() {
		return movementPredictor;
	}

	// --- Offline EC ---
	private void openOfflineECGUI(Player admin, String name, OfflineProfile prof) {
		if (!isAuthorized(admin)) return;
		// 54 slots is a six-row chest; all slots start as filler panes.
		Inventory inv = Bukkit.createInventory(null, 54, "NovaAC - Offline EC: " + name);
		for (int i = 0; i < 54; i++) {
			inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
		}
		if (prof.enderChest != null) {
			// An ender chest holds 27 slots; any extra entries are ignored and items are cloned so
			// the GUI cannot alter the stored profile.
			for (int i = 0; i < Math.min(27, prof.enderChest.length); i++) {
				if (prof.enderChest[i] != null && prof.enderChest[i].getType() != Material.AIR) {
					inv.setItem(i, prof.enderChest[i].clone());
				}
			}
		}
		// Slot 49 is the middle of the bottom row.
		inv.setItem(49, createItem(Material.BARRIER, 0, "Back", ""));
		admin.openInventory(inv);
	}

	private void openEngineAdvancedGUI(Player p) {
		if (!isAuthorized(p)) return;
		guiManager.openEngineAdvancedGUI(p);
	}
}
