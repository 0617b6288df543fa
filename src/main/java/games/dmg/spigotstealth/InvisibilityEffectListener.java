/*
 * Turns invisibility changes into progression calls. Adding or changing the effect on a player
 * starts counting, clearing or removing it stops, joining with the effect still on starts, and
 * every quit stops. start does nothing for a player already counting, so a refreshed effect keeps
 * the first start.
 */
package games.dmg.spigotstealth;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffectType;

// MONITOR: on quit the session listener first reads whether the player is still qualifying.
public final class InvisibilityEffectListener implements Listener {
    private final QualifyingInvisibilityService progression;
    private final Clock clock;

    public InvisibilityEffectListener(
        final QualifyingInvisibilityService progression,
        final Clock clock
    ) {
        this.progression = Objects.requireNonNull(progression, "progression");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPotionEffect(final EntityPotionEffectEvent event) {
        if (event.getModifiedType() == PotionEffectType.INVISIBILITY
            && event.getEntity() instanceof Player player) {
            switch (event.getAction()) {
                // Any other action, ADDED or CHANGED, means the player has the effect, so it
                // counts as a start.
                case CLEARED, REMOVED -> progression.stop(player.getUniqueId());
                // This wall-clock time is only stored as qualifyingSince; elapsed time is measured
                // with the service's nanoTime.
                default -> progression.start(player.getUniqueId(), Instant.now(clock));
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(final PlayerJoinEvent event) {
        // The quit stopped counting, so an effect carried over from the last session starts a
        // fresh count.
        if (event.getPlayer().hasPotionEffect(PotionEffectType.INVISIBILITY)) {
            progression.start(event.getPlayer().getUniqueId(), Instant.now(clock));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(final PlayerQuitEvent event) {
        // stop does nothing for a player who was not counting; its save is not waited for.
        progression.stop(event.getPlayer().getUniqueId());
    }
}
