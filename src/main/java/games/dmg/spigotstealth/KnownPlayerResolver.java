/*
 * Turns an administrator's text argument into one known player, drawing on both the saved stealth
 * state and the players online right now. resolve builds a fresh merged map through knownPlayers
 * on every call, tries the query as a UUID first and otherwise matches names without regard to
 * case. It reports FOUND, UNKNOWN or AMBIGUOUS. Both sources are suppliers, so each lookup sees
 * the snapshot and the online list as they are at that moment.
 */
package games.dmg.spigotstealth;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.entity.Player;

public final class KnownPlayerResolver {
    private final Supplier<PersistentStealthState> state;
    private final Supplier<? extends Collection<? extends Player>> onlinePlayers;

    public KnownPlayerResolver(
        final Supplier<PersistentStealthState> state,
        final Supplier<? extends Collection<? extends Player>> onlinePlayers
    ) {
        this.state = Objects.requireNonNull(state, "state");
        this.onlinePlayers = Objects.requireNonNull(onlinePlayers, "onlinePlayers");
    }

    public Resolution resolve(final String query) {
        if (query == null || query.isBlank()) {
            return new Resolution(Status.UNKNOWN, null);
        }
        final Map<UUID, KnownPlayer> known = knownPlayers();
        try {
            // A well-formed UUID settles the lookup: if it names no known player, the result is
            // UNKNOWN and the name search is never tried.
            final UUID playerId = UUID.fromString(query);
            final KnownPlayer player = known.get(playerId);
            return player == null
                ? new Resolution(Status.UNKNOWN, null)
                : new Resolution(Status.FOUND, player);
        } catch (final IllegalArgumentException ignored) {
            // Player names are not UUID syntax.
        }
        // Names are compared in lowercase under Locale.ROOT, so a query of STEVE matches a stored
        // Steve. Entries with no recorded name are skipped.
        final String normalized = query.toLowerCase(Locale.ROOT);
        final List<KnownPlayer> matches = known.values().stream()
            .filter(player -> player.name() != null
                && player.name().toLowerCase(Locale.ROOT).equals(normalized))
            .toList();
        if (matches.isEmpty()) {
            return new Resolution(Status.UNKNOWN, null);
        }
        // Two UUIDs can carry the same name, for example a stale saved name and an online player
        // who now uses it. More than one hit therefore yields AMBIGUOUS instead of a guess.
        if (matches.size() > 1) {
            return new Resolution(Status.AMBIGUOUS, null);
        }
        return new Resolution(Status.FOUND, matches.get(0));
    }

    private Map<UUID, KnownPlayer> knownPlayers() {
        final Map<UUID, KnownPlayer> known = new LinkedHashMap<>();
        state.get().players().forEach((playerId, playerState) ->
            known.put(playerId, new KnownPlayer(
                playerId,
                playerState.lastKnownName(),
                null
            ))
        );
        // Online players are added after the saved entries, so for the same UUID the live name and
        // Player handle replace the saved one. Saved-only players keep a null onlinePlayer.
        for (final Player player : onlinePlayers.get()) {
            known.put(player.getUniqueId(), new KnownPlayer(
                player.getUniqueId(),
                player.getName(),
                player
            ));
        }
        return known;
    }

    public enum Status {
        FOUND,
        UNKNOWN,
        AMBIGUOUS
    }

    public record Resolution(Status status, KnownPlayer player) {}

    public record KnownPlayer(UUID playerId, String name, Player onlinePlayer) {}
}
