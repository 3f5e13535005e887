// Stand-in for Bukkit's ChatColor: the colour that NosGrammar names, and the translation of colour codes.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    RED('c');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        // This keeps the code letter's case, where Bukkit lowercases it.
        return textToTranslate.replaceAll(Pattern.quote(String.valueOf(altColorChar)) + "(?=[0-9a-fk-orA-FK-OR])", "\u00a7");
    }

    public static String stripColor(String input) {
        return input.replaceAll("\u00a7[0-9a-fk-orA-FK-OR]", "");
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
