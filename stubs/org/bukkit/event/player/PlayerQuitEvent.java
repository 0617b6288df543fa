// Stand-in.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent {
    private final Player player;
    private String quitMessage;

    public PlayerQuitEvent(final Player player, final String quitMessage) {
        this.player = player;
        this.quitMessage = quitMessage;
    }

    public final Player getPlayer() { return player; }
    public String getQuitMessage() { return quitMessage; }
    public void setQuitMessage(final String quitMessage) { this.quitMessage = quitMessage; }
}
