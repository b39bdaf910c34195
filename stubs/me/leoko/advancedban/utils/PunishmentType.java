// Stand-in for AdvancedBan (me.leoko.advancedban.utils.PunishmentType): only the members this project calls.
package me.leoko.advancedban.utils;

/** Kinds of punishment; each temporary kind has a permanent basic kind. */
public enum PunishmentType {
    BAN, TEMP_BAN, MUTE, TEMP_MUTE, WARNING, TEMP_WARNING;

    /** The permanent kind this one belongs to: BAN for TEMP_BAN, and so on. */
    public PunishmentType getBasic() {
        return switch (this) {
            case TEMP_BAN -> BAN;
            case TEMP_MUTE -> MUTE;
            case TEMP_WARNING -> WARNING;
            default -> this;
        };
    }
}
