package com.alpha.novaac;

import anticheat.BanManager;
import anticheat.CheckConfigManager;
import anticheat.FoliaScheduler;
import anticheat.GrimBridge;
import anticheat.MovementRollbackManager;
import anticheat.PlayerData;
import anticheat.PlayerStates;
import anticheat.RiskEngine;
import anticheat.StatsManager;
import anticheat.ViolationLogger;
import anticheat.WorldComparison;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.util.Vector;

public class Main extends JavaPlugin implements Listener, PluginMessageListener {

    private final Set<UUID> punishInFlight = ConcurrentHashMap.newKeySet();

    private MovementRollbackManager rollbackManager;
    private boolean rollbackEnabled = false;
    private StatsManager statsManager;
    private BanManager banManager;
    private CheckConfigManager configManager;
    private GrimBridge grimBridge;
    private ViolationLogger loggingManager;
    private Sound getSafeSound(String soundName) {
        Sound fallback = Sound.BLOCK_NOTE_BLOCK_PLING;
        if (soundName == null || soundName.isBlank()) return fallback;
        try {
            Locale loc = Locale.ROOT;
            String normalized = soundName.toLowerCase(loc);
            NamespacedKey key = NamespacedKey.minecraft(normalized);
            Sound resolved = (Sound) Registry.SOUNDS.get(key);
            return resolved != null ? resolved : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Punishes a player whose violations reached the threshold. Messages, type and duration are
     * built on the calling thread; the kick, ban or command runs on the player's entity scheduler.
     * Does nothing for null, offline or bypass-permission players.
     */
    private void executePunishment(Player requestedPlayer, String check, String cat, String checkLow, PlayerData data, int vl, int threshold) {
        if (requestedPlayer == null) return;

        // Resolve the live player instance for this UUID; fall back to the given reference.
        Player livePlayer = null;
        try {
            // A stale reference from a check can point at an old session, so the online instance
            // for the same UUID is preferred when one exists.
            livePlayer = Bukkit.getPlayer(requestedPlayer.getUniqueId());
        } catch (Throwable ignored) {
            // Fall back to the provided reference.
        }
        Player player = (livePlayer != null) ? livePlayer : requestedPlayer;
        if (!player.isOnline()) return;

        if (player.hasPermission("novaac.bypass")) return;

        UUID punishId = player.getUniqueId();
        // Guards against overlapping punishments for one player: a second call while one is still
        // pending returns here without touching the count. Every path after this point must remove
        // the id again, or the player can never be punished again until restart.
        if (!punishInFlight.add(punishId)) {
            return;
        }

        // Compute the punishment decision data up front; the punishment itself is scheduled on the
        // player's entity via FoliaScheduler.
        data.incrementPunishmentCount();
        // The count is raised before the type and duration are resolved, so the first punishment
        // resolves as attempt 1 and selects the first gradual step.
        int count = data.getPunishmentCount();

        final String type = getPunishmentType(cat, checkLow, count);
        String reason = getMessage("ban_reason", getGradientPrefix() + " - Suspicious activity: %check%")
                .replace("%check%", check)
                .replace("%prefix%", getGradientPrefix());
        int punishHours = getPunishmentDurationHours(cat, checkLow, count);
        String rawKick = getPunishmentMessage(cat, checkLow);
        String kickMessage = ChatColor.translateAlternateColorCodes('&', applyPunishmentPlaceholders(rawKick, player.getName(), check, reason, punishHours)
                .replace("%prefix%", getGradientPrefix())
                .replace("%vl%", String.valueOf(vl))
                .replace("%threshold%", String.valueOf(Math.max(1, threshold)))
                .replace("%attempt%", String.valueOf(count))
                .replace("%action%", describePunishmentAction(type, punishHours)));

        // Failures in logging or the ban manager are caught here so they cannot stop the scheduled
        // kick below.
        try {
            if (type.equals("BAN")) {
                banManager.executeOnlineBan(player, check, reason, getPunishmentDurationHours(cat, checkLow, count));
            } else if (type.equals("KICK")) {
                loggingManager.logBan(player.getName(), check, "KICK", "KICK");
            } else if (type.equals("COMMAND")) {
                loggingManager.logBan(player.getName(), check, "COMMAND", "CMD");
            }
        } catch (Throwable loggingFailure) {
            getLogger().warning("Punishment logging failed for " + player.getName() + ": " + loggingFailure);
        }


        try {
            // If scheduling throws, the catch at the end releases the in-flight mark; otherwise
            // the task itself must release it on every exit.
            FoliaScheduler.runForEntity(this, player, () -> {
                // The player may have left between scheduling and running; the in-flight mark is
                // still cleared so a later session can be punished.
                if (!player.isOnline()) {
                    punishInFlight.remove(punishId);
                    return;
                }
                // Lightning effects at the player's location (visual only)
                try {
                    Location loc = player.getLocation();
                    for (int i = 0; i < 3; i++) {
                        loc.getWorld().strikeLightningEffect(loc);
                    }
                    loc.getWorld().playSound(loc, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.5f, 0.8f);
                    loc.getWorld().playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.2f, 0.6f);
                    // Repeating lightning strikes at the player's own location
                    int[] _ticks = {0};
                    final Object[] _task = {null};
                    // Repeats the effect every 5 ticks after a 1-tick delay and cancels itself on
                    // the ninth run, after 8 strikes. The one-element arrays let the lambda count
                    // runs and reach its own task handle.
                    _task[0] = FoliaScheduler.runAtLocationTimer(this, loc, () -> {
                        if (_ticks[0] >= 8) {
                            FoliaScheduler.cancel(_task[0]);
                            return;
                        }
                        try {
                            loc.getWorld().strikeLightningEffect(loc);
                            loc.getWorld().playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.0f, 1.0f);
                        } catch (Throwable ignored) {
                        }
                        _ticks[0]++;
                    }, 1L, 5L);
                } catch (Throwable ignored) {
                }

                recordPunishmentStat(type);
                try {
                    if (type.equals("KICK")) {
                        player.kickPlayer(kickMessage);
                    } else if (type.equals("BAN")) {
                        int hours = getPunishmentDurationHours(cat, checkLow, count);
                        try {
                            executeBanCommand(player, hours, reason, false);
                        } catch (Throwable banFailure) {
                            getLogger().warning("Ban command failed for " + player.getName() + ": " + banFailure);
                        }
                        // The player is kicked even if the ban command fails, so a BAN always at
                        // least removes the player.
                        player.kickPlayer(kickMessage);
                    } else if (type.equals("COMMAND")) {
                        String cmd = applyPunishmentPlaceholders(getPunishmentCommand(cat, checkLow), player.getName(), check, reason, getPunishmentDurationHours(cat, checkLow, count));
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                    }
                } catch (Throwable punishmentFailure) {
                    getLogger().warning("Punishment failed for " + player.getName() + ": " + punishmentFailure);
                    // NONE never kicks here, and a failed COMMAND is not turned into a kick.
                    if (!type.equals("NONE") && !type.equals("COMMAND")) {
                        try {
                            player.kickPlayer(kickMessage);
                        } catch (Throwable kickFailure) {
                            // Best effort only.
                        }
                    }
                }
                // NONE leaves the player's data untouched, so buffers and violation levels keep
                // building.
                if (type.equals("NONE")) {
                    punishInFlight.remove(punishId);
                    return;
                }

                try {
                    // Data is reset only after a real punishment, so the count that picked this
                    // attempt is read before the reset.
                    data.fullReset();
                } catch (Throwable resetFailure) {
                    // Best effort only.
                }
                getLogger().info("Punished " + player.getName() + " for " + check + " (Attempt #" + count + ")");
                punishInFlight.remove(punishId);
            });
        } catch (Throwable scheduleFailure) {
            punishInFlight.remove(punishId);
        }
    }

