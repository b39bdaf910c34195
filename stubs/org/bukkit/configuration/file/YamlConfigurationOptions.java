// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfigurationOptions): only the members bStats calls.
package org.bukkit.configuration.file;

/** Options of a YAML configuration. */
public class YamlConfigurationOptions extends FileConfigurationOptions {
    protected YamlConfigurationOptions() {}

    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    @Override
    public YamlConfigurationOptions header(String value) {
        super.header(value);
        return this;
    }
}
