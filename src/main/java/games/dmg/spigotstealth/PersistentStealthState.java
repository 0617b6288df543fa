/*
 * All players' stored state keyed by UUID; withPlayer returns a new record over a copied map, so a
 * snapshot already handed out never changes through it.
 */
package games.dmg.spigotstealth;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public record PersistentStealthState(Map<UUID, PlayerStealthState> players) {
    public PlayerStealthState player(final UUID playerId) {
        // An unknown player reads as blank: no name, zero time, every flag false; the default is
        // not added to the map.
        return players.getOrDefault(playerId,
            new PlayerStealthState(playerId, null, 0L, false, false, false, null, Map.of()));
    }

    public PersistentStealthState withPlayer(final PlayerStealthState player) {
        final Map<UUID, PlayerStealthState> copy = new LinkedHashMap<>(players);
        copy.put(player.playerId(), player);
        return new PersistentStealthState(copy);
    }
}