    /**
     * Text for the %action% placeholder. Zero or negative hours means permanent; whole days are
     * shown in days, so 48 gives "Banned for 2d" and 30 gives "Banned for 30h".
     */
    private static String describePunishmentAction(String type, int hours) {
        if ("BAN".equals(type)) {
            if (hours <= 0) return "Banned permanently";
            if (hours % 24 == 0) return "Banned for " + (hours / 24) + "d";
            return "Banned for " + hours + "h";
        }
        if ("KICK".equals(type)) return "Kicked";
        return "Removed";
    }

    /**
     * TEMPBAN is counted as a ban here although getPunishmentType never returns it.
     */
    private void recordPunishmentStat(String type) {
        if (statsManager == null || type == null || type.equals("NONE")) {
            return;
        }
        statsManager.addPunishment();
        if (type.equals("KICK")) {
            statsManager.addKick();
        } else if (type.equals("BAN") || type.equals("TEMPBAN")) {
            statsManager.addBan();
        }
    }

    /**
     * Kicks the named player if online, then applies the ban off the main thread, since looking up
     * an offline player by name can block. The duration is given in days and passed on as hours,
     * so 3 days becomes 72.
     */
    private void executeOfflineBan(String targetName, String check, int days) {
        FoliaScheduler.run(this, () -> {
            recordPunishmentStat("BAN");
            String rawReason = getMessage("ban_reason", "%prefix% - Suspicious activity: %check%");
            String reason = ChatColor.translateAlternateColorCodes('&', rawReason
                    .replace("%check%", check));
            Player target = Bukkit.getPlayer(targetName);
            if (target != null && target.isOnline()) {
                String rawKick = getMessage("offline_ban_kick", "You are banned from this server!\n\nReason: %reason%");
                String kickMessage = ChatColor.translateAlternateColorCodes('&', rawKick
                        .replace("%reason%", reason)
                        .replace("%check%", check));
                target.kickPlayer(kickMessage);
            }
            FoliaScheduler.runAsync(this, () -> {
                OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(targetName);
                UUID targetUuid = offlineTarget.getUniqueId();
                executeBanCommand(targetName, targetUuid, days * 24, reason, true);
            });
            getLogger().info("Offline-Banned " + targetName + " for " + days + " days.");
        });
    }

