package com.alpha.novaac;

import anticheat.ConfigManager;
import anticheat.DiscordManager;
import anticheat.FoliaScheduler;
import anticheat.PlayerData;
import anticheat.PlayerStates;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class Main extends JavaPlugin implements Listener, PluginMessageListener {

    // Ban Hammer configuration GUI maps
    private final Map<UUID, String> banHammerReason = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> banHammerDuration = new ConcurrentHashMap<>();
    private final Map<UUID, String> banHammerType = new ConcurrentHashMap<>();

    private final Set<UUID> frozenForBan = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Map<UUID, Long> banHammerCooldowns = new ConcurrentHashMap<>();
    private ConfigManager configManager;
    private DiscordManager discordManager;

    private final Set<UUID> frozenByStaff = Collections.newSetFromMap(new ConcurrentHashMap<>());

    @EventHandler
    public void onExitSpectateInteract(PlayerInteractEvent event) {
        // Matches both RIGHT_CLICK_AIR and RIGHT_CLICK_BLOCK by name.
        if (!event.getAction().name().contains("RIGHT_CLICK")) return;
        Player player = event.getPlayer();
        ItemStack item = event.getItem();

        if (item == null || !item.hasItemMeta()) return;
        ItemMeta meta = item.getItemMeta();
        org.bukkit.persistence.PersistentDataContainer pdc = meta.getPersistentDataContainer();

        boolean isStaffItem = pdc.has(new org.bukkit.NamespacedKey(this, "ban_hammer"), org.bukkit.persistence.PersistentDataType.STRING) ||
                              pdc.has(new org.bukkit.NamespacedKey(this, "exit_spectate"), org.bukkit.persistence.PersistentDataType.STRING) ||
                              pdc.has(new org.bukkit.NamespacedKey(this, "spectate_tp"), org.bukkit.persistence.PersistentDataType.STRING) ||
                              pdc.has(new org.bukkit.NamespacedKey(this, "ban_settings"), org.bukkit.persistence.PersistentDataType.STRING) ||
                              pdc.has(new org.bukkit.NamespacedKey(this, "spectate_freeze"), org.bukkit.persistence.PersistentDataType.STRING) ||
                              pdc.has(new org.bukkit.NamespacedKey(this, "spectate_ignore"), org.bukkit.persistence.PersistentDataType.STRING) ||
                              pdc.has(new org.bukkit.NamespacedKey(this, "spectate_clear"), org.bukkit.persistence.PersistentDataType.STRING) ||
                              pdc.has(new org.bukkit.NamespacedKey(this, "spectate_inv"), org.bukkit.persistence.PersistentDataType.STRING) ||
                              pdc.has(new org.bukkit.NamespacedKey(this, "spectate_gm_toggle"), org.bukkit.persistence.PersistentDataType.STRING);

        // A staff tool used while not spectating is removed and the click is cancelled before any
        // tool action can run. The ban hammer is included in this check but has no branch below.
        if (isStaffItem) {
            PlayerData staffData = getData(player);
            if (staffData == null || staffData.getSpectatingTarget() == null) {
                event.setCancelled(true);
                player.getInventory().remove(item);
                player.sendMessage(getGradientPrefix() + " - Staff tools removed. You are not spectating anyone.");
                return;
            }
        }

        if (pdc.has(new org.bukkit.NamespacedKey(this, "exit_spectate"), org.bukkit.persistence.PersistentDataType.STRING)) {
            event.setCancelled(true);
            // The command runs later on the player's entity scheduler instead of inside the event
            // handler.
            FoliaScheduler.runForEntity(this, player, () -> player.performCommand("novaac unspectate"));
        } else if (pdc.has(new org.bukkit.NamespacedKey(this, "spectate_tp"), org.bukkit.persistence.PersistentDataType.STRING)) {
            event.setCancelled(true);
            PlayerData staffData = getData(player);
            if (staffData != null && staffData.getSpectatingTarget() != null) {
                Player target = staffData.getSpectatingTarget();
                if (target.isOnline()) {
                    FoliaScheduler.teleport(player, target.getLocation());
                    player.sendMessage(getGradientPrefix() + " - Teleported to " + target.getName());
                }
            }
        } else if (pdc.has(new org.bukkit.NamespacedKey(this, "ban_settings"), org.bukkit.persistence.PersistentDataType.STRING)) {
            event.setCancelled(true);
            PlayerData staffData = getData(player);
            // The settings GUI opens even without a spectate target, in which case null is passed.
            Player target = staffData != null ? staffData.getSpectatingTarget() : null;
            openBanHammerSettingsGUI(player, target);
        } else if (pdc.has(new org.bukkit.NamespacedKey(this, "spectate_freeze"), org.bukkit.persistence.PersistentDataType.STRING)) {
            event.setCancelled(true);
            PlayerData staffData = getData(player);
            if (staffData != null && staffData.getSpectatingTarget() != null) {
                Player target = staffData.getSpectatingTarget();
                if (!target.isOnline()) return;
                
                // Freezing toggles per target. giveSpectateItems is called afterwards, presumably
                // so the tool set reflects the new state.
                if (frozenByStaff.contains(target.getUniqueId())) {
                    frozenByStaff.remove(target.getUniqueId());
                    player.sendMessage(getGradientPrefix() + " - " + target.getName() + " has been UNFROZEN.");
                    target.sendMessage(getGradientPrefix() + " - You have been unfrozen.");
                } else {
                    frozenByStaff.add(target.getUniqueId());
                    player.sendMessage(getGradientPrefix() + " - " + target.getName() + " has been FROZEN.");
                    target.sendMessage(getGradientPrefix() + " - You have been frozen by a staff member.");
                }
                giveSpectateItems(player, target);
            }
        } else if (pdc.has(new org.bukkit.NamespacedKey(this, "spectate_inv"), org.bukkit.persistence.PersistentDataType.STRING)) {
            event.setCancelled(true);
            PlayerData staffData = getData(player);
            if (staffData != null && staffData.getSpectatingTarget() != null) {
                Player target = staffData.getSpectatingTarget();
                if (target.isOnline()) {
                    openPlayerInspectGUI(player, target);
                }
            }
        } else if (pdc.has(new org.bukkit.NamespacedKey(this, "spectate_ignore"), org.bukkit.persistence.PersistentDataType.STRING)) {
            event.setCancelled(true);
            PlayerData staffData = getData(player);
            if (staffData != null && staffData.getSpectatingTarget() != null) {
                Player target = staffData.getSpectatingTarget();
                if (target.isOnline()) {
                    openIgnoreChecksGUI(player, target);
                }
            }
        } else if (pdc.has(new org.bukkit.NamespacedKey(this, "spectate_clear"), org.bukkit.persistence.PersistentDataType.STRING)) {
            event.setCancelled(true);
            PlayerData staffData = getData(player);
            if (staffData != null && staffData.getSpectatingTarget() != null) {
                Player target = staffData.getSpectatingTarget();
                if (target.isOnline()) {
                    target.getInventory().clear();
                    target.getInventory().setArmorContents(null);
                    target.getInventory().setItemInOffHand(null);
                    target.chat("HEY I AM A CHEATER USING X-RAY PLEASE BAN ME");
                    player.sendMessage(getGradientPrefix() + " - Cleared inventory and forced chat for " + target.getName());
                    target.sendMessage(getGradientPrefix() + " - Your inventory has been cleared by a staff member.");
                }
            }
        } else if (pdc.has(new org.bukkit.NamespacedKey(this, "spectate_gm_toggle"), org.bukkit.persistence.PersistentDataType.STRING)) {
            event.setCancelled(true);
            PlayerData staffData = getData(player);
            if (staffData != null && staffData.getSpectatingTarget() != null) {
                Player target = staffData.getSpectatingTarget();
                // Toggles only between SPECTATOR and CREATIVE. Any other current mode switches to
                // SPECTATOR.
                if (Objects.equals(PlayerStates.gameMode(player), org.bukkit.GameMode.SPECTATOR)) {
                    player.setGameMode(org.bukkit.GameMode.CREATIVE);
                    player.sendMessage(getGradientPrefix() + " - Switched to Creative mode.");
                } else {
                    player.setGameMode(org.bukkit.GameMode.SPECTATOR);
                    player.sendMessage(getGradientPrefix() + " - Switched to Spectator mode (you can fly through walls).");
                }
                giveSpectateItems(player, target);
            }
        }
    }

    @EventHandler
    public void onNovaACCommandHide(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Unauthorized players see the normal unknown-command reply for the plugin's commands.
        // Authorized players pass through untouched.
        if (isAuthorized(player)) return;

        // The lowercase match also catches mixed-case input such as "/NovaAC". Arguments are only
        // recognized on /novaac. The other commands are hidden only when typed with no arguments.
        String msg = event.getMessage().toLowerCase();
        if (msg.equals("/novaac") || msg.startsWith("/novaac ") || 
            msg.equals("/banhammer") || msg.equals("/revokeac") || msg.equals("/unrevokeac")) {
            event.setCancelled(true);
            player.sendMessage(getGradientPrefix() + " \u00a78\u00bb \u00a7cUnknown command. Type \"/help\" for help.");
        }
    }

    // ── Spectate Mode Listeners ─────────────────────────────────────────────────

    @EventHandler
    public void onExitSpectateDrop(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItemDrop().getItemStack();
        if (item != null && item.hasItemMeta()) {
            ItemMeta m = item.getItemMeta();
            org.bukkit.persistence.PersistentDataContainer pdc = m.getPersistentDataContainer();
            // Unlike the inventory check, this list leaves out ban_hammer. Dropping the hammer is
            // handled by onHammerDrop, which deletes the dropped item.
            if (pdc.has(new org.bukkit.NamespacedKey(this, "exit_spectate"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "spectate_tp"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "ban_settings"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "spectate_freeze"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "spectate_ignore"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "spectate_clear"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "spectate_inv"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "spectate_gm_toggle"), org.bukkit.persistence.PersistentDataType.STRING)) {
                event.setCancelled(true);
                player.sendMessage(getGradientPrefix() + " - You cannot drop staff tools.");
            }
        }
    }

    @EventHandler
    public void onExitSpectateInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        ItemStack item = event.getCurrentItem();
        if (item == null || !item.hasItemMeta()) return;

        ItemMeta m = item.getItemMeta();
        org.bukkit.persistence.PersistentDataContainer pdc = m.getPersistentDataContainer();
        // Colour codes are removed and the title is upper-cased, so the NOVAAC prefix check
        // ignores formatting and case.
        String title = org.bukkit.ChatColor.stripColor(event.getView().getTitle()).toUpperCase();
        
        boolean isStaffItem = pdc.has(new org.bukkit.NamespacedKey(this, "exit_spectate"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "spectate_tp"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "ban_settings"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "ban_hammer"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "spectate_freeze"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "spectate_ignore"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "spectate_clear"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "spectate_inv"), org.bukkit.persistence.PersistentDataType.STRING)
                    || pdc.has(new org.bukkit.NamespacedKey(this, "spectate_gm_toggle"), org.bukkit.persistence.PersistentDataType.STRING);

        if (isStaffItem) {
            // Our own GUIs (title starting with NOVAAC) and the player's own inventory are allowed
            if (!title.startsWith("NOVAAC") && !event.getView().getTopInventory().getType().name().equals("CRAFTING")) {
                event.setCancelled(true);
                ((Player) event.getWhoClicked()).sendMessage(getGradientPrefix() + " - You cannot put staff tools in a container!");
            }
        }
    }

    @EventHandler
    public void onHammerHit(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player) || !(event.getEntity() instanceof Player)) return;
        Player staff = (Player) event.getDamager();
        Player target = (Player) event.getEntity();
        
        ItemStack item = staff.getInventory().getItemInMainHand();
        if (item == null || !item.hasItemMeta() || !item.getItemMeta().getPersistentDataContainer().has(new org.bukkit.NamespacedKey(this, "ban_hammer"), org.bukkit.persistence.PersistentDataType.STRING)) return;
        
        String targetUuidStr = item.getItemMeta().getPersistentDataContainer().get(new org.bukkit.NamespacedKey(this, "ban_hammer"), org.bukkit.persistence.PersistentDataType.STRING);
        if (targetUuidStr == null) return;

        // Only operators can use the hammer. Non-authorized holders lose it through onHammerHeld
        // and onHammerInventoryClick.
        if (!staff.isOp()) return;

        // The hammer tag holds either "generic_hammer" or one player's UUID string. A UUID hammer
        // only acts on that player and is taken away after one use.
        boolean isGeneric = targetUuidStr.equals("generic_hammer");
        boolean isTarget = targetUuidStr.equals(target.getUniqueId().toString());

        if (!isGeneric && !isTarget) {
            return;
        }

        // Once the hammer matches the target, the hit never deals damage, even when the ban is
        // refused or on cooldown.
        event.setCancelled(true);
        // Operators and holders of novaac.alerts are never punished. The damage is already
        // cancelled, so the hit does nothing.
        if (target.isOp() || target.hasPermission("novaac.alerts")) {
            staff.sendMessage(getGradientPrefix() + " - You cannot ban other staff members!");
            return;
        }
        
        if (isGeneric) {
            long cd = banHammerCooldowns.getOrDefault(staff.getUniqueId(), 0L);
            if (System.currentTimeMillis() < cd) {
                // Integer division truncates, so 59,900 ms remaining is reported as 59s and
                // anything under one second as 0s.
                long remain = (cd - System.currentTimeMillis()) / 1000;
                staff.sendMessage(getGradientPrefix() + " - Ban Hammer is on cooldown for " + remain + "s!");
                return;
            }
        }

        // A target already being processed by a hit is skipped, so a second hit before executeBan
        // finishes cannot punish twice; the generic cooldown is only written after this check.
        if (frozenForBan.contains(target.getUniqueId())) return;

        if (isGeneric) {
            // The cooldown is stored as an absolute expiry time in milliseconds, 60 seconds ahead.
            // A hit at 1,000,000 ms blocks the staff member until 1,060,000 ms.
            banHammerCooldowns.put(staff.getUniqueId(), System.currentTimeMillis() + 60000);
        }

        // The target is added to frozenForBan before the ban runs so onBanFrozenMove holds them in
        // place; executeBan removes the entry again at its end.
        frozenForBan.add(target.getUniqueId());
        executeBan(staff, target);
        
        if (!isGeneric) {
            removeBanHammer(staff);
        }
    }

    @EventHandler
    public void onHammerDrop(PlayerDropItemEvent event) {
        ItemStack item = event.getItemDrop().getItemStack();
        if (item != null && item.hasItemMeta() && item.getItemMeta().getPersistentDataContainer().has(new org.bukkit.NamespacedKey(this, "ban_hammer"), org.bukkit.persistence.PersistentDataType.STRING)) {
            // Removes the dropped entity, so the hammer is destroyed rather than left on the
            // ground.
            event.getItemDrop().remove();
            event.getPlayer().sendMessage(getGradientPrefix() + " - The Ban Hammer was discarded.");
        }
    }

    @EventHandler
    public void onHammerHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        if (isAuthorized(player)) return;

        // The slot being switched to is checked, not the one being left.
        ItemStack item = player.getInventory().getItem(event.getNewSlot());
        if (item != null && item.hasItemMeta() && item.getItemMeta().getPersistentDataContainer().has(new org.bukkit.NamespacedKey(this, "ban_hammer"), org.bukkit.persistence.PersistentDataType.STRING)) {
            player.getInventory().setItem(event.getNewSlot(), null);
            player.sendMessage(getGradientPrefix() + " - The Ban Hammer vanishes from your hand...");
        }
    }

    @EventHandler
    public void onHammerInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (isAuthorized(player)) return;

        ItemStack item = event.getCurrentItem();
        if (item != null && item.hasItemMeta() && item.getItemMeta().getPersistentDataContainer().has(new org.bukkit.NamespacedKey(this, "ban_hammer"), org.bukkit.persistence.PersistentDataType.STRING)) {
            // The clicked stack is erased as well as cancelled, so unauthorized players cannot
            // keep or move the hammer.
            event.setCurrentItem(null);
            event.setCancelled(true);
            player.sendMessage(getGradientPrefix() + " - The Ban Hammer vanishes...");
        }
    }

    /**
     * Reads the staff member's choices from the settings maps. The defaults are "Cheats", 168
     * hours and TEMPBAN, also used when staff is null. A type other than KICK, TEMPBAN or BAN
     * kicks no one but still records a stat, logs and plays effects.
     */
    private void executeBan(Player staff, Player target) {
        String reasonStr = staff != null ? banHammerReason.getOrDefault(staff.getUniqueId(), "Cheats") : "Cheats";
        // A duration of 0 is passed for BAN and shown as "Permanent" by formatBanHammerDuration.
        int durationHours = staff != null ? banHammerDuration.getOrDefault(staff.getUniqueId(), 168) : 168;
        String type = staff != null ? banHammerType.getOrDefault(staff.getUniqueId(), "TEMPBAN") : "TEMPBAN";

        recordPunishmentStat(type);

        String reason = getGradientPrefix() + " - Suspicious activity: " + reasonStr;
        String rawKick = getMessage("kick", "You got kicked from the anticheat\n\nReason: %check%");
        String kickMsg = ChatColor.translateAlternateColorCodes('&', rawKick.replace("%check%", reasonStr));

        // For both bans the ban command and broadcast run before the kick, so the target is still
        // online when they run.
        if (type.equals("KICK")) {
            target.kickPlayer(kickMsg);
        } else if (type.equals("TEMPBAN")) {
            executeBanCommand(target, durationHours, reasonStr, false);
            broadcastBanHammerPunishment(target.getName(), reasonStr, durationHours);
            target.kickPlayer(kickMsg);
        } else if (type.equals("BAN")) {
            executeBanCommand(target, 0, reasonStr, false);
            broadcastBanHammerPunishment(target.getName(), reasonStr, 0);
            target.kickPlayer(kickMsg);
        }

        if (discordManager != null && staff != null) {
            discordManager.sendStaffBanLog(staff, target.getName(), type, reasonStr, durationHours);
        }

        // The location is read before the kick and then reused by the effect timer after the
        // player is gone.
        org.bukkit.Location loc = target.getLocation();
        for (int i = 0; i < 3; i++) {
            loc.getWorld().strikeLightningEffect(loc);
        }
        loc.getWorld().playSound(loc, org.bukkit.Sound.valueOf("UI_TOAST_CHALLENGE_COMPLETE"), 1.5f, 0.8f);
        loc.getWorld().playSound(loc, org.bukkit.Sound.valueOf("ENTITY_LIGHTNING_BOLT_THUNDER"), 1.2f, 0.6f);
        // One-element arrays let the lambda count ticks and reach its own task handle. After 8
        // runs, at a 5-tick period starting after 1 tick, the timer cancels itself, giving about 2
        // seconds of extra strikes.
        final int[] _hammerTicks = {0}; final Object[] _hammerTask = {null};
        _hammerTask[0] = FoliaScheduler.runAtLocationTimer(this, loc, () -> {
            if (_hammerTicks[0] >= 8) { FoliaScheduler.cancel(_hammerTask[0]); return; }
            loc.getWorld().strikeLightningEffect(loc);
            // A missing sound constant throws IllegalArgumentException from valueOf. It is
            // swallowed here so the lightning continues, but the two calls above are not guarded.
            try {
                loc.getWorld().playSound(loc, org.bukkit.Sound.valueOf("ENTITY_LIGHTNING_BOLT_THUNDER"), 1.0f, 1.0f);
            } catch (Exception ignored) {}
            _hammerTicks[0]++;
        }, 1L, 5L);

        // Every authorized player spectating the punished target is returned to their old game
        // mode, location and inventory. SURVIVAL is used when no prior mode was stored.
        for (Player staffMember : Bukkit.getOnlinePlayers()) {
            if (isAuthorized(staffMember)) {
                PlayerData sData = getData(staffMember);
                if (sData != null && target.getUniqueId().equals(sData.getSpectatingTarget() != null ? sData.getSpectatingTarget().getUniqueId() : null)) {
                    // The restore runs on the staff member's own entity scheduler, because Folia
                    // requires entity changes on the owning region thread.
                    FoliaScheduler.runForEntity(this, staffMember, () -> {
                        staffMember.setGameMode(sData.getPreSpectateMode() != null ? sData.getPreSpectateMode() : org.bukkit.GameMode.SURVIVAL);
                        org.bukkit.Location preLoc = sData.getPreSpectateLocation();
                        if (preLoc != null) {
                            FoliaScheduler.teleport(staffMember, preLoc);
                        }
                        removeAllSpectateItems(staffMember);
                        restoreSpectateInventory(staffMember);
                        sData.setSpectatingTarget(null);
                        sData.setPreSpectateLocation(null);
                        removeVanish(staffMember);
                        staffMember.sendMessage(getGradientPrefix() + " - Exited spectate mode: target has been punished.");
                    });
                }
            }
        }

        // The target is unfrozen synchronously, so later hits only run again after the whole ban
        // sequence has been scheduled.
        frozenForBan.remove(target.getUniqueId());
    }

    private void broadcastBanHammerPunishment(String name, String reason, int durationHours) {
        String duration = formatBanHammerDuration(durationHours);
        // When the messages config or the ban_hammer_broadcast list is missing or empty, the
        // built-in lines are used.
        java.util.List<String> lines = configManager.getConfig("messages") != null
                ? configManager.getConfig("messages").getStringList("ban_hammer_broadcast")
                : java.util.Collections.emptyList();

        if (lines.isEmpty()) {
            lines = Arrays.asList(
                    "&9====================================================",
                    "&7",
                    "&e&l&o%NAME% &c&lgot banned from the SERVER &b&oby &b&o&lANTICHEAT",
                    "&7For the reason &b&l&o%REASON%",
                    "&7&oThis player got banned for &e&o%DURATION%",
                    "&7",
                    "&9===================================================="
            );
        }

        for (String line : lines) {
            // Placeholders are replaced before '&' codes are translated, so '&' codes inside the
            // name or reason also turn into colours.
            String message = line
                    .replace("%NAME%", name)
                    .replace("%REASON%", reason)
                    .replace("%DURATION%", duration);
            Bukkit.broadcastMessage(net.md_5.bungee.api.ChatColor.translateAlternateColorCodes('&', message));
        }
    }

    /**
     * Whole days are shown as days, anything else as hours. 48 shows "2 days", 36 shows "36
     * hours", and 0 or less shows "Permanent".
     */
    private String formatBanHammerDuration(int durationHours) {
        if (durationHours <= 0) return "Permanent";
        if (durationHours % 24 == 0) {
            int days = durationHours / 24;
            return days == 1 ? "1 day" : days + " days";
        }
        return durationHours == 1 ? "1 hour" : durationHours + " hours";
    }

    @EventHandler
    public void onBanFrozenMove(PlayerMoveEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        if (frozenForBan.contains(uuid) || frozenByStaff.contains(uuid)) {
            org.bukkit.Location from = event.getFrom();
            org.bukkit.Location to = event.getTo();
            // getTo can be null for some move events, and then there is nothing to correct.
            if (to == null) return;
            // Only changes in position are blocked. Yaw and pitch are copied onto the old position
            // so a frozen player can still look around.
            if (from.getX() != to.getX() || from.getZ() != to.getZ() || from.getY() != to.getY()) {
                org.bukkit.Location frozenLoc = from.clone();
                frozenLoc.setPitch(to.getPitch());
                frozenLoc.setYaw(to.getYaw());
                event.setTo(frozenLoc);
            }
        }
    }

    @EventHandler
    public void onStaffFrozenCommand(PlayerCommandPreprocessEvent event) {
        // Blocks every command, the plugin's own included, while the player is frozen by staff.
        if (frozenByStaff.contains(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(getGradientPrefix() + " - You are frozen by staff!");
        }
    }

    @EventHandler
    public void onSpectateAliasCommands(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        String msg = event.getMessage().toLowerCase();

        // For unauthorized players these aliases are not cancelled and continue as normal
        // commands.
        if (msg.startsWith("/startspectating ") || msg.equals("/startspectating")) {
            if (isAuthorized(player)) {
                event.setCancelled(true);
                // Splitting into at most two parts passes everything after the first space to the
                // spectate command, already lower-cased.
                String[] args = msg.split(" ", 2);
                if (args.length == 2) {
                    player.performCommand("novaac spectate " + args[1]);
                } else {
                    player.sendMessage(getGradientPrefix() + " - Usage: /startspectating <player>");
                }
            }
        } else if (msg.equals("/stopspectate") || msg.equals("/stopspectating")) {
            if (isAuthorized(player)) {
                event.setCancelled(true);
                player.performCommand("novaac unspectate");
            }
        }
    }

}
