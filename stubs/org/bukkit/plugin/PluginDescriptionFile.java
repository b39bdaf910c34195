// Stand-in for the Bukkit API (org.bukkit.plugin.PluginDescriptionFile): the members this project, bStats and the stand-in server use.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** A plug-in's plugin.yml: name, version, main class, commands and soft dependencies. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands;
    private final List<String> softDepend;

    /** Reads a plugin.yml. */
    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        // Only name, version, main, commands and softdepend are read; Bukkit also reads depend,
        // authors, api-version and other keys.
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        } catch (RuntimeException ex) {
            throw new InvalidDescriptionException(ex, "plugin.yml is not valid YAML");
        }
        if (!(loaded instanceof Map<?, ?> map)) throw new InvalidDescriptionException("plugin.yml is not a map");
        this.name = required(map, "name");
        this.version = required(map, "version");
        this.main = required(map, "main");
        // Bukkit then turns spaces in the name into underscores, but this constructor keeps them,
        // so getName can differ from a real server's for such a name.
        if (!name.matches("^[A-Za-z0-9 _.-]+$")) throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        Map<String, Map<String, Object>> cmds = new LinkedHashMap<>();
        if (map.get("commands") instanceof Map<?, ?> c) {
            for (Map.Entry<?, ?> e : c.entrySet()) {
                Map<String, Object> props = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> m) {
                    for (Map.Entry<?, ?> p : m.entrySet()) props.put(String.valueOf(p.getKey()), p.getValue());
                }
                cmds.put(String.valueOf(e.getKey()), props);
            }
        }
        this.commands = Collections.unmodifiableMap(cmds);
        List<String> soft = new ArrayList<>();
        if (map.get("softdepend") instanceof List<?> l) {
            for (Object o : l) soft.add(String.valueOf(o));
        }
        this.softDepend = Collections.unmodifiableList(soft);
    }

    /** A description for a plug-in the server only lists. */
    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name.replace(' ', '_');
        this.version = version;
        this.main = main;
        this.commands = Collections.emptyMap();
        this.softDepend = Collections.emptyList();
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object v = map.get(key);
        if (v == null) throw new InvalidDescriptionException(key + " is not defined");
        return v.toString();
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    public List<String> getSoftDepend() { return softDepend; }
}
