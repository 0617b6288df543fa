// Stand-in.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent {
    private final Player player;
    private String joinMessage;

    public PlayerJoinEvent(final Player player, final String joinMessage) {
        this.player = player;
        this.joinMessage = joinMessage;
    }

    public final Player getPlayer() { return player; }
    public String getJoinMessage() { return joinMessage; }
    public void setJoinMessage(final String joinMessage) { this.joinMessage = joinMessage; }
}
