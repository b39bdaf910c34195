// Stand-in for the Bukkit API (org.bukkit.configuration.file.FileConfigurationOptions): only the members this project and bStats call.
package org.bukkit.configuration.file;

/** How a file configuration treats defaults and its header. */
public class FileConfigurationOptions {
    private boolean copyDefaults;
    private String header;

    protected FileConfigurationOptions() {}

    public boolean copyDefaults() { return copyDefaults; }

    /** True: defaults count as set values and are written when saving. */
    public FileConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }

    public String header() { return header; }

    /** Comment lines written at the top of the file. */
    public FileConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }
}
