/*
 * Holds the one current PersistentStealthState and saves it through the repository on a
 * single-thread executor made by load. update replaces the state under this object's lock and
 * queues a save of the result inside that lock, so saves run in update order. snapshot reads
 * without locking. close must come last: it waits for queued saves, then shuts the executor.
 */
package games.dmg.spigotstealth;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.UnaryOperator;

// Changes apply at once, in call order; loads and saves run in order on one background thread.
public final class StealthStateManager {
    private final YamlStealthStateRepository repository;
    private final ExecutorService io;
    private volatile PersistentStealthState state;

    private StealthStateManager(
        final YamlStealthStateRepository repository,
        final ExecutorService io,
        final PersistentStealthState state
    ) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.io = Objects.requireNonNull(io, "io");
        this.state = Objects.requireNonNull(state, "state");
    }

    public static CompletableFuture<StealthStateManager> load(
        final YamlStealthStateRepository repository
    ) {
        final ExecutorService io = Executors.newSingleThreadExecutor();
        // repository.load runs on the io thread, so the manager exists only after loading
        // finishes.
        return CompletableFuture.supplyAsync(
            () -> new StealthStateManager(repository, io, repository.load()), io);
    }

    public PersistentStealthState snapshot() {
        return state;
    }

    public synchronized CompletableFuture<Void> update(
        final UnaryOperator<PersistentStealthState> change
    ) {
        state = change.apply(state);
        return save();
    }

    public CompletableFuture<Void> save() {
        // Captures the state once, so this save writes that version even if later updates land
        // before it runs.
        final PersistentStealthState current = state;
        return CompletableFuture.runAsync(() -> repository.save(current), io);
    }

    public void close() {
        // An empty task is queued behind every pending save, and join blocks until they finish.
        CompletableFuture.runAsync(() -> { }, io).join();
        io.shutdown();
    }
}
