// Stand-in for the Bukkit API (org.bukkit.FluidCollisionMode).
package org.bukkit;

/** Whether a ray trace hits fluids. */
public enum FluidCollisionMode { NEVER, SOURCE_ONLY, ALWAYS }
