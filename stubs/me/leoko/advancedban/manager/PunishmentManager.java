// Stand-in for AdvancedBan (me.leoko.advancedban.manager.PunishmentManager): only the members this project calls.
package me.leoko.advancedban.manager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.leoko.advancedban.utils.Punishment;
import me.leoko.advancedban.utils.PunishmentType;

/** The punishments in force, in memory; an expired one no longer counts and is dropped. */
public final class PunishmentManager {
    private static final PunishmentManager INSTANCE = new PunishmentManager();

    /**
     * Held only in memory, unlike AdvancedBan, which stores punishments in its database, so they
     * are lost when the JVM stops.
     */
    private final List<Punishment> punishments = new CopyOnWriteArrayList<>();

    private PunishmentManager() {}

    public static PunishmentManager get() {
        return INSTANCE;
    }

    public void addPunishment(Punishment punishment) {
        punishments.add(punishment);
    }

    public boolean isBanned(String uuid) {
        return getBan(uuid) != null;
    }

    public Punishment getBan(String uuid) {
        return active(uuid, PunishmentType.BAN).stream().findFirst().orElse(null);
    }

    public boolean isMuted(String uuid) {
        return !active(uuid, PunishmentType.MUTE).isEmpty();
    }

    public int getCurrentWarns(String uuid) {
        return active(uuid, PunishmentType.WARNING).size();
    }

    private List<Punishment> active(String uuid, PunishmentType basic) {
        punishments.removeIf(Punishment::isExpired);
        return punishments.stream()
                .filter(p -> p.getUuid().equals(uuid) && p.getType().getBasic() == basic)
                .toList();
    }
}
