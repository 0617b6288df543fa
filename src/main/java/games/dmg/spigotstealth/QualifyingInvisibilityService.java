/*
 * Turns time spent invisible into saved progress and an unlock. start puts a nanoTime mark in
 * storedUntil and saves the wall-clock start. checkpoint adds the whole milliseconds since the
 * mark to accumulatedMillis and moves the mark forward. stop does the same, but drops the mark and
 * clears qualifyingSince. Every write goes through StealthStateManager.update, and the notifier
 * runs only after the save that first reaches the threshold completes.
 */
package games.dmg.spigotstealth;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

// Counts time spent invisible with nanoTime, so a wall-clock jump changes nothing.
public final class QualifyingInvisibilityService {
    private static final long NANOS_PER_MILLI = 1_000_000L;

    private final StealthStateManager stateManager;
    private final Duration unlockThreshold;
    private final LongSupplier nanoTime;
    private final Consumer<UUID> unlockNotifier;
    // The nanoTime up to which each qualifying player's time is stored.
    private final Map<UUID, Long> storedUntil = new ConcurrentHashMap<>();

    public QualifyingInvisibilityService(
        final StealthStateManager stateManager,
        final Duration unlockThreshold,
        final LongSupplier nanoTime,
        final Consumer<UUID> unlockNotifier
    ) {
        this.stateManager = Objects.requireNonNull(stateManager, "stateManager");
        this.unlockThreshold = Objects.requireNonNull(unlockThreshold, "unlockThreshold");
        this.nanoTime = Objects.requireNonNull(nanoTime, "nanoTime");
        this.unlockNotifier = Objects.requireNonNull(unlockNotifier, "unlockNotifier");
    }

    public void start(final UUID playerId, final Instant since) {
        // putIfAbsent makes a second start while counting a no-op, keeping the first mark and the
        // first qualifyingSince.
        if (storedUntil.putIfAbsent(playerId, nanoTime.getAsLong()) == null) {
            stateManager.update(state -> state.withPlayer(
                state.player(playerId).withQualifyingSince(since)));
        }
    }

    public long currentAccumulatedMillis(final UUID playerId) {
        final Long since = storedUntil.get(playerId);
        // Stored total plus unsaved time: with 5000 ms stored and a mark 2.5 s old it returns
        // 7500, and nothing is saved.
        return stateManager.snapshot().player(playerId).accumulatedMillis()
            + (since == null ? 0L : (nanoTime.getAsLong() - since) / NANOS_PER_MILLI);
    }

    public boolean isQualifying(final UUID playerId) {
        return storedUntil.containsKey(playerId);
    }

    public List<UUID> activePlayerIds() {
        // A copy, so stopAll can remove marks while going through them.
        return List.copyOf(storedUntil.keySet());
    }

    public CompletableFuture<Void> checkpoint(final UUID playerId) {
        return store(playerId, true);
    }

    public CompletableFuture<Void> stop(final UUID playerId) {
        return store(playerId, false);
    }

    public CompletableFuture<Void> stopAll() {
        return CompletableFuture.allOf(activePlayerIds().stream()
            .map(this::stop)
            .toArray(CompletableFuture[]::new));
    }

    private CompletableFuture<Void> store(final UUID playerId, final boolean keepCounting) {
        // remove is atomic, so of two calls racing on one player only one gets the mark and the
        // time is counted once; the other returns a completed future.
        final Long since = storedUntil.remove(playerId);
        if (since == null) {
            return CompletableFuture.completedFuture(null);
        }
        // Whole milliseconds only: 2,345,678 ns gives 2 ms, and the mark advances by 2,000,000 ns.
        final long elapsedMillis = (nanoTime.getAsLong() - since) / NANOS_PER_MILLI;
        if (keepCounting) {
            // The part of a millisecond not stored keeps running.
            storedUntil.put(playerId, since + elapsedMillis * NANOS_PER_MILLI);
        }
        // update applies the change on this thread before returning, so the flag is set before
        // thenRun reads it.
        final AtomicBoolean unlockedNow = new AtomicBoolean();
        return stateManager.update(state -> {
            final PlayerStealthState player = state.player(playerId);
            final long total = player.accumulatedMillis() + elapsedMillis;
            // True only on the call that crosses from locked to unlocked. With a 2000 ms
            // threshold, 1500 + 800 = 2300 sets it, and later calls already see unlocked.
            unlockedNow.set(!player.unlocked() && total >= unlockThreshold.toMillis());
            final PlayerStealthState stored = player.withProgress(
                total, player.unlocked() || unlockedNow.get());
            return state.withPlayer(keepCounting ? stored : stored.withQualifyingSince(null));
        }).thenRun(() -> {
            // thenRun is skipped when the save fails, so a failed save sends no unlock message.
            if (unlockedNow.get()) {
                unlockNotifier.accept(playerId);
            }
        });
    }
}
