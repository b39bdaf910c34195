// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfiguration): YAML files through snakeyaml; the members this project and bStats call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration stored as YAML; nested maps are sections, the leading comment block is the header. */
public class YamlConfiguration extends FileConfiguration {
    private static final String COMMENT_PREFIX = "# ";

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) options = new YamlConfigurationOptions();
        return (YamlConfigurationOptions) options;
    }

    @Override
    public String saveToString() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setIndent(2);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setAllowUnicode(true);
        // A plain snakeyaml Representer is used, so ConfigurationSerializable values get no "=="
        // type key, unlike Bukkit's own representer, which writes one; sections are turned into
        // plain maps by toPlain first.
        Yaml yaml = new Yaml(new Representer(dumperOptions), dumperOptions);
        String dump = yaml.dump(toPlain(getValues(false)));
        if (dump.equals("{}\n")) dump = "";
        return buildHeader() + dump;
    }

    private static Object toPlain(Object value) {
        if (value instanceof ConfigurationSection section) return toPlain(section.getValues(false));
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) out.put(String.valueOf(e.getKey()), toPlain(e.getValue()));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            for (Object o : list) out.add(toPlain(o));
            return out;
        }
        return value;
    }

    private String buildHeader() {
        String header = options().header();
        if (header == null || header.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String line : header.split("\r?\n", -1)) sb.append(line.isEmpty() ? "#" : COMMENT_PREFIX + line).append('\n');
        return sb.append('\n').toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        Object input;
        try {
            // Only SafeConstructor is used, so a map holding Bukkit's "==" type key stays a
            // section here, whereas Bukkit deserializes it into the registered
            // ConfigurationSerializable object.
            input = new Yaml(new SafeConstructor(loaderOptions)).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (input != null && !(input instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.", null);
        map.clear();
        String header = parseHeader(contents);
        if (!header.isEmpty()) options().header(header);
        if (input != null) convertMapsToSections((Map<?, ?>) input, this);
    }

    private static void convertMapsToSections(Map<?, ?> input, ConfigurationSection section) {
        for (Map.Entry<?, ?> entry : input.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> m) convertMapsToSections(m, section.createSection(key));
            else section.set(key, entry.getValue());
        }
    }

    /** The leading block of '#' lines, without the '# ' prefixes. */
    private static String parseHeader(String contents) {
        StringBuilder sb = new StringBuilder();
        for (String line : contents.split("\r?\n")) {
            if (!line.startsWith("#")) break;
            if (sb.length() > 0) sb.append('\n');
            sb.append(line.startsWith(COMMENT_PREFIX) ? line.substring(2) : line.substring(1));
        }
        return sb.toString();
    }

    /** Loads file; a missing file gives an empty configuration, an unreadable one is logged and gives one too. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // a missing file is an empty configuration
        } catch (IOException | InvalidConfigurationException ex) {
            Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ex) {
            Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }
}
