package com.alpha.novaac;

import anticheat.CheckConfigManager;
import anticheat.ViolationLogger;
import anticheat.DiscordAlertSender;
import anticheat.PunishmentGate;
import anticheat.WarnEntry;
import anticheat.ReplayRecorder2;
import anticheat.CheatMetrics;
import anticheat.ViolationHistoryStore;
import anticheat.TpsMonitor;
import anticheat.MovementRollbackManager;
import anticheat.PlayerData;
import java.util.UUID;
import java.util.logging.Level;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Plugin entry point; sendAlert takes a check failure through filtering, confidence gating,
 * lagback and staff notification, then finishes logging and punishment on the cheater's entity
 * scheduler.
 */
public class Main extends JavaPlugin implements Listener, PluginMessageListener {

    private MovementRollbackManager rollbackManager;
    private boolean rollbackEnabled = false;
    private int activePreset = 2;
    private TpsMonitor tpsMonitor;
    private CheatMetrics statsManager;
    private CheckConfigManager configManager;
    private ViolationLogger loggingManager;
    private DiscordAlertSender discordManager;
    private ViolationHistoryStore violationHistoryStore;
    private ReplayRecorder2 replayRecorder;

    /**
     * Returns early when the anticheat is off, while TPS pausing is active, or for players with
     * bypass; event may be null, and categoryOverride replaces the derived category only when
     * non-empty.
     */
    public void sendAlert(Player cheater, String check, String info, Cancellable event, String categoryOverride) {
        if (!_guardedBool(isAnticheatEnabled())) return;
        if (updateTpsPauseState(true)) return;
        if (_guardedBool(hasBypass(cheater))) return;

        if (statsManager != null) statsManager.addFlag(check);
        anticheat.CheckMetrics.recordAlert(check);

        // The check key is cut at the first " (" or otherwise at the first "-", so "Speed (A)" and
        // "speed-b" both reduce to "speed"; only the first matching separator is applied.
        String c = anticheat.CheckRegistry.normalize(check);

        if (c.contains(" (")) {
            c = c.split(" \\(")[0].toLowerCase();
        } else if (c.contains("-")) {
            c = c.split("-")[0].toLowerCase();
        }

        if (c.equals("elytra") || c.equals("extraelytra")) {
            c = "elytrafly";
        }

        if (c.equals("blatant")) {
            c = "blatantmove";
        }

        String cat;
        // A "bedrock" prefix selects the bedrock category and is stripped, so "bedrockfly" is
        // looked up as check "fly" under "bedrock".
        if (c.startsWith("bedrock")) {
            cat = "bedrock";
            c = c.substring("bedrock".length());
        } else {
            cat = anticheat.CheckRegistry.categoryFor(c);
        }
        // The override is applied before resolveCheckCategory, so the config can still remap it.
        if (categoryOverride != null && !categoryOverride.isEmpty()) cat = categoryOverride;

        cat = configManager.resolveCheckCategory(cat, c);
        if (!configManager.isCheckEnabled(cat, c)) return;
        anticheat.CheckRegistry.CheckDefinition checkDefinition = anticheat.CheckRegistry.definitionFor(cat, c);
        boolean heuristicOnly = checkDefinition != null && "heuristic".equals(checkDefinition.evidence());
        if (checkDefinition != null && checkDefinition.experimental() && !anticheat.CheckRegistry.isExperimentalAllowed(this)) {
            getLogger().log(Level.FINE, "Suppressed experimental check alert: " + c);
            return;
        }

        boolean lagbackEnabled = isLagbackEnabled(cat, c);
        int lagbackVl = getLagbackVl(cat, c);

        PlayerData data = getData(cheater);
        // Per-player disabling is tested against the raw check name, not the normalized key.
        if (data == null || data.isCheckDisabledForPlayer(check)) return;

        long now = System.currentTimeMillis();

        data.updateAdaptiveProfile();
        anticheat.CheatCorrelator.correlate(data, c, now);

        double confidence = estimateAlertConfidence(data, c, check, cat, info);
        // Info containing "blatant" or "impossible" raises confidence to at least 2.6 and bypasses
        // a refused ensemble gate, so these flags always reach the false-positive filter.
        String infoLower = info == null ? "" : info.toLowerCase(java.util.Locale.ROOT);
        boolean blatantInfo = infoLower.contains("blatant") || infoLower.contains("impossible");
        if (blatantInfo) confidence = Math.max(confidence, 2.6d);
        anticheat.EnsembleGate.GateResult ensembleGate = PunishmentGate.gate(cheater, data, cat, c, info, confidence);
        // A refused gate and a refused false-positive filter both decay behavioural risk (0.08 and
        // 0.10) instead of recording a violation.
        if (!ensembleGate.allow() && !blatantInfo) {
            data.decayBehavioralRisk(0.08d);
            return;
        }
        confidence = Math.max(confidence, ensembleGate.score());
        // Reapplied because the ensemble score merge above must never lower a blatant flag below
        // 2.6.
        if (blatantInfo) confidence = Math.max(confidence, 2.6d);
        // Candidate signal weight is capped at 2.2; confidence 4.0 gives 4.0 * 0.45 = 1.8, while
        // 5.0 would give 2.25 and is cut to 2.2.
        data.registerSignal("alert-candidate-" + c, Math.min(2.2d, confidence * 0.45d), now);
        data.registerSignal("ensemble-" + ensembleGate.domain().name().toLowerCase(), ensembleGate.score(), now);
        if (!data.allowAlertByFalsePositiveFilter(c, now, confidence, cat)) {
            data.decayBehavioralRisk(0.10d);
            return;
        }

        data.recordViolation();
        data.incrementViolationCount();
        data.recordCheckFlag(c);
        // VL is counted per raw check name, so "Speed (A)" and "Speed (B)" keep separate VLs
        // although they share the key "speed".
        int vl = data.incrementCheckViolation(check);

        // Movement checks lag back at a lower VL, from the first flag when confidence is high.
        int effectiveLagbackVl = lagbackVl;
        if ("movement".equalsIgnoreCase(cat)
                || "simulation".equalsIgnoreCase(c)
                || "fly".equalsIgnoreCase(c)
                || "speed".equalsIgnoreCase(c)
                || "strafe".equalsIgnoreCase(c)) {
            // Never raises the configured VL; with lagbackVl 5, confidence 2.4 or more lags back
            // at VL 1, otherwise at VL 2.
            effectiveLagbackVl = Math.min(lagbackVl, confidence >= 2.4d ? 1 : 2);
        }
        // Impossible block actions are cancelled on every flag, independent of the lagback
        // threshold below.
        if (isImpossibleActionBlockEnabled() && isBlockInteractionCheck(cat, c) && event != null) {
            cancelImpossibleBlockAction(event, cheater, data);
            if (check.equalsIgnoreCase("Scaffold") || c.contains("scaffold") || c.contains("place")) {
                org.bukkit.Location lastBlock = data.getLastBlockLocation();
                if (lastBlock != null) {
                    try {
                        // The block is cleared on the location's region thread; solidity is
                        // rechecked there because the block may have changed before the task runs.
                        anticheat.FoliaScheduler.runAtLocation(this, lastBlock, () -> {
                            if (lastBlock.getBlock().getType().isSolid()) {
                                lastBlock.getBlock().setType(org.bukkit.Material.AIR, false);
                            }
                        });
                    } catch (Exception ignored) {}
                }
            }
        }

        // Lagback needs the check's own setting, the global rollback switch and the VL threshold
        // all at once.
        if (lagbackEnabled && rollbackEnabled && vl >= effectiveLagbackVl) {
            if (event != null && isLagbackEventCancelEnabled(cat, c)) {
                event.setCancelled(true);
            }

            if (isImpossibleActionBlockEnabled() && isBlockInteractionCheck(cat, c) && event != null) {
                cancelImpossibleBlockAction(event, cheater, data);
            }

            if (check.equalsIgnoreCase("Scaffold") || c.contains("scaffold")) {
                org.bukkit.Location lastBlock = data.getLastBlockLocation();
                if (lastBlock != null) {
                    try {
                        anticheat.FoliaScheduler.runAtLocation(this, lastBlock, () -> {
                            if (lastBlock.getBlock().getType().isSolid()) {
                                lastBlock.getBlock().setType(org.bukkit.Material.AIR, false);
                            }
                        });
                    } catch (Exception ignored) {}
                }
            }

            if (event instanceof PlayerMoveEvent) {
                // Move events go straight to the movement rollback, which relies on
                // rollbackManager being set whenever rollbackEnabled is true.
                rollbackManager.applyMovementRollback(cheater, data, event);
            } else if (rollbackManager != null && !"block".equalsIgnoreCase(cat)) {
                Location pin = data.getPersistentRollbackLocation();
                if (pin == null) pin = cheater.getLocation();
                rollbackManager.teleportToSafeLocation(cheater, data, pin, 3);
            }

            // Simulation, speed and fly alert at most every 50 ms from this path; all other checks
            // every 800 ms.
            long alertGap = (!"simulation".equalsIgnoreCase(c) && !"speed".equalsIgnoreCase(c) && !"fly".equalsIgnoreCase(c)) ? 800 : 50;

            if (now - data.getLastAlertTime(check) > alertGap) {
                data.setLastAlertTime(check, now);
                data.setLastAlertTime(now);

                boolean earlyPunishEnabled = isPunishmentEnabled(cat, c);
                // The threshold is computed only when punishment is on; 0 makes sendStaffAlert
                // show "xVL" instead of "VL/threshold".
                int earlyThreshold = earlyPunishEnabled ? computePunishmentThreshold(cat, c, cheater) : 0;
                for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
                    if (p.isOp() || p.hasPermission("novaac.verbose") || p.hasPermission("novaac.alerts")) {
                        sendStaffAlert(p, data, check, vl, earlyThreshold, earlyPunishEnabled,
                                info, confidence, cat, false);
                    }
                }
            }
        }

