/*
 * Carries out the administrator operations on top of StealthStateManager and
 * QualifyingInvisibilityService: a combined status, granting the unlock, a full reset, and the
 * list of concealed online players. Changes go through stateManager.update with a function from
 * old state to new. The returned futures complete when that update does, and callers react on
 * completion.
 */
package games.dmg.spigotstealth;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.entity.Player;

public final class StealthAdministrationService {
    private final StealthStateManager stateManager;
    private final QualifyingInvisibilityService progression;
    private final IdentityPresentation presentation;
    private final Consumer<UUID> unlockNotifier;
    private final Supplier<? extends Collection<? extends Player>> onlinePlayers;

    public StealthAdministrationService(
        final StealthStateManager stateManager,
        final QualifyingInvisibilityService progression,
        final IdentityPresentation presentation,
        final Consumer<UUID> unlockNotifier,
        final Supplier<? extends Collection<? extends Player>> onlinePlayers
    ) {
        this.stateManager = Objects.requireNonNull(stateManager, "stateManager");
        this.progression = Objects.requireNonNull(progression, "progression");
        this.presentation = Objects.requireNonNull(presentation, "presentation");
        this.unlockNotifier = Objects.requireNonNull(unlockNotifier, "unlockNotifier");
        this.onlinePlayers = Objects.requireNonNull(onlinePlayers, "onlinePlayers");
    }

    public PlayerStatus status(final UUID playerId) {
        // Status mixes the saved snapshot for the flags with progression's live figures for time
        // and qualifying.
        final PlayerStealthState player = stateManager.snapshot().player(playerId);
        return new PlayerStatus(
            progression.currentAccumulatedMillis(playerId),
            player.unlocked(),
            player.preparedLogin(),
            player.concealed(),
            progression.isQualifying(playerId)
        );
    }

    public CompletableFuture<ChangeResult> grant(
        final UUID playerId,
        final String playerName
    ) {
        // The update function can only return the new state, so it reports through this flag
        // whether it actually flipped the unlock. The flag is read after saved completes.
        final AtomicBoolean changed = new AtomicBoolean();
        final CompletableFuture<Void> saved = stateManager.update(state -> {
            final PlayerStealthState player = state
                .player(playerId)
                .withLastKnownName(playerName);
            // For an already unlocked player the state is still rewritten so the supplied name is
            // recorded, but changed stays false and no notification is sent.
            if (player.unlocked()) {
                return state.withPlayer(player);
            }
            changed.set(true);
            return state.withPlayer(player.withProgress(
                player.accumulatedMillis(),
                true
            ));
        });
        // The notifier runs only after the save succeeds. If the save fails, thenApply is skipped
        // and the returned future completes exceptionally.
        return saved.thenApply(ignored -> {
            if (changed.get()) {
                unlockNotifier.accept(playerId);
            }
            return new ChangeResult(changed.get());
        });
    }

    public CompletableFuture<Void> reset(
        final UUID playerId,
        final String playerName,
        final Player onlinePlayer
    ) {
        // Stopping the tracking and the state update start together. allOf completes when both do
        // and fails if either fails.
        final CompletableFuture<Void> stopped = progression.stop(playerId);
        final CompletableFuture<Void> reset = stateManager.update(state -> {
            final PlayerStealthState player = state.player(playerId);
            // Replaces the record with zero progress, every flag false and a null field, carrying
            // over only unknownFields from the old record.
            final PlayerStealthState cleared = new PlayerStealthState(
                playerId,
                playerName,
                0L,
                false,
                false,
                false,
                null,
                player.unknownFields()
            );
            return state.withPlayer(cleared);
        });
        // The reveal happens at once, without waiting for the reset to persist.
        if (onlinePlayer != null) {
            presentation.reveal(onlinePlayer);
        }
        return CompletableFuture.allOf(stopped, reset);
    }

    public List<String> concealedOnlineNames() {
        // Each online player is checked against a fresh snapshot, and the names are sorted
        // ignoring case.
        return onlinePlayers.get().stream()
            .filter(player -> stateManager.snapshot()
                .player(player.getUniqueId())
                .concealed())
            .map(Player::getName)
            .sorted(String.CASE_INSENSITIVE_ORDER)
            .toList();
    }

    public record PlayerStatus(
        long accumulatedMillis,
        boolean unlocked,
        boolean preparedLogin,
        boolean concealed,
        boolean qualifyingNow
    ) {}

    public record ChangeResult(boolean changed) {}
}
