// Stand-in for Bukkit's ConfigurationSection: the members that NosGrammar calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    String getString(String path);

    List<String> getStringList(String path);

    boolean contains(String path);

    ConfigurationSection getConfigurationSection(String path);

    int getInt(String path, int def);
}
