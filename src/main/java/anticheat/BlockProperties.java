/*
 * Immutable snapshot of a block's material name and its solid, liquid and climbable flags, stamped
 * with the wall-clock time it was built.
 */
package anticheat;

public final class BlockProperties {
	public final String material;
	public final boolean solid;
	public final boolean liquid;
	public final boolean climbable;
	public final long timestamp;

	public BlockProperties(String material, boolean solid, boolean liquid, boolean climbable) {
		this.material = material;
		this.solid = solid;
		this.liquid = liquid;
		this.climbable = climbable;
		this.timestamp = System.currentTimeMillis();
	}
}
