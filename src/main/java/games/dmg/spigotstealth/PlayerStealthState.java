/*
 * One player's stored record, including keys read from the file that the code does not know, kept
 * in unknownFields so they are written back. Each with-method returns a copy with only its own
 * fields replaced.
 */
package games.dmg.spigotstealth;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

// qualifyingSince is the wall-clock start of the current qualifying invisibility, or null.
public record PlayerStealthState(
    UUID playerId,
    String lastKnownName,
    long accumulatedMillis,
    boolean unlocked,
    boolean preparedLogin,
    boolean concealed,
    Instant qualifyingSince,
    Map<String, Object> unknownFields
) {
    public PlayerStealthState withLastKnownName(final String name) {
        return new PlayerStealthState(playerId, name, accumulatedMillis, unlocked,
            preparedLogin, concealed, qualifyingSince, unknownFields);
    }

    /**
     * The total and the unlock flag change together because store computes both from one total.
     */
    public PlayerStealthState withProgress(final long millis, final boolean isUnlocked) {
        return new PlayerStealthState(playerId, lastKnownName, millis, isUnlocked,
            preparedLogin, concealed, qualifyingSince, unknownFields);
    }

    /**
     * join turns an armed login into a concealed one with (false, true); quit arms the next login
     * with (true, false).
     */
    public PlayerStealthState withLogin(final boolean prepared, final boolean isConcealed) {
        return new PlayerStealthState(playerId, lastKnownName, accumulatedMillis, unlocked,
            prepared, isConcealed, qualifyingSince, unknownFields);
    }

    public PlayerStealthState withQualifyingSince(final Instant since) {
        return new PlayerStealthState(playerId, lastKnownName, accumulatedMillis, unlocked,
            preparedLogin, concealed, since, unknownFields);
    }
}
