// Stand-in for the Bukkit API (org.bukkit.configuration.MemoryConfiguration): a root section with defaults.
package org.bukkit.configuration;

/** A configuration kept in memory, with an optional configuration of defaults. */
public class MemoryConfiguration extends MemorySection {
    protected MemoryConfiguration defaults;

    public MemoryConfiguration() {}

    /** Sets a default value (read when the path holds no value of its own). */
    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new MemoryConfiguration();
        defaults.set(path, value);
    }

    /**
     * Null is accepted here, unlike Bukkit, which throws when the defaults are null.
     */
    public void setDefaults(MemoryConfiguration defaults) { this.defaults = defaults; }

    public MemoryConfiguration getDefaults() { return defaults; }

    @Override
    protected MemorySection getRootDefaults() { return defaults; }
}
