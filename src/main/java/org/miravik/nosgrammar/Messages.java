/*
 * Keeps one shared YAML configuration, set by loadMessages, and looks up strings by key in it;
 * null until set.
 */
package org.miravik.nosgrammar;

import org.bukkit.configuration.file.FileConfiguration;

public class Messages {

    private static FileConfiguration config;

    public static void loadMessages(FileConfiguration configuration) {
        config = configuration;
    }

    public static String getMessage(String key) {
        return config != null ? config.getString(key) : null;
    }
}
