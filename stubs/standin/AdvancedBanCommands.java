// Stand-in for the AdvancedBan plug-in's own commands and login check, active when the server lists AdvancedBan.
package standin;

import java.util.Arrays;
import java.util.Locale;

import me.leoko.advancedban.manager.PunishmentManager;
import me.leoko.advancedban.utils.Punishment;
import me.leoko.advancedban.utils.PunishmentType;
import org.bukkit.command.CommandSender;

/** {@code ban NAME [reason]} and {@code tempban NAME DURATION [reason]} (DURATION like 90m, 12h, 7d) into AdvancedBan's punishments. */
final class AdvancedBanCommands {

    private AdvancedBanCommands() {
    }

    static boolean run(StandInServer server, CommandSender sender, String label, String[] args) {
        boolean temp = label.equals("tempban");
        // Only operators may ban here, whereas AdvancedBan checks its own permission nodes.
        if (!temp && !label.equals("ban") || !sender.isOp()) return false;
        if (args.length < (temp ? 2 : 1)) {
            sender.sendMessage("Usage: /" + label + " <player>" + (temp ? " <duration>" : "") + " [reason]");
            return true;
        }
        Long end = temp ? System.currentTimeMillis() + millis(args[1]) : null;
        String[] rest = Arrays.copyOfRange(args, temp ? 2 : 1, args.length);
        String reason = rest.length > 0 ? String.join(" ", rest) : "none";
        String uuid = StandInOfflinePlayer.uuidOf(args[0]).toString();
        Punishment.create(args[0], uuid, reason, sender.getName(), temp ? PunishmentType.TEMP_BAN : PunishmentType.BAN,
                end, null, false);
        StandInPlayer target = server.getPlayerExact(args[0]);
        if (target != null) target.kickPlayer("You are banned: " + reason);
        return true;
    }

    /** Whether AdvancedBan refuses the player's login. */
    static boolean banned(String name) {
        return PunishmentManager.get().isBanned(StandInOfflinePlayer.uuidOf(name).toString());
    }

    private static long millis(String duration) {
        long amount = Long.parseLong(duration.substring(0, duration.length() - 1));
        return switch (duration.substring(duration.length() - 1).toLowerCase(Locale.ROOT)) {
            case "s" -> amount * 1000L;
            case "m" -> amount * 60_000L;
            case "h" -> amount * 3_600_000L;
            case "d" -> amount * 86_400_000L;
            default -> throw new IllegalArgumentException("duration like 90m, 12h or 7d: " + duration);
        };
    }
}
