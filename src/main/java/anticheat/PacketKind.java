package anticheat;

/**
 * The kind of client packet a check's {@link Check2#onPacket} receives: a movement (flying)
 * packet, an attack (the interact packet, or the damage event it leads to) or any other.
 */
public enum PacketKind {
    /**
     * An interact packet that is not an attack arrives as OTHER.
     */
    FLYING, ATTACK, OTHER
}