    // Cached punishment-config lookups. Each entry carries the config generation it was built
    // under, so a config change invalidates it; the short TTL bounds staleness otherwise.
    private static final class PunishmentEntry {
        final boolean enabled;
        final int vl;
        final long expiresAt;
        final long generation;

        PunishmentEntry(boolean enabled, int vl, long expiresAt, long generation) {
            this.enabled = enabled;
            this.vl = vl;
            this.expiresAt = expiresAt;
            this.generation = generation;
        }
    }

    // Cache maps category to a per-check punishment entry.
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, PunishmentEntry>> punishmentCache =
            new ConcurrentHashMap<>();
    private static final String LEGACY_PUNISHMENT_MESSAGE = "Unfair advantage detected: %check%";
    private static final String DEFAULT_PUNISHMENT_SCREEN = "&8&m                                          &r\n%prefix% &8\u00bb &fAnti-Cheat\n \n&c&lYou have been removed from the server\n \n&7Detected: &c&l%check%\n&7Violations: &f%vl%&7/&f%threshold%\n&7Action: &e%action%\n \n&7Think this is a mistake? Contact the staff.\n&8&m                                          &r";
    private static final long THRESHOLD_CACHE_TTL_MS = 1000L;

    /**
     * Returns the punishment settings for a check, cached for one second. A null category or check
     * is read directly each time and never cached.
     */
    private PunishmentEntry resolvePunishment(String cat, String checkLow) {
        long now = System.currentTimeMillis();
        long generation = configGeneration();
        if (cat == null || checkLow == null) {
            return new PunishmentEntry(readPunishmentEnabled(cat, checkLow), readPunishmentVl(cat, checkLow), 0L, generation);
        }
        ConcurrentHashMap<String, PunishmentEntry> byCheck = punishmentCache.get(cat);
        if (byCheck != null) {
            PunishmentEntry cached = byCheck.get(checkLow);
            // A stale-generation entry takes the same slow path as an expired one.
            if (cached != null && now < cached.expiresAt && cached.generation == generation) {
                return cached;
            }
        }
        PunishmentEntry entry = new PunishmentEntry(readPunishmentEnabled(cat, checkLow), readPunishmentVl(cat, checkLow), now + THRESHOLD_CACHE_TTL_MS, generation);
        if (byCheck == null) {
            byCheck = punishmentCache.computeIfAbsent(cat, k -> new ConcurrentHashMap<>());
        }
        // The per-category map is cleared whole once it holds more than 512 checks, which bounds
        // memory when many distinct names arrive.
        if (byCheck.size() > 512) {
            byCheck.clear();
        }
        byCheck.put(checkLow, entry);
        return entry;
    }

