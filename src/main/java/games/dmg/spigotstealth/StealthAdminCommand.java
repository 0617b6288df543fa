/*
 * Handles the administrator command. After a permission check it either lists concealed online
 * players, or resolves a player argument through KnownPlayerResolver and runs status, grant or
 * reset against StealthAdministrationService. Grant and reset persist asynchronously, so their
 * replies and audit lines are sent from callbacks pushed back onto the main thread through
 * mainThread. Every path returns true, so Bukkit never prints the command's registered usage;
 * sendUsage supplies it instead.
 */
package games.dmg.spigotstealth;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public final class StealthAdminCommand implements CommandExecutor {
    private static final String PERMISSION = "spigotstealth.admin";

    private final StealthAdministrationService administration;
    private final KnownPlayerResolver resolver;
    private final Consumer<Runnable> mainThread;
    private final Consumer<String> auditLog;
    private final Duration unlockThreshold;

    public StealthAdminCommand(
        final StealthAdministrationService administration,
        final KnownPlayerResolver resolver,
        final Consumer<Runnable> mainThread,
        final Consumer<String> auditLog,
        final Duration unlockThreshold
    ) {
        this.administration = Objects.requireNonNull(
            administration,
            "administration"
        );
        this.resolver = Objects.requireNonNull(resolver, "resolver");
        this.mainThread = Objects.requireNonNull(mainThread, "mainThread");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
        this.unlockThreshold = Objects.requireNonNull(
            unlockThreshold,
            "unlockThreshold"
        );
    }

    @Override
    public boolean onCommand(
        final CommandSender sender,
        final Command command,
        final String label,
        final String[] arguments
    ) {
        // The permission is checked before any argument is read, so unauthorised senders learn
        // nothing about players.
        if (!sender.hasPermission(PERMISSION)) {
            sender.sendMessage("You do not have permission to administer Spigot Stealth.");
            return true;
        }
        // list takes no player, so it is matched before the two-argument check. With extra words
        // it falls through and ends in either a usage message or a player error.
        if (arguments.length == 1 && "list".equalsIgnoreCase(arguments[0])) {
            final List<String> names = administration.concealedOnlineNames();
            sender.sendMessage(
                names.isEmpty()
                    ? "No players are currently concealed."
                    : "Currently concealed: " + String.join(", ", names)
            );
            return true;
        }
        if (arguments.length < 2) {
            sendUsage(sender, label);
            return true;
        }

        final String operation = arguments[0].toLowerCase(Locale.ROOT);
        // The player is resolved before the operation is checked. An unknown operation given with
        // an unresolvable name therefore reports the player error, not usage.
        final KnownPlayerResolver.Resolution resolution = resolver.resolve(arguments[1]);
        if (resolution.status() != KnownPlayerResolver.Status.FOUND) {
            sender.sendMessage(resolution.status()
                == KnownPlayerResolver.Status.AMBIGUOUS
                ? "That player name is ambiguous; use a UUID."
                : "Unknown player. Use an exact known name or UUID.");
            return true;
        }
        final KnownPlayerResolver.KnownPlayer target = resolution.player();

        return switch (operation) {
            case "status" -> status(sender, target);
            case "grant" -> grant(sender, target);
            case "reset" -> reset(sender, label, arguments, target);
            default -> {
                sendUsage(sender, label);
                yield true;
            }
        };
    }

    private boolean status(
        final CommandSender sender,
        final KnownPlayerResolver.KnownPlayer target
    ) {
        final StealthAdministrationService.PlayerStatus status =
            administration.status(target.playerId());
        sender.sendMessage("Stealth status for "
            + displayName(target) + " (" + target.playerId() + "):");
        // Progress and threshold go through the same formatter, shown as accumulated/threshold,
        // and each flag is rendered as yes or no.
        sender.sendMessage("progress="
            + StealthProgressFormatter.duration(status.accumulatedMillis())
            + "/" + StealthProgressFormatter.duration(unlockThreshold.toMillis())
            + " unlocked=" + yesNo(status.unlocked())
            + " prepared=" + yesNo(status.preparedLogin())
            + " concealed=" + yesNo(status.concealed())
            + " qualifying=" + yesNo(status.qualifyingNow()));
        return true;
    }

    private boolean grant(
        final CommandSender sender,
        final KnownPlayerResolver.KnownPlayer target
    ) {
        final CompletableFuture<StealthAdministrationService.ChangeResult> grant =
            administration.grant(target.playerId(), target.name());
        // The future may complete on another thread, so the reply and audit entry run via
        // mainThread. On failure, nothing is written to the audit log.
        grant.whenComplete((result, failure) -> mainThread.accept(() -> {
            if (failure != null) {
                sender.sendMessage("Unable to persist the stealth grant; check the server log.");
                return;
            }
            sender.sendMessage(result.changed()
                ? "Stealth unlock granted to " + displayName(target) + "."
                : displayName(target) + " already has the stealth unlock.");
            // The changed flag is logged, so repeated grants to an already unlocked player are
            // still recorded as no-ops.
            auditLog.accept("stealthadmin grant administrator="
                + sender.getName() + " target=" + target.playerId()
                + " changed=" + result.changed());
        }));
        return true;
    }

    private boolean reset(
        final CommandSender sender,
        final String label,
        final String[] arguments,
        final KnownPlayerResolver.KnownPlayer target
    ) {
        // Reset wipes progress, so it demands a literal third word, confirm. Without it, the reply
        // echoes the exact command to retype, reusing the player text as given.
        if (arguments.length != 3 || !"confirm".equalsIgnoreCase(arguments[2])) {
            sender.sendMessage(
                "Confirm the complete reset with /" + label
                    + " reset " + arguments[1] + " confirm"
            );
            return true;
        }
        // onlinePlayer is null for targets known only from saved state, and then the service skips
        // revealing them.
        administration.reset(
            target.playerId(),
            target.name(),
            target.onlinePlayer()
        ).whenComplete((ignored, failure) -> mainThread.accept(() -> {
            if (failure != null) {
                sender.sendMessage("Unable to persist the stealth reset; check the server log.");
                return;
            }
            sender.sendMessage("Stealth reset complete for " + displayName(target) + ".");
            auditLog.accept("stealthadmin reset administrator="
                + sender.getName() + " target=" + target.playerId());
        }));
        return true;
    }

    private static void sendUsage(
        final CommandSender sender,
        final String label
    ) {
        sender.sendMessage("Usage: /" + label
            + " <status <player|uuid>|grant <player|uuid>|reset <player|uuid> confirm|list>");
    }

    private static String displayName(
        final KnownPlayerResolver.KnownPlayer player
    ) {
        // Players saved without a name are shown by UUID.
        return player.name() == null
            ? player.playerId().toString()
            : player.name();
    }

    private static String yesNo(final boolean value) {
        return value ? "yes" : "no";
    }
}
