/*
 * Acts as the Bukkit entry point: it reads settings, loads saved stealth state asynchronously and
 * only then builds the services, listeners, commands and repeating tasks. onEnable disables the
 * plugin on bad configuration or a failed load. Otherwise it hands the loaded manager to
 * finishInitialization on the main thread. onDisable reveals and ends every concealed online
 * player, stops progression tracking, and closes the state manager only if loading finished
 * successfully. The service fields stay null until initialization completes, which is why
 * onDisable checks them before use.
 */
package games.dmg.spigotstealth;

import com.comphenix.protocol.ProtocolLibrary;

import java.nio.file.Path;
import java.time.Clock;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class SpigotStealthPlugin extends JavaPlugin {
    private CompletableFuture<StealthStateManager> stateManagerFuture;
    private StealthSettings settings;
    private QualifyingInvisibilityService progression;
    private StealthSessionService sessions;
    private IdentityPresentation identityPresentation;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        try {
            // getValues(true) passes nested sections flattened into path keys. A parse failure
            // stops enabling here and leaves every other field null.
            settings = StealthSettings.from(getConfig().getValues(true));
        } catch (final IllegalArgumentException exception) {
            getLogger().severe("Invalid Spigot Stealth configuration: " + exception.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        final Path stateFile = getDataFolder().toPath().resolve("state.yml");
        stateManagerFuture = StealthStateManager.load(
            new YamlStealthStateRepository(stateFile)
        );
        // The load callback may run off the main thread, so both the disable and the wiring are
        // scheduled back onto it with runTask before the server API is used.
        stateManagerFuture.whenComplete((manager, failure) -> {
            if (failure != null) {
                getLogger().severe("Unable to load Spigot Stealth state: "
                    + rootMessage(failure));
                getServer().getScheduler().runTask(
                    this,
                    () -> getServer().getPluginManager().disablePlugin(this)
                );
                return;
            }
            getServer().getScheduler().runTask(this, () -> finishInitialization(manager));
        });
    }

    @Override
    public void onDisable() {
        if (identityPresentation != null && sessions != null) {
            for (final Player player : getServer().getOnlinePlayers()) {
                if (sessions.isConcealed(player.getUniqueId())) {
                    identityPresentation.reveal(player);
                    sessions.endConcealment(player.getUniqueId());
                }
            }
        }
        // join holds shutdown until stopAll finishes, so progression work completes before the
        // state manager is closed below.
        if (progression != null) {
            progression.stopAll().join();
        }
        // A load that is still running or that failed is skipped, since join would block or throw.
        if (stateManagerFuture != null
            && stateManagerFuture.isDone()
            && !stateManagerFuture.isCompletedExceptionally()) {
            stateManagerFuture.join().close();
        }
    }

    public StealthSettings settings() {
        return settings;
    }

    private void finishInitialization(final StealthStateManager manager) {
        // Asynchronous completions elsewhere use this to hop back onto the server thread through
        // the scheduler.
        final Consumer<Runnable> mainThread = runnable ->
            getServer().getScheduler().runTask(this, runnable);
        final BukkitUnlockNotifier notifier = new BukkitUnlockNotifier(
            getServer()::getPlayer,
            mainThread,
            settings.unlockedMessage()
        );
        progression = new QualifyingInvisibilityService(
            manager,
            settings.unlockThreshold(),
            System::nanoTime,
            notifier
        );
        sessions = new StealthSessionService(manager, progression);
        identityPresentation = new BukkitIdentityPresentation(
            getServer()::getOnlinePlayers,
            Objects.requireNonNull(
                getServer().getScoreboardManager(),
                "scoreboard manager"
            ).getMainScoreboard(),
            new ProtocolLibTabListController(ProtocolLibrary.getProtocolManager())
        );

        getServer().getPluginManager().registerEvents(
            new InvisibilityEffectListener(progression, Clock.systemUTC()),
            this
        );
        getServer().getPluginManager().registerEvents(
            new StealthSessionListener(
                sessions,
                identityPresentation,
                settings.concealedMessage()
            ),
            this
        );

        Objects.requireNonNull(getCommand("stealth"), "stealth command")
            .setExecutor(new StealthCommand(manager, progression, settings));
        final StealthAdministrationService administration =
            new StealthAdministrationService(
                manager,
                progression,
                identityPresentation,
                notifier,
                getServer()::getOnlinePlayers
            );
        final KnownPlayerResolver resolver = new KnownPlayerResolver(
            manager::snapshot,
            getServer()::getOnlinePlayers
        );
        Objects.requireNonNull(
            getCommand("stealthadmin"),
            "stealthadmin command"
        ).setExecutor(new StealthAdminCommand(
            administration,
            resolver,
            mainThread,
            getLogger()::info,
            settings.unlockThreshold()
        ));

        // Every 20 ticks, about one second at the normal rate, each actively tracked player's
        // progress is checkpointed. Failed saves are only logged.
        getServer().getScheduler().runTaskTimer(this, ignored -> {
            for (final UUID playerId : progression.activePlayerIds()) {
                logSaveFailure(progression.checkpoint(playerId));
            }
        }, 20L, 20L);
        // Presentation is refreshed once per second for every online observer, so newly joined
        // viewers also get the concealed view.
        getServer().getScheduler().runTaskTimer(this, ignored -> {
            for (final Player observer : getServer().getOnlinePlayers()) {
                identityPresentation.refreshForObserver(observer);
            }
        }, 20L, 20L);
        // A full save runs every 6,000 ticks, which is about five minutes at 20 ticks per second.
        getServer().getScheduler().runTaskTimer(this, ignored ->
            logSaveFailure(manager.save()), 6_000L, 6_000L);
        getLogger().info("Spigot Stealth enabled");
    }

    /**
     * Only attaches logging. The returned future is not awaited, so callers continue immediately.
     */
    private void logSaveFailure(final CompletableFuture<Void> save) {
        save.exceptionally(failure -> {
            getLogger().severe("Unable to save Spigot Stealth state: "
                + rootMessage(failure));
            return null;
        });
    }

    /**
     * Unwraps the CompletionException layers that CompletableFuture adds, so the log shows the
     * underlying cause. If that cause has no message, its simple class name is used instead.
     */
    private static String rootMessage(final Throwable throwable) {
        Throwable current = throwable;
        while (current instanceof CompletionException
            && current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null
            ? current.getClass().getSimpleName()
            : current.getMessage();
    }
}
