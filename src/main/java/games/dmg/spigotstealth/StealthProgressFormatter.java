/*
 * Formats milliseconds as h:mm:ss, dropping the part under a second: 3,723,999 ms gives 1:02:03,
 * and hours do not wrap.
 */
package games.dmg.spigotstealth;

public final class StealthProgressFormatter {
    private StealthProgressFormatter() {
    }

    public static String duration(final long millis) {
        final long seconds = millis / 1000L;
        return String.format("%d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L);
    }
}
