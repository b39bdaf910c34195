package anticheat;

/** The movement rule profiles of {@link FluidPhysics} under the name some callers use. */
public final class PhysicsMode {
    /**
     * The same instance as FluidPhysics.MODERN, so either name compares equal.
     */
    public static final FluidPhysics MODERN = FluidPhysics.MODERN;

    private PhysicsMode() { }
}
