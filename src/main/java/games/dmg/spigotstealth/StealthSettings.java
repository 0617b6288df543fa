/*
 * Builds validated settings from a flat map of config values with dotted keys such as
 * messages.progress; any bad value throws IllegalArgumentException naming its key.
 */
package games.dmg.spigotstealth;

import java.time.Duration;
import java.util.Map;

public record StealthSettings(
    Duration unlockThreshold,
    String progressMessage,
    String unlockedMessage,
    String concealedMessage
) {
    public static StealthSettings from(final Map<String, Object> values) {
        // Only an Integer above zero passes: 3600 gives one hour, while 0, a missing key or the
        // string "3600" throw.
        if (!(values.get("unlock-threshold-seconds") instanceof Integer seconds) || seconds <= 0) {
            throw new IllegalArgumentException(
                "unlock-threshold-seconds must be a positive whole number");
        }
        return new StealthSettings(
            Duration.ofSeconds(seconds),
            message(values, "messages.progress"),
            message(values, "messages.unlocked"),
            message(values, "messages.concealed")
        );
    }

    private static String message(final Map<String, Object> values, final String key) {
        // A missing key reads as null, fails the instanceof test and throws like a blank one.
        if (values.get(key) instanceof String message && !message.isBlank()) {
            return message;
        }
        throw new IllegalArgumentException(key + " must not be blank");
    }
}
