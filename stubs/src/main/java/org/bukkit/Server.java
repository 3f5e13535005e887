// Stand-in for Bukkit's Server: the members that NosGrammar calls.
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();

    Player getPlayer(String name);
}
