package anticheat;

/**
 * A player's timeline of the packets that alerts are correlated with; the packet handler records
 * each movement packet, attack and arm swing into it as it arrives.
 */
public final class PacketCorrelationTimeline extends MovementTimeline {

    /** The packets the timeline keeps. */
    public enum PacketKind { MOVEMENT, ATTACK, ANIMATION }
}
