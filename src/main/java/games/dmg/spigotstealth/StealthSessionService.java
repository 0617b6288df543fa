/*
 * Keeps the two login flags in saved state. quit arms a concealed next login for an unlocked
 * player who leaves still qualifying. join uses that arming up and marks the session concealed.
 * endConcealment clears both flags. join and quit do not wait for the saves they cause.
 */
package games.dmg.spigotstealth;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class StealthSessionService {
    private final StealthStateManager stateManager;
    private final QualifyingInvisibilityService progression;

    public StealthSessionService(
        final StealthStateManager stateManager,
        final QualifyingInvisibilityService progression
    ) {
        this.stateManager = Objects.requireNonNull(stateManager, "stateManager");
        this.progression = Objects.requireNonNull(progression, "progression");
    }

    public boolean isConcealed(final UUID playerId) {
        return stateManager.snapshot().player(playerId).concealed();
    }

    public boolean join(final UUID playerId) {
        final boolean prepared = stateManager.snapshot().player(playerId).preparedLogin();
        if (prepared) {
            // prepared is cleared here, so one arming conceals only one login.
            setLogin(playerId, false, true);
        }
        return prepared;
    }

    // Runs before progression stops the player: qualifying means he is still invisible.
    public void quit(final UUID playerId) {
        // Three cases: an unlocked player still qualifying gets (true, false); otherwise a
        // concealed player gets (false, false); anyone else causes no write and no save.
        final PlayerStealthState player = stateManager.snapshot().player(playerId);
        final boolean prepare = player.unlocked() && progression.isQualifying(playerId);
        if (prepare || player.concealed()) {
            setLogin(playerId, prepare, false);
        }
    }

    public CompletableFuture<Void> endConcealment(final UUID playerId) {
        // Only the stored flags change; hiding on screen is left to IdentityPresentation.
        return setLogin(playerId, false, false);
    }

    private CompletableFuture<Void> setLogin(
        final UUID playerId,
        final boolean prepared,
        final boolean concealed
    ) {
        return stateManager.update(state -> state.withPlayer(
            state.player(playerId).withLogin(prepared, concealed)));
    }
}
