/*
 * Lets a player check their own stealth progress through a single progress subcommand. It reads
 * the player's saved state and live accumulated time. It then either reports that stealth is
 * unlocked and gives the steps to conceal, or fills the configured progress template.
 */
package games.dmg.spigotstealth;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class StealthCommand implements CommandExecutor {
    private final StealthStateManager stateManager;
    private final QualifyingInvisibilityService progression;
    private final StealthSettings settings;

    public StealthCommand(
        final StealthStateManager stateManager,
        final QualifyingInvisibilityService progression,
        final StealthSettings settings
    ) {
        this.stateManager = Objects.requireNonNull(stateManager, "stateManager");
        this.progression = Objects.requireNonNull(progression, "progression");
        this.settings = Objects.requireNonNull(settings, "settings");
    }

    @Override
    public boolean onCommand(
        final CommandSender sender,
        final Command command,
        final String label,
        final String[] arguments
    ) {
        // Console and other non-player senders have no personal progress, so they are refused.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can check personal stealth progress.");
            return true;
        }
        // The subcommand must be progress, in any case, and nothing else may follow it.
        if (arguments.length != 1
            || !"progress".equals(arguments[0].toLowerCase(Locale.ROOT))) {
            sender.sendMessage("Usage: /" + label + " progress");
            return true;
        }

        final PlayerStealthState state = stateManager.snapshot().player(player.getUniqueId());
        // Read before the unlocked check, although only the template branch uses it.
        final long accumulated = progression.currentAccumulatedMillis(player.getUniqueId());
        if (state.unlocked()) {
            player.sendMessage("Stealth is unlocked.");
            player.sendMessage(
                "Drink an invisibility potion and log out while invisible to conceal your next login."
            );
            return true;
        }

        final long target = settings.unlockThreshold().toMillis();
        // Clamped at zero, so 70 minutes accumulated against a 60-minute target shows 0 remaining,
        // not a negative value.
        final long remaining = Math.max(0L, target - accumulated);
        // Each placeholder is replaced literally wherever it appears. A template that leaves one
        // out simply omits that value.
        final String message = settings.progressMessage()
            .replace("{progress}", StealthProgressFormatter.duration(accumulated))
            .replace("{target}", StealthProgressFormatter.duration(target))
            .replace("{remaining}", StealthProgressFormatter.duration(remaining));
        player.sendMessage(message);
        return true;
    }
}