        // Effectively-final copies for the entity task, which may run later on another thread.
        final String finalC = c;
        final String finalCat = cat;
        final int finalVl = vl;
        final boolean finalHeuristicOnly = heuristicOnly;
        final double finalConfidence = confidence;
        final long finalNow = now;

        try {
            anticheat.FoliaScheduler.runForEntity(this, cheater, () -> {
                // The task can run after the player has left; only survival and adventure players
                // get logging or punishment.
                if (!cheater.isOnline()) return;

                GameMode gm = anticheat.PlayerStates.gameMode(cheater);
                if (gm != GameMode.SURVIVAL && gm != GameMode.ADVENTURE) return;

                boolean punishEnabled = isPunishmentEnabled(finalCat, finalC);
                int baseTrigger = getPunishmentVl(finalCat, finalC);
                double tpsScale = (tpsMonitor != null && "movement".equals(finalCat)) ? tpsMonitor.getScaleFactor() : 1.0;
                // Matches computePunishmentThreshold; with base 10, multiplier 1.5, TPS scale 1.2
                // and variant 1.0 the threshold is ceil(18.0) = 18.
                int threshold = (int) Math.ceil(baseTrigger * getThresholdMultiplier(finalCat, finalC) * tpsScale * getPlayerVariantMultiplier(cheater));

                boolean heuristicCorroborated = data.getRecentViolationCount() >= 3 && data.getCrossCheckCorrelationBonus() > 0.10d;
                // Preset 1 or lower never punishes; heuristic-only checks also need at least 3
                // recent violations and a cross-check bonus above 0.10.
                boolean isPunishable = punishEnabled && activePreset > 1
                                        && PunishmentGate.allowPunishment(data, finalCat, finalC, finalVl, threshold, finalHeuristicOnly, heuristicCorroborated);

                if (finalC.contains("fastbreak")) {
                    if (!anticheat.PlayerStates.isSurvival(cheater)) return;
                }

                String cLower = check.toLowerCase();
                boolean isHighFreq = cLower.contains("timer") || cLower.contains("noslow") ||
                        cLower.contains("scaffold") || cLower.contains("autoclick");
                // Check history grows every 20 VL (20, 40, ...) except for high-frequency checks,
                // which would reach these marks too fast.
                if (!isHighFreq && finalVl > 0 && finalVl % 20 == 0) {
                    data.incrementCheckHistory(check);
                }

                if (finalCat.equals("movement")) data.incrementMovementFailedChecks();

                double vmod = getPlayerVariantMultiplier(cheater);
                int alertFreq = getConfig().getInt("alerts_frequency", 1);
                if (alertFreq < 1) alertFreq = 1;

                boolean shouldSendAlert = false;
                // With frequency 1 every VL alerts; otherwise the first alert comes at round(2 or
                // 3 * variant), at least 1, and then every alertFreq VL after it.
                int triggerVl = (alertFreq == 1) ? 1 : (int) Math.max(1, Math.round((finalConfidence >= 2.9 ? 2 : 3) * vmod));

                if (alertFreq > 1 && finalC.equals("spider")) {
                    triggerVl = (int) Math.max(1, Math.round(2 * vmod));
                }

                if (finalCat.equals("combat")) {
                    // Combat alerts on every flag below VL 20 when there are two recent violations
                    // or confidence is 3.0 or more.
                    if (finalVl < 20 && (data.getRecentViolationCount() >= 2 || finalConfidence >= 3.0)) {
                        shouldSendAlert = true;
                    } else if (finalVl == triggerVl || (finalVl > triggerVl && (finalVl - triggerVl) % alertFreq == 0)) {
                        shouldSendAlert = true;
                    }
                } else if (finalC.equals("simulation") || finalC.equals("speed") || finalC.equals("fly")
                        || finalC.equals("flyblatantsim") || finalC.equals("vanillafly")) {
                    // This reads the time possibly just set by the lagback path, so a flag at the
                    // same instant gives gap 0 and alerts only at VL 1.
                    long gap = finalNow - data.getLastAlertTime(check);
                    if (gap > 40 || finalVl == 1) {
                        shouldSendAlert = true;
                    }
                } else {
                    if (finalVl == triggerVl || (finalVl > triggerVl && (finalVl - triggerVl) % alertFreq == 0)) {
                        shouldSendAlert = true;
                    }
                }

                boolean checkLagbackOn = isLagbackEnabled(finalCat, finalC);
                // Constant teleport-back starts once per player; the active flag stops repeated
                // starts.
                if (rollbackEnabled && checkLagbackOn && data.getRecentViolationCount() >= 3) {
                    if (!data.isConstantTpbackActive()) {
                        data.setConstantTpbackActive(true);
                        startConstantTpback(cheater, data);
                    }
                }

                String shownCheck = bedrockTaggedCheck(data, check);
                loggingManager.logAlert(shownCheck, cheater.getName(), "VL=" + finalVl + " | " + info);
                if (violationHistoryStore != null) {
                    violationHistoryStore.record(cheater.getUniqueId(), cheater.getName(), check, finalVl, finalConfidence, info);
                }
                if (replayRecorder != null && getConfig().getBoolean("replay.record_alerts", true)) {
                    replayRecorder.flagSegment(cheater, shownCheck + " VL=" + finalVl + " " + (info != null ? info : ""));
                    replayRecorder.recordFrame(cheater);
                    replayRecorder.recordAction(cheater, "alert", check + "|" + finalVl + "|" + finalConfidence + "|" + (info != null ? info : ""));
                }
                if (discordManager != null) {
                    discordManager.sendAlert(cheater, shownCheck, info, finalVl, finalConfidence);
                }

                {
                    String infoStr = (info != null && !info.isEmpty()) ? " | " + info : "";
                    String warnLine = "[Warn] " + cheater.getName() + " | " + shownCheck + " | VL=" + finalVl + infoStr;
                    String consoleSep = "-".repeat(Math.max(16, warnLine.length()));
                    getLogger().warning(consoleSep);
                    getLogger().warning(warnLine);
                    getLogger().warning(consoleSep);
                }

                // Warn entries are kept only once the player's total VL over all checks is at
                // least 10.
                int totalViolations = data.getCheckViolationCounts().values().stream().mapToInt(Integer::intValue).sum();
                if (totalViolations >= 10) {
                    data.addWarnEntry(new WarnEntry(finalNow, check, finalVl, info != null ? info : "", cheater.getName()));
                }

                int consoleWarnCount = data.getConsoleWarnCount(check);
                // Console warn count restarts at 1 at VL 5 and then rises at VL 15, 25 and 35,
                // stopping at 3.
                if (finalVl == 5) {
                    data.setConsoleWarnCount(check, 1);
                } else if (finalVl > 5 && (finalVl - 5) % 10 == 0 && consoleWarnCount < 3) {
                    data.setConsoleWarnCount(check, consoleWarnCount + 1);
                }

                if (shouldSendAlert) {
                    data.setLastAlertTime(check, finalNow);
                    data.setLastAlertTime(finalNow);

                    int finalVlForStaff = finalVl;
                    int finalThreshold = threshold;
                    // Staff see the threshold whenever punishment is enabled, even if the gate
                    // below would refuse it.
                    boolean finalIsPunishable = punishEnabled;
                    String finalInfo = info;
                    double finalConfidenceForStaff = finalConfidence;
                    String finalCatForStaff = finalCat;
                    String finalCheckName = check;
                    UUID cheaterId = cheater.getUniqueId();

                    for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
                        if (p.isOp() || p.hasPermission("novaac.verbose") || p.hasPermission("novaac.alerts")) {
                            // Each staff message is sent on that staff member's own entity
                            // scheduler, rechecking that they are still online.
                            anticheat.FoliaScheduler.runForEntity(this, p, () -> {
                                if (p.isOnline()) {
                                    PlayerData staffData = getData(p);
                                    boolean playSound = staffData != null && staffData.shouldPlayAlertSound(cheaterId, finalCheckName, finalCatForStaff);
                                    sendStaffAlert(p, data, finalCheckName, finalVlForStaff, finalThreshold,
                                            finalIsPunishable, finalInfo, finalConfidenceForStaff, finalCatForStaff, playSound);
                                }
                            });
                        }
                    }
                }

                if (isPunishable && finalVl >= threshold) {
                    executePunishment(cheater, check, finalCat, finalC, data, finalVl, threshold);
                }
            });
        } catch (Exception ignored) {}

    }

    /**
     * Same formula as the threshold in sendAlert's entity task; both must change together.
     */
    private int computePunishmentThreshold(String cat, String c, Player cheater) {
        int baseTrigger = getPunishmentVl(cat, c);
        double tpsScale = (tpsMonitor != null && "movement".equals(cat)) ? tpsMonitor.getScaleFactor() : 1.0;
        return (int) Math.ceil(baseTrigger * getThresholdMultiplier(cat, c) * tpsScale * getPlayerVariantMultiplier(cheater));
    }

    /**
     * Bedrock players get a "Bedrock " prefix, so "Fly" becomes "Bedrock Fly" and "bedrockFly"
     * becomes "bedrock Fly"; others keep the name.
     */
    private static String bedrockTaggedCheck(PlayerData data, String check) {
        if (data == null || check == null || !data.isBedrockPlayer()) return check;
        if (check.regionMatches(true, 0, "bedrock", 0, 7)) {
            // Insert a space after the "bedrock" prefix when none follows.
            if (check.length() > 7 && Character.isLetterOrDigit(check.charAt(7))) {
                return check.substring(0, 7) + " " + check.substring(7);
            }
            return check;
        }
        return "Bedrock " + check;
    }

    private void sendStaffAlert(Player staff, PlayerData cheaterData, String check, int vl,
                                int threshold, boolean isPunishable, String info,
                                double confidence, String category, boolean playSound) {
        // Nothing is sent when the cheater's player object is gone; a staff member without data
        // gets the standard layout.
        Player cheater = cheaterData.getPlayer();
        if (cheater == null) return;

        PlayerData staffData = getData(staff);
        PlayerData.AlertDisplayMode mode = (staffData != null)
                ? staffData.getAlertDisplayMode()
                : PlayerData.AlertDisplayMode.STANDARD;

        // Wording switches at VL 10.
        String status = vl >= 10 ? "is probably using" : "suspected of using";
        String separator = "================================================";
        String prefix = getGradientPrefix();
        String playerName = cheater.getName();
        String checkUpper = bedrockTaggedCheck(cheaterData, check).toUpperCase();
        String vlStr = String.valueOf(vl);
        String confidenceStr = String.format("%.2f", confidence);
        String trustStr = String.format("%.2f", cheaterData.getTrustScore());
        String pingStr = String.valueOf(cheaterData.getPing());
        String tpsStr = String.format("%.1f", tpsMonitor != null ? tpsMonitor.getCurrentTPS() : 20.0);
        String clientStr = cheaterData.getClientType();
        String recentStr = String.valueOf(cheaterData.getRecentViolationCount());

        boolean showThreshold = isPunishable && threshold > 0;
        String thresholdPart = showThreshold ? "/" + threshold : "";
        String vlDisplay = showThreshold ? (vlStr + "/" + threshold) : ("x" + vlStr);

        switch (mode) {
            case COMPACT: {
                String infoText = "";
                // Compact reach alerts show only the first number in info, so "3.41 blocks"
                // becomes "3.41".
                if (info != null && !info.isEmpty() && check.toLowerCase(java.util.Locale.ROOT).contains("reach")) {
                    String dist = info.trim();
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("([0-9]+(?:\\.[0-9]+)?)").matcher(dist);
                    if (m.find()) dist = m.group(1);
                    infoText = " &8(&f" + dist + " blocks&8)";
                }
                String template = getMessage("alert_compact",
                        "%prefix% &8» &e%player% &7failed &c&l%check% &8(&f%vl_display%&8)%info%")
                        .replace("x%vl%", "%vl_display%");
                // %vl_display% is replaced before %vl%, since otherwise replacing %vl% would break
                // the longer placeholder.
                String msg = template
                        .replace("%vl_display%", vlDisplay)
                        .replace("%prefix%", prefix)
                        .replace("%player%", playerName)
                        .replace("%check%", checkUpper)
                        .replace("%vl%", vlStr)
                        .replace("%info%", infoText)
                        .replace("%status%", status);
                msg = ChatColor.translateAlternateColorCodes('&', msg);
                sendClickableAlertLine(staff, cheater, cheaterData, msg);
                break;
            }

            case DEBUG: {
                String infoText = (info != null && !info.isEmpty())
                        ? " &8[&f" + info + "&8]" : "";
                String headerTemplate = getMessage("alert_debug_header",
                        "%prefix% &8» &e%player% &7%status% &c&l%check% &7HACK &8[&f%vl_display%&8]%info%")
                        .replace("x%vl%", "%vl_display%");
                String header = headerTemplate
                        .replace("%vl_display%", vlDisplay)
                        .replace("%prefix%", prefix)
                        .replace("%player%", playerName)
                        .replace("%check%", checkUpper)
                        .replace("%vl%", vlStr)
                        .replace("%info%", infoText)
                        .replace("%status%", status);
                header = ChatColor.translateAlternateColorCodes('&', header);

                String vlTemplate = getMessage("alert_debug_vl",
                        "&7VL: &f%vl%%threshold_part% &7| Confidence: &f%confidence% &7| Trust: &f%trust%");
                String vlLine = ChatColor.translateAlternateColorCodes('&', vlTemplate
                        .replace("%vl%", vlStr)
                        .replace("%threshold_part%", thresholdPart)
                        .replace("%confidence%", confidenceStr)
                        .replace("%trust%", trustStr));

                String sysTemplate = getMessage("alert_debug_sys",
                        "&7Ping: &f%ping%ms &7| TPS: &f%tps% &7| Client: &f%client% &7| Category: &f%category%");
                String sysLine = ChatColor.translateAlternateColorCodes('&', sysTemplate
                        .replace("%ping%", pingStr)
                        .replace("%tps%", tpsStr)
                        .replace("%client%", clientStr)
                        .replace("%category%", category != null ? category : ""));

                String histTemplate = getMessage("alert_debug_hist",
                        "&7Recent violations: &f%recent_violations%");
                String histLine = ChatColor.translateAlternateColorCodes('&', histTemplate
                        .replace("%recent_violations%", recentStr));

                staff.sendMessage(separator);
                sendClickableAlertLine(staff, cheater, cheaterData, header);
                staff.sendMessage(vlLine);
                staff.sendMessage(sysLine);
                staff.sendMessage(histLine);
                staff.sendMessage(separator);
                break;
            }

            case STANDARD:
            default: {
                String infoText = (info != null && !info.isEmpty())
                        ? " &8[&f" + info + "&8]" : "";
                String template = getMessage("alert_standard",
                        getMessage("alert", "%prefix% &8» &e%player% &7%status% &c&l%check% &7HACK &8[&f%vl_display%&8]%info%"))
                        .replace("x%vl%", "%vl_display%");
                String msg = template
                        .replace("%vl_display%", vlDisplay)
                        .replace("%prefix%", prefix)
                        .replace("%player%", playerName)
                        .replace("%player_color%", "&e")
                        .replace("%check%", checkUpper)
                        .replace("%vl%", vlStr)
                        .replace("%info%", infoText)
                        .replace("%status%", status);
                msg = ChatColor.translateAlternateColorCodes('&', msg);

                staff.sendMessage(separator);
                sendClickableAlertLine(staff, cheater, cheaterData, msg);
                staff.sendMessage(separator);
                break;
            }
        }

        // Sound plays only when the staff member enabled it and the caller asked for it; an
        // unknown sound name plays nothing.
        if (staffData != null && staffData.isSoundAlertsEnabled() && playSound) {
            try {
                String soundName = staffData.getAlertSound();
                org.bukkit.Sound sound = getSafeSound(soundName);
                if (sound != null) {
                    staff.playSound(staff.getLocation(), sound, 1.0f, 1.0f);
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Sends a single alert line to a staff member, making it clickable to spectate the cheater.
     */
    private void sendClickableAlertLine(Player staff, Player cheater, PlayerData cheaterData, String msg) {
        TextComponent finalMsg = new TextComponent("");
        // Legacy colour codes are turned into components so the click and hover actions wrap the
        // whole coloured line.
        for (BaseComponent bc : TextComponent.fromLegacyText(msg)) {
            finalMsg.addExtra(bc);
        }

        // Click action: run spectate command
        finalMsg.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/novaac spectate " + cheater.getName()));

        // Hover text
        String hoverText = "Click to spectate " + cheater.getName() + " (" + cheaterData.getClientType() + ")";
        finalMsg.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[] { new Text(hoverText) }));

        staff.spigot().sendMessage(finalMsg);
    }
}
