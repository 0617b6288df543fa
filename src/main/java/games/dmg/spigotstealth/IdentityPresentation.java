/*
 * Contract for hiding a player from others, showing him again, and reapplying the hiding for one
 * observer.
 */
package games.dmg.spigotstealth;

import org.bukkit.entity.Player;

public interface IdentityPresentation {
    void conceal(Player player);

    void reveal(Player player);

    void refreshForObserver(Player observer);
}
