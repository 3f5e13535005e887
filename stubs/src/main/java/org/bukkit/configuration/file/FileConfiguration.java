// Stand-in for Bukkit's FileConfiguration: values read from a file, found by dotted paths such as "a.b".
// getKeys lists the top level only, as NosGrammar asks for it (deep = false).
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration implements ConfigurationSection {
    private final Map<?, ?> values;

    protected FileConfiguration(Map<?, ?> values) {
        this.values = values;
    }

    private Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> section ? section.get(key) : null;
        }
        return value;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.keySet().forEach(key -> keys.add(String.valueOf(key)));
        return keys;
    }

    @Override
    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> items) {
            // Every item is turned into text here, null and nested lists or maps too; Bukkit's
            // getStringList keeps only strings and primitive wrapper values.
            items.forEach(item -> list.add(String.valueOf(item)));
        }
        return list;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> section ? new FileConfiguration(section) { } : null;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }
}
