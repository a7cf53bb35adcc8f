/*
 * Matches one request to a stream of responses by string id. begin registers a future and then
 * runs the action that sends the request. Each partial call folds a response into that future's
 * accumulator. complete removes the entry, applies a last function to the accumulator and
 * completes the future with its result. fail, or a waiter whose get times out or is interrupted,
 * removes the entry early, and later responses for that id are then dropped.
 */
package lansaren.ember.monitor.impl.utils;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

public final class OneToManyCorrelation<T> {

    /**
     * Marker written into the accumulator once the future is settled, so a partial that raced with
     * complete leaves the result alone.
     */
    private static final Object TOMB = new Object();

    private final ConcurrentHashMap<String, SelfRemovingFuture<T>> registry = new ConcurrentHashMap<>();

    public Future<T> begin(final String id, final Runnable action) {
        final SelfRemovingFuture<T> future = new SelfRemovingFuture<>(id);
        // Registering before the action runs lets a response that arrives during the action find
        // its future. On a duplicate id the action is not run, the existing request is untouched,
        // and the caller gets an already failed future.
        final SelfRemovingFuture<T> previous = registry.putIfAbsent(id, future);
        if (previous != null) {
            final CompletableFuture<T> duplicate = new CompletableFuture<>();
            duplicate.completeExceptionally(new IllegalArgumentException("Duplicate id: " + id));
            return duplicate;
        }

        try {
            if (action != null) {
                action.run();
            }
        } catch (Throwable exception) {
            // The returned future is then already failed and no longer registered.
            fail(id, exception);
        }

        return future;
    }

    public void partial(final String id, final Function<T, T> function) {
        final SelfRemovingFuture<T> future = registry.get(id);
        if (future != null) {
            // A partial can fetch the future just before complete removes it. The lock and the
            // marker check make it see the settled state rather than alter a delivered result. The
            // accumulator starts as null, so the first function receives null.
            synchronized (future) {
                final T accumulator = future.accumulator;
                if (accumulator != TOMB) { // catch up scenario.. a sub message late  after final message
                    future.accumulator = function.apply(accumulator);
                }
            }
        }
    }

    public void complete(final String id, final Function<T, T> function) {
        final SelfRemovingFuture<T> future = registry.remove(id);
        if (future != null) {
            synchronized (future) {
                final T accumulator = future.accumulator;
                future.accumulator = (T) TOMB;
                // A function that throws fails the future, so its waiters see the error.
                try {
                    // The function gets the accumulator as it stood, which is null if no partial
                    // arrived.
                    future.complete(function.apply(accumulator));
                } catch (Throwable exception) {
                    future.completeExceptionally(exception);
                }
            }
        }
    }

    public void fail(final String id, final Throwable exception) {
        final CompletableFuture<T> future = registry.remove(id);
        if (future != null) {
            future.completeExceptionally(exception);
        }
    }

    private final class SelfRemovingFuture<E> extends CompletableFuture<E> {

        private final String id;
        private E accumulator;

        public SelfRemovingFuture(final String id) {
            this.id = id;
        }

        @Override
        public E get() throws InterruptedException, ExecutionException {
            try {
                return super.get();
            } catch (InterruptedException e) {
                registry.remove(id);
                throw e;
            }
        }

        @Override
        public E get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            try {
                // A timeout here unregisters the id without completing the future, so later
                // responses are ignored and the id can be begun again.
                return super.get(timeout, unit);
            } catch (TimeoutException | InterruptedException  e) {
                registry.remove(id);
                throw e;
            }
        }

    }

}
