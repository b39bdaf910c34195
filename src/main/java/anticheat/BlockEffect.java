package anticheat;

import org.bukkit.Material;

/** What a block the player moves in or on does to one tick of motion. */
public interface BlockEffect {

    /** True when this effect belongs to the given block type. */
    boolean matches(Material m);

    /** Changes the motion of the tick as the block does under the given physics. */
    void apply(MotionState ctx, FluidPhysics phys);
}
