package anticheat;

/** The queries of {@link GameModes} under the name some callers use. */
public final class VehicleUtil extends GameModes {
    /**
     * Never instantiated; callers use the inherited static queries through this name.
     */
    private VehicleUtil() { }
}
