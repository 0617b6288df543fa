/*
 * Applies concealment at login and removes it at logout. On join it asks the session service
 * whether this login was armed; if so, it hides the join message, conceals the player and tells
 * him. On quit it reveals a concealed player and hides his quit message before the service records
 * the quit. The handlers have the default NORMAL priority, so they run before the MONITOR quit
 * handler that stops progression.
 */
package games.dmg.spigotstealth;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class StealthSessionListener implements Listener {
    private final StealthSessionService sessions;
    private final IdentityPresentation presentation;
    private final String concealedMessage;

    public StealthSessionListener(
        final StealthSessionService sessions,
        final IdentityPresentation presentation,
        final String concealedMessage
    ) {
        this.sessions = Objects.requireNonNull(sessions, "sessions");
        this.presentation = Objects.requireNonNull(presentation, "presentation");
        this.concealedMessage = Objects.requireNonNull(concealedMessage, "concealedMessage");
    }

    @EventHandler
    public void onJoin(final PlayerJoinEvent event) {
        final Player player = event.getPlayer();
        if (sessions.join(player.getUniqueId())) {
            // A null join message means none is broadcast.
            event.setJoinMessage(null);
            presentation.conceal(player);
            player.sendMessage(concealedMessage);
        }
    }

    @EventHandler
    public void onQuit(final PlayerQuitEvent event) {
        final Player player = event.getPlayer();
        // Read before sessions.quit, which may clear the concealed flag.
        if (sessions.isConcealed(player.getUniqueId())) {
            event.setQuitMessage(null);
            presentation.reveal(player);
        }
        sessions.quit(player.getUniqueId());
    }
}
