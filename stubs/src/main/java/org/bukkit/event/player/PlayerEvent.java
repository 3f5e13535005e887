// Stand-in for Bukkit's PlayerEvent; it also holds the message that both of NosGrammar's player events carry.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public abstract class PlayerEvent {
    private final Player player;
    private String message;

    protected PlayerEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        // This takes null or empty text, where Bukkit's command event rejects both.
        this.message = message;
    }
}
