// Stand-in for the Bukkit API (org.bukkit.configuration.MemorySection): sections kept in memory, with the defaults of their root.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.util.NumberConversions;

/** A section of a configuration; the root section is the configuration itself. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;

    /** A root section. */
    protected MemorySection() {
        // Bukkit throws IllegalStateException when a root section is built for an object that is
        // not a Configuration; this stub builds one for any subclass.
        this.root = this;
        this.path = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.path = parent.path.isEmpty() ? key : parent.path + '.' + key;
    }

    /** The root's defaults; null for none. Overridden by configurations. */
    protected MemorySection getRootDefaults() { return null; }

    /** Whether the root's defaults count as set values. Overridden by configurations. */
    protected boolean copyDefaults() { return false; }

    public String getCurrentPath() { return path; }

    private MemorySection defaultSection() {
        MemorySection defaults = root.getRootDefaults();
        if (defaults == null) return null;
        if (path.isEmpty()) return defaults;
        return defaults.get(path, null) instanceof MemorySection s ? s : null;
    }

    private Object getDefault(String key) {
        MemorySection defaults = root.getRootDefaults();
        return defaults == null ? null : defaults.get(path.isEmpty() ? key : path + '.' + key, null);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        MemorySection defaults = root.copyDefaults() ? defaultSection() : null;
        if (defaults != null) result.addAll(defaults.getKeys(deep));
        mapChildrenKeys(result, this, deep);
        return result;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        MemorySection defaults = root.copyDefaults() ? defaultSection() : null;
        if (defaults != null) result.putAll(defaults.getValues(deep));
        mapChildrenValues(result, this, deep);
        return result;
    }

    private void mapChildrenKeys(Set<String> output, MemorySection section, boolean deep) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            output.add(relative(section, entry.getKey()));
            if (deep && entry.getValue() instanceof MemorySection sub) mapChildrenKeys(output, sub, true);
        }
    }

    private void mapChildrenValues(Map<String, Object> output, MemorySection section, boolean deep) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            String key = relative(section, entry.getKey());
            output.remove(key);
            output.put(key, entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection sub) mapChildrenValues(output, sub, true);
        }
    }

    private String relative(MemorySection section, String key) {
        if (section == this) return key;
        String sub = section.path + '.' + key;
        return path.isEmpty() ? sub : sub.substring(path.length() + 1);
    }

    @Override
    public boolean contains(String path) { return get(path) != null; }

    @Override
    public boolean isSet(String path) {
        return root.copyDefaults() ? contains(path) : get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        // Paths here always split on '.', whereas Bukkit takes the separator from the root's
        // options; a null path fails here with NullPointerException rather than Bukkit's
        // IllegalArgumentException.
        if (path.isEmpty()) return this;
        MemorySection section = this;
        int i1 = -1, i2;
        while ((i1 = path.indexOf('.', i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            if (section.get(node, null) == null) return def;
            section = (MemorySection) section.getConfigurationSection(node);
            if (section == null) return def;
        }
        String key = path.substring(i2);
        if (section == this) {
            Object result = map.get(key);
            return result == null ? def : result;
        }
        return section.get(key, def);
    }

    @Override
    public void set(String path, Object value) {
        // An empty path stores the value under the key "" in this stub; Bukkit rejects an empty
        // path with IllegalArgumentException.
        MemorySection section = this;
        int i1 = -1, i2;
        while ((i1 = path.indexOf('.', i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            MemorySection sub = section.map.get(node) instanceof MemorySection s ? s : null;
            if (sub == null) {
                if (value == null) return;
                sub = (MemorySection) section.createSection(node);
            }
            section = sub;
        }
        String key = path.substring(i2);
        if (section != this) {
            section.set(key, value);
        } else if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        // An empty path makes a child section under the key "" here; Bukkit rejects it with
        // IllegalArgumentException.
        MemorySection section = this;
        int i1 = -1, i2;
        while ((i1 = path.indexOf('.', i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            MemorySection sub = section.map.get(node) instanceof MemorySection s ? s : null;
            section = sub == null ? (MemorySection) section.createSection(node) : sub;
        }
        String key = path.substring(i2);
        if (section == this) {
            MemorySection result = new MemorySection(this, key);
            map.put(key, result);
            return result;
        }
        return section.createSection(key);
    }

    /** Creates a section at path holding the entries of map (nested maps become sections). */
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = entry.getKey().toString();
            if (entry.getValue() instanceof Map<?, ?> m) ((MemorySection) section).createSection(key, m);
            else section.set(key, entry.getValue());
        }
        return section;
    }

    /** The section at path; a section that exists only in the defaults is created empty (it reads through to them). */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null) return val instanceof ConfigurationSection s ? s : null;
        val = get(path, getDefault(path));
        return val instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    @Override
    public int getInt(String path) {
        Object def = getDefault(path);
        return getInt(path, def instanceof Number ? NumberConversions.toInt(def) : 0);
    }

    @Override
    public int getInt(String path, int def) {
        Object val = get(path, def);
        return val instanceof Number ? NumberConversions.toInt(val) : def;
    }

    @Override
    public long getLong(String path) {
        Object def = getDefault(path);
        return getLong(path, def instanceof Number ? NumberConversions.toLong(def) : 0L);
    }

    @Override
    public long getLong(String path, long def) {
        Object val = get(path, def);
        return val instanceof Number ? NumberConversions.toLong(val) : def;
    }

    @Override
    public double getDouble(String path) {
        Object def = getDefault(path);
        return getDouble(path, def instanceof Number ? NumberConversions.toDouble(def) : 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        Object val = get(path, def);
        return val instanceof Number ? NumberConversions.toDouble(val) : def;
    }

    @Override
    public boolean getBoolean(String path) {
        Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object val = get(path, def);
        return val instanceof Boolean b ? b : def;
    }

    @Override
    public boolean isBoolean(String path) { return get(path) instanceof Boolean; }

    @Override
    public List<?> getList(String path) {
        Object def = getDefault(path);
        return getList(path, def instanceof List<?> l ? l : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        Object val = get(path, def);
        return val instanceof List<?> l ? l : def;
    }

    /** The list at path with its strings and primitive values as strings; empty when there is none. */
    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> result = new ArrayList<>();
        if (list == null) return result;
        for (Object object : list) {
            // Number also admits BigInteger and BigDecimal, which become strings here; Bukkit
            // keeps only strings and the primitive wrapper types, so it drops those.
            if (object instanceof String || object instanceof Number || object instanceof Boolean || object instanceof Character) {
                result.add(String.valueOf(object));
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "', root='" + root.getClass().getSimpleName() + "']";
    }
}
