// Stand-in for Bukkit's YamlConfiguration: a YAML file read with SnakeYAML; a file that can't be read gives none.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    private YamlConfiguration(Map<?, ?> values) {
        super(values);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            Object values = new Yaml().load(reader);
            return new YamlConfiguration(values instanceof Map<?, ?> map ? map : Map.of());
        } catch (IOException | YAMLException e) {
            // A missing file is reported here as well, which Bukkit passes over in silence.
            System.err.println("Cannot load " + file + ": " + e.getMessage());
            return new YamlConfiguration(Map.of());
        }
    }
}
