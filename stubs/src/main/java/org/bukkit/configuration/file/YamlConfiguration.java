// Stand-in for the game server API's YAML configuration.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

public class YamlConfiguration extends FileConfiguration {

    /**
     * A missing file gives an empty configuration; one that cannot be read is logged and gives what
     * was read before the fault.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                configuration.load(reader);
            } catch (Exception e) {
                Logger.getLogger("standin").severe("Cannot load " + file + ": " + e.getMessage());
            }
        }
        return configuration;
    }
}