    private boolean isPunishmentEnabled(String cat, String checkLow) {
        return resolvePunishment(cat, checkLow).enabled;
    }

    private int getPunishmentVl(String cat, String checkLow) {
        return resolvePunishment(cat, checkLow).vl;
    }

    /**
     * With the global switch off, nothing is punished regardless of per-check settings. With
     * overrides on, a check without its own enabled key defaults to enabled.
     */
    private boolean readPunishmentEnabled(String cat, String checkLow) {
        boolean globalEnabled = punishmentBool("enabled", false);
        if (!globalEnabled) return false;
        if (!punishmentBool("per-check-overrides", false)) return true;
        FileConfiguration cfg = configManager.getConfig("checks");
        String base = cat + "." + checkLow + ".punishment";
        if (cfg != null && cfg.contains(base + ".enabled")) {
            return cfg.getBoolean(base + ".enabled");
        }
        return true;
    }

    /**
     * The threshold is always at least 1, so a zero or negative value cannot punish on the first
     * violation.
     */
    private int readPunishmentVl(String cat, String checkLow) {
        if (!punishmentBool("per-check-overrides", false)) {
            return Math.max(1, punishmentInt("vl_trigger", 20));
        }
        FileConfiguration cfg = configManager.getConfig("checks");
        String base = cat + "." + checkLow + ".punishment";
        if (cfg != null && cfg.contains(base + ".vl")) {
            return Math.max(1, cfg.getInt(base + ".vl"));
        }
        return Math.max(1, punishmentInt("vl_trigger", 20));
    }

    private boolean isLagbackEnabled(String cat, String checkLow) {
        return configManager.isLagbackEnabled(cat, checkLow);
    }

    private int getLagbackVl(String cat, String checkLow) {
        return configManager.getLagbackVl(cat, checkLow);
    }

    private boolean isLagbackEventCancelEnabled(String cat, String checkLow) {
        return configManager.isLagbackEventCancelEnabled(cat, checkLow);
    }


    private String getPunishmentType(String cat, String checkLow) {
        return getPunishmentType(cat, checkLow, 1);
    }

    /**
     * A matching gradual step wins over the per-check and global type. An unknown type falls back
     * to KICK; for example "tempban" becomes KICK.
     */
    private String getPunishmentType(String cat, String checkLow, int punishmentCount) {
        String gradual = resolveGradualType(punishmentCount);
        if (gradual != null) return gradual;
        FileConfiguration cfg = configManager.getConfig("checks");
        String base = cat + "." + checkLow + ".punishment";
        String type = punishmentString("type", "KICK");
        if (punishmentBool("per-check-overrides", false) && cfg != null && cfg.contains(base + ".type")) {
            type = cfg.getString(base + ".type", type);
        }
        type = type == null ? "KICK" : type.toUpperCase(Locale.ROOT);
        if (!type.equals("KICK") && !type.equals("BAN") && !type.equals("COMMAND") && !type.equals("NONE"))
            return "KICK";
        return type;
    }

