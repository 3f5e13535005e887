// Stand-in for Bukkit's Player: the members that NosGrammar calls.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    UUID getUniqueId();

    String getName();
}
