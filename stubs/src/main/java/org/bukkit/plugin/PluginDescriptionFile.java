// Stand-in for the game server API's plug-in description, read from the jar's plugin.yml.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PluginDescriptionFile {
    private final Map<?, ?> yaml;

    public PluginDescriptionFile(Map<?, ?> yaml) {
        // Only name and main are checked, and failure throws IllegalArgumentException; Bukkit also
        // requires a version and throws InvalidDescriptionException, while here a missing version
        // reads back as the text "null".
        if (!(yaml.get("name") instanceof String) || !(yaml.get("main") instanceof String)) {
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
        this.yaml = yaml;
    }

    public String getName() {
        return (String) yaml.get("name");
    }

    public String getMain() {
        return (String) yaml.get("main");
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    /**
     * The "authors" list, or the single "author".
     */
    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>();
        if (yaml.get("author") != null) {
            authors.add(String.valueOf(yaml.get("author")));
        }
        if (yaml.get("authors") instanceof List<?> list) {
            list.forEach(author -> authors.add(String.valueOf(author)));
        }
        return authors;
    }

    /**
     * Each command's name with its usage text ("/name" when plugin.yml gives none).
     */
    public Map<String, String> getCommands() {
        Map<String, String> commands = new LinkedHashMap<>();
        if (yaml.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((name, properties) -> {
                Object usage = properties instanceof Map<?, ?> map ? map.get("usage") : null;
                commands.put(String.valueOf(name), usage == null ? "/" + name : String.valueOf(usage));
            });
        }
        return commands;
    }
}
