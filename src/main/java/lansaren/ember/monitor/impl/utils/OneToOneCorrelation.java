/*
 * Matches each request to a single response by string id. begin registers a future and then runs
 * the action. complete or fail removes the entry and settles the future, and a waiter whose get
 * times out or is interrupted also removes it, so a late reply is dropped.
 */
package lansaren.ember.monitor.impl.utils;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class OneToOneCorrelation<T> {

    private final ConcurrentHashMap<String, SelfRemovingFuture<T>> registry = new ConcurrentHashMap<>();

    public Future<T> begin(final String id, final Runnable action) {
        final SelfRemovingFuture<T> future = new SelfRemovingFuture<>(id);
        // A second begin with a live id gets an already failed future and its action never runs,
        // leaving the first request untouched.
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
            // An action that throws fails and unregisters the future before it is returned.
            fail(id, exception);
        }

        return future;
    }

    public void complete(final String id, final T response) {
        // Removal comes first, so only one of complete and fail settles a given future; calls for
        // unknown or already settled ids do nothing.
        final CompletableFuture<T> future = registry.remove(id);
        if (future != null) {
            future.complete(response);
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
                return super.get(timeout, unit);
            } catch (TimeoutException  | InterruptedException e) {
                registry.remove(id);
                throw e;
            }
        }

    }

}