    /**
     * When no duration is set, the fallback grows with the attempt number: attempt 3 with a
     * malformed duration gives 6 hours.
     */
    private int getPunishmentDurationHours(String cat, String checkLow, int punishmentCount) {
        Integer gradualHours = resolveGradualDurationHours(punishmentCount);
        if (gradualHours != null) return gradualHours;
        FileConfiguration cfg = configManager.getConfig("checks");
        String base = cat + "." + checkLow + ".punishment";
        if (punishmentBool("per-check-overrides", false) && cfg != null && cfg.contains(base + ".duration")) {
            return parseDurationHours(cfg.getString(base + ".duration", "0h"), punishmentCount * 2);
        }
        return parseDurationHours(punishmentString("duration", "0h"), punishmentCount * 2);
    }

    private boolean isGradualPunishmentEnabled() {
        return punishmentBool("gradual.enabled", false);
    }

    @SuppressWarnings("unchecked")
    private String resolveGradualType(int punishmentCount) {
        if (!isGradualPunishmentEnabled() || punishmentCount < 1) return null;
        List<?> steps = punishmentList("gradual.steps");
        if (steps == null || steps.isEmpty()) return null;
        // Counts past the last step reuse the last step: with 3 steps, attempts 3, 4 and 5 all use
        // index 2.
        int idx = Math.min(punishmentCount, steps.size()) - 1;
        Object step = steps.get(idx);
        if (!(step instanceof Map)) return null;
        Map<String, Object> map = (Map<String, Object>) step;
        Object typeObj = map.get("type");
        if (typeObj == null) return null;
        String type = String.valueOf(typeObj).toUpperCase(Locale.ROOT);
        if (type.equals("KICK") || type.equals("BAN") || type.equals("COMMAND") || type.equals("NONE")) {
            return type;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Integer resolveGradualDurationHours(int punishmentCount) {
        if (!isGradualPunishmentEnabled() || punishmentCount < 1) return null;
        List<?> steps = punishmentList("gradual.steps");
        if (steps == null || steps.isEmpty()) return null;
        int idx = Math.min(punishmentCount, steps.size()) - 1;
        Object step = steps.get(idx);
        if (!(step instanceof Map)) return null;
        Map<String, Object> map = (Map<String, Object>) step;
        Object durObj = map.get("duration");
        if (durObj == null) return null;
        return parseDurationHours(String.valueOf(durObj), punishmentCount * 2);
    }

    /**
     * Returns 0 for permanent. "2d" is 48, "12h" is 12, and "90m" rounds up to 2. Minutes never
     * give less than 1 hour, so "0m" is 1 rather than permanent. A bare number counts as hours.
     * Negative values clamp to 0, which means permanent. Blank or unparsable input returns the
     * fallback.
     */
    private int parseDurationHours(String value, int fallback) {
        if (value == null || value.trim().isEmpty()) return fallback;
        String v = value.trim().toLowerCase(Locale.ROOT);
        if (v.equals("permanent") || v.equals("perm")) return 0;
        try {
            if (v.endsWith("d")) {
                return Math.max(0, Integer.parseInt(v.substring(0, v.length() - 1).trim()) * 24);
            }
            if (v.endsWith("h")) {
                return Math.max(0, Integer.parseInt(v.substring(0, v.length() - 1).trim()));
            }
            if (v.endsWith("m")) {
                return Math.max(1, (int) Math.ceil(Integer.parseInt(v.substring(0, v.length() - 1).trim()) / 60.0));
            }
            return Math.max(0, Integer.parseInt(v));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private String getPunishmentCommand(String cat, String checkLow) {
        FileConfiguration cfg = configManager.getConfig("checks");
        String base = cat + "." + checkLow + ".punishment";
        if (punishmentBool("per-check-overrides", false) && cfg != null && cfg.isSet(base + ".command")) {
            String custom = cfg.getString(base + ".command");
            if (custom != null && !custom.trim().isEmpty()) {
                return custom;
            }
        }
        String configured = punishmentString("command", "kick %player% [NovaAC] %check%");
        return (configured != null && !configured.trim().isEmpty()) ? configured : "kick %player% [NovaAC] %check%";
    }

    private String getPunishmentMessage(String cat, String checkLow) {
        FileConfiguration cfg = configManager.getConfig("checks");
        String base = cat + "." + checkLow + ".punishment";
        if (punishmentBool("per-check-overrides", false) && cfg != null && cfg.isSet(base + ".message")) {
            String custom = cfg.getString(base + ".message");
            if (custom != null && !custom.trim().isEmpty()) {
                return custom;
            }
        }
        String configured = punishmentString("message", LEGACY_PUNISHMENT_MESSAGE);
        // The legacy default sentence counts as unset, so configs that still hold it get the full
        // punishment screen instead.
        if (configured != null && !configured.trim().isEmpty() && !configured.trim().equals(LEGACY_PUNISHMENT_MESSAGE)) {
            return configured;
        }
        return getMessage("punishment_screen", DEFAULT_PUNISHMENT_SCREEN);
    }

    /**
     * A literal backslash-n in config text becomes a real line break. Zero or negative hours is
     * shown as permanent.
     */
    private String applyPunishmentPlaceholders(String input, String playerName, String check, String reason, int hours) {
        return input
                .replace("\\n", "\n")
                .replace("%player%", playerName)
                .replace("%check%", check)
                .replace("%reason%", reason)
                .replace("%hours%", String.valueOf(hours))
                .replace("%duration%", hours <= 0 ? "permanent" : hours + "h");
    }

    /**
     * Releases persistent setback state after its TP-back window and clears the movement buffers.
     */
    private void releaseSetbackLock(PlayerData data) {
        if (data == null) return;
        data.setConstantTpbackActive(false);
        data.clearPersistentRollback();
        data.setRollbackLocation(null);
        try {
            data.setBlockPredictedOffsets(false);
        } catch (Throwable ignored) {
        }
        try {
            data.setBuffer("Speed", 0.0);
            data.setBuffer("SpeedConfirm", 0.0);
            data.setBuffer("Fly", 0.0);
            data.setBuffer("FlyBlatantSim", 0.0);
            data.setBuffer("Simulation", 0.0);
            data.setBuffer("Step", 0.0);
            data.setBuffer("AirJump", 0.0);
            data.setBuffer("LongJump", 0.0);
            data.setBuffer("HighJump", 0.0);
            data.setBuffer("Strafe", 0.0);
        } catch (Throwable ignored) {
        }
        try {
            if (data.getPlayer() != null) {
                RiskEngine.instance().onTeleport(data.getPlayer().getUniqueId().toString());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Constant teleport-back: every tick, each new violation sends the player back to a safe
     * rollback location until violations stop or the player leaves survival/adventure.
     */
    private void startConstantTpback(Player player, PlayerData data) {
        final Object[] task = new Object[1];
        // Violations recorded before the loop starts count as already handled. Only a higher
        // sequence triggers another setback.
        final long[] handledViolationSequence = new long[] {data.getViolationSequence()};
        task[0] = FoliaScheduler.runForEntityTimer(this, player, () -> {
            if (!player.isOnline()) {
                releaseSetbackLock(data);
                FoliaScheduler.cancel(task[0]);
                return;
            }
            GameMode gm = PlayerStates.gameMode(player);
            if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR) {
                releaseSetbackLock(data);
                FoliaScheduler.cancel(task[0]);
                return;
            }
            long now = System.currentTimeMillis();

            long violationSequence = data.getViolationSequence();
            long lastViolation = data.getLastViolationTime();
            if (violationSequence <= handledViolationSequence[0]) {
                // The loop ends only once no new violation has come in and the last one is over
                // 450 ms old, or none was ever recorded.
                if (lastViolation == 0L || now - lastViolation > 450L) {
                    releaseSetbackLock(data);
                    FoliaScheduler.cancel(task[0]);
                }
                return;
            }
            // Wait while a teleport is settling or a setback is pending, unless 30 ms have passed.
            if ((data.isTeleportSettling() || data.hasSetbackPending())
                    && now - data.getLastTpBackTime() < 30L) {
                return;
            }

            Location current = player.getLocation();
            Location dest = resolveSafeRollback(player, data, current);
            if (dest != null && WorldComparison.sameWorld(current, dest)) {
                double distance = current.distance(dest);
                // Within 0.2 blocks a teleport would barely move the player, so the violation is
                // marked handled instead.
                if (distance < 0.2) {
                    // Current position is already an acceptable target for this violation.
                    handledViolationSequence[0] = violationSequence;
                    return;
                }
                // The prediction state is set up before the teleport so the move it causes is not
                // flagged as a fresh violation.
                data.setTeleportExemption(0);
                data.applyInternalSetbackSettle();
                data.setBlockPredictedOffsets(true);
                if (rollbackManager != null) {
                    rollbackManager.teleportToSafeLocation(player, data, dest);
                } else {
                    // This path does by hand what the rollback manager would otherwise do: it
                    // marks the teleport as internal and aligns the predicted position before
                    // moving the player.
                    data.markInternalSetbackTeleport();
                    data.syncPredictedSetback(dest.getX(), dest.getY(), dest.getZ(), dest.getYaw(), dest.getPitch());
                    FoliaScheduler.teleport(player, dest, PlayerTeleportEvent.TeleportCause.PLUGIN);
                }
                // Clears momentum so the player does not carry speed from the flagged move out of
                // the setback.
                player.setVelocity(new Vector(0, 0, 0));
                handledViolationSequence[0] = violationSequence;
                data.setLastTpBackTime(now);
                data.updateLastConstantTpback();
            } else {
                // With no usable destination, or one in another world, the violation is marked
                // handled without moving the player.
                handledViolationSequence[0] = violationSequence;
            }
        }, 0L, 1L);
    }

    public void doForcedTeleport(Player player, PlayerData data, Location from) {
        // Only teleport when rollback is enabled.
        if (rollbackEnabled && rollbackManager != null) {
            rollbackManager.teleportToSafeLocation(player, data, from);
        }
    }

    public Location resolveSafeRollback(Player player, PlayerData data, Location from) {
        // This has no null check on rollbackManager, unlike doForcedTeleport.
        return rollbackManager.resolveSafeRollback(player, data, from);
    }

    // --- SETTINGS HELPERS START ---

    /**
     * Checks if a specific check is enabled.
     * @param category The category (e.g., "Movement", "Combat")
     * @param check The specific check name (e.g., "Speed", "KillAura")
     * @return true if the check is enabled, false otherwise
     */
    public boolean isCheckEnabled(String category, String check) {
        return configManager.isCheckEnabled(category, check);
    }

    public boolean isCheckEnabled(String category, String check, String cacheKey) {
        return configManager.isCheckEnabled(category, check, cacheKey);
    }

    /**
     * Returns true when the server is running in Bedrock-only mode.
     */
    public boolean isBedrockOnlyMode() {
        return configManager != null && configManager.isBedrockOnlyMode();
    }

    /**
     * Returns true when Bedrock combat mode is enabled.
     */
    public boolean isBedrockCombatMode() {
        return configManager != null && configManager.isBedrockCombatMode();
    }

    /**
     * Returns the runtime mode string, or FULL when config is unavailable.
     */
    public String getRuntimeMode() {
        return configManager != null ? configManager.getRuntimeMode() : "FULL";
    }

    public GrimBridge getGrimBridge() {
        return grimBridge;
    }

    // --- SETTINGS HELPERS END ---

}
