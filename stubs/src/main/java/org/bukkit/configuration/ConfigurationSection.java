// Stand-in for the game server API's configuration section: a tree of values under dotted paths, with the root's defaults behind every getter.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;
    private ConfigurationSection defaults;

    protected ConfigurationSection() {
        this.root = this;
        this.path = "";
    }

    private ConfigurationSection(ConfigurationSection root, String path) {
        this.root = root;
        this.path = path;
    }

    /**
     * The keys directly under this section (only the shallow listing is offered).
     */
    public Set<String> getKeys(boolean deep) {
        // The deep flag is ignored, so nested keys never appear as dotted paths; in Bukkit,
        // passing true lists every nested path as well.
        return new LinkedHashSet<>(values.keySet());
    }

    public void setDefaults(ConfigurationSection defaults) {
        root.defaults = defaults;
    }

    /**
     * This section's own value, or else the root defaults' value at the same full path.
     */
    public Object get(String path) {
        Object own = getOwn(path);
        if (own != null || root.defaults == null) {
            return own;
        }
        return root.defaults.get(this.path.isEmpty() ? path : this.path + "." + path);
    }

    private Object getOwn(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection child
                ? child.getOwn(path.substring(dot + 1)) : null;
    }

    /**
     * A map becomes a section; null removes the key.
     */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            if (!(values.get(key) instanceof ConfigurationSection)) {
                values.put(key, new ConfigurationSection(root, childPath(key)));
            }
            ((ConfigurationSection) values.get(key)).set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection section = new ConfigurationSection(root, childPath(path));
            map.forEach((key, child) -> section.set(String.valueOf(key), child));
            values.put(path, section);
        } else {
            values.put(path, value);
        }
    }

    private String childPath(String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    /**
     * Set in this configuration itself; the defaults do not count.
     */
    public boolean isSet(String path) {
        return getOwn(path) != null;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                // Any item that is not null and not a map is turned into text, a nested list
                // included; Bukkit keeps only strings and primitive wrappers such as numbers and
                // booleans.
                if (item != null && !(item instanceof Map)) {
                    strings.add(String.valueOf(item));
                }
            }
        }
        return strings;
    }

    /**
     * Plain nested maps, sections included, for writing out.
     */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof ConfigurationSection section ? section.toMap() : value));
        return map;
    }
}
