/*
 * Sends a fixed message to a player, given his UUID, by handing a task to the mainThread executor;
 * the player is looked up only when that task runs.
 */
package games.dmg.spigotstealth;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.entity.Player;

// Called from save threads, so it hops to the main thread before touching Bukkit.
public final class BukkitUnlockNotifier implements Consumer<UUID> {
    private final Function<UUID, Player> onlinePlayer;
    private final Consumer<Runnable> mainThread;
    private final String message;

    public BukkitUnlockNotifier(
        final Function<UUID, Player> onlinePlayer,
        final Consumer<Runnable> mainThread,
        final String message
    ) {
        this.onlinePlayer = Objects.requireNonNull(onlinePlayer, "onlinePlayer");
        this.mainThread = Objects.requireNonNull(mainThread, "mainThread");
        this.message = Objects.requireNonNull(message, "message");
    }

    @Override
    public void accept(final UUID playerId) {
        mainThread.accept(() -> {
            // A null lookup, as for a player who left before the task ran, sends nothing.
            final Player player = onlinePlayer.apply(playerId);
            if (player != null) {
                player.sendMessage(message);
            }
        });
    }
}
