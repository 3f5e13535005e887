// Stand-in for Bukkit's AsyncPlayerChatEvent: a player's chat line, before the server shows it.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends PlayerEvent {
    /**
     * This has no cancel, format or recipients, unlike Bukkit's.
     */
    public AsyncPlayerChatEvent(Player player, String message) {
        super(player, message);
    }
}
