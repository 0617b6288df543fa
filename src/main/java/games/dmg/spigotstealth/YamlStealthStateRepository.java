/*
 * Reads and writes all players' state as one YAML map from UUID strings to per-player maps of
 * hyphenated keys. load takes the known keys out of each map and keeps the rest as unknownFields.
 * save writes the known keys and then those extra ones, so hand-added keys survive a round trip.
 * I/O errors become UncheckedIOException.
 */
package games.dmg.spigotstealth;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public final class YamlStealthStateRepository {
    private final Path file;

    public YamlStealthStateRepository(final Path file) {
        this.file = Objects.requireNonNull(file, "file");
    }

    public PersistentStealthState load() {
        final Map<UUID, PlayerStealthState> players = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> stored;
        try {
            // A missing file gives no players, as does an empty document, which SnakeYAML reads as
            // null.
            stored = Files.exists(file) ? new Yaml().load(Files.readString(file)) : null;
        } catch (final IOException exception) {
            throw new UncheckedIOException(exception);
        }
        if (stored != null) {
            stored.forEach((playerId, values) -> {
                // A copy, so removing known keys leaves the parsed map alone, and whatever remains
                // becomes unknownFields.
                final Map<String, Object> unknown = new LinkedHashMap<>(values);
                final Object since = unknown.remove("qualifying-since");
                // A key that is not a UUID throws from UUID.fromString. A missing
                // accumulated-millis, unlocked, prepared-login or concealed throws
                // NullPointerException when unboxed. The Number cast accepts both Integer and
                // Long.
                players.put(UUID.fromString(playerId), new PlayerStealthState(
                    UUID.fromString(playerId),
                    (String) unknown.remove("last-known-name"),
                    ((Number) unknown.remove("accumulated-millis")).longValue(),
                    (Boolean) unknown.remove("unlocked"),
                    (Boolean) unknown.remove("prepared-login"),
                    (Boolean) unknown.remove("concealed"),
                    since == null ? null : Instant.parse(since.toString()),
                    unknown
                ));
            });
        }
        return new PersistentStealthState(players);
    }

    // Writes a temporary file and moves it over the old one, so a crash leaves the old one whole.
    public void save(final PersistentStealthState state) {
        final Map<String, Object> stored = new LinkedHashMap<>();
        state.players().forEach((playerId, player) -> {
            final Map<String, Object> values = new LinkedHashMap<>();
            values.put("last-known-name", player.lastKnownName());
            values.put("accumulated-millis", player.accumulatedMillis());
            values.put("unlocked", player.unlocked());
            values.put("prepared-login", player.preparedLogin());
            values.put("concealed", player.concealed());
            // An absent start is written as null, which load reads back as no start; otherwise the
            // ISO-8601 text that Instant.parse reads.
            values.put("qualifying-since", Objects.toString(player.qualifyingSince(), null));
            // load removed the known keys from unknownFields, so these only add keys and never
            // overwrite the ones above.
            values.putAll(player.unknownFields());
            stored.put(playerId.toString(), values);
        });
        final DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // The temporary file sits beside the target on the same file system, as ATOMIC_MOVE needs;
        // a move that cannot be atomic throws an IOException.
        final Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.writeString(temporary, new Yaml(options).dump(stored));
            Files.move(temporary, file, StandardCopyOption.ATOMIC_MOVE);
        } catch (final IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
