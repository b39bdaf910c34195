// Stand-in for AdvancedBan (me.leoko.advancedban.utils.Punishment): only the members this project calls.
package me.leoko.advancedban.utils;

import java.time.Instant;

import me.leoko.advancedban.manager.PunishmentManager;

import org.bukkit.Bukkit;

/** One punishment of a player, kept in memory by the {@link PunishmentManager}. */
public final class Punishment {
    private final String name;
    private final String uuid;
    private final String reason;
    private final String operator;
    private final PunishmentType type;
    private final Long end;

    private Punishment(String name, String uuid, String reason, String operator, PunishmentType type, Long end) {
        this.name = name;
        this.uuid = uuid;
        this.reason = reason;
        this.operator = operator;
        this.type = type;
        this.end = end;
    }

    /**
     * Records a punishment; {@code end} is the time in milliseconds it runs out, null for a
     * permanent one. Unless silent it is announced to the server. The calculation (a layout name
     * for stepped punishments) is not used by the stand-in.
     */
    public static void create(String name, String uuid, String reason, String operator, PunishmentType type,
            Long end, String calculation, boolean silent) {
        Punishment punishment = new Punishment(name, uuid, reason, operator, type, end);
        // Kept in memory only; AdvancedBan also stores the punishment in its database and kicks an
        // online player on a ban.
        PunishmentManager.get().addPunishment(punishment);
        if (!silent && Bukkit.getServer() != null) {
            Bukkit.broadcastMessage(punishment.announcement());
        }
    }

    public String getUuid() {
        return uuid;
    }

    public PunishmentType getType() {
        return type;
    }

    public boolean isExpired() {
        return end != null && System.currentTimeMillis() >= end;
    }

    private String announcement() {
        return "[AdvancedBan] " + name + " received " + type + " by " + operator + ": " + reason
                + (end == null ? "" : " (until " + Instant.ofEpochMilli(end) + ")");
    }
}
