/*
 * Runs a background loop that delivers snapshots of a fixed list of projections to subscribers.
 * Callers on any thread enqueue add and remove commands on a many-to-one queue, and only doWork
 * drains that queue and touches the per-projection subscription containers. A new subscriber waits
 * in a pending map until the pass after its command is drained. It then receives one full visitAll
 * snapshot and moves to the active map. Active subscribers receive visitUpdated results about
 * every three seconds. open starts the runner thread and close stops it.
 */
package lansaren.ember.monitor.impl.services.position;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.anvil.util.concurrent.NamedThreadFactory;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.strategy.BackoffIdleStrategy;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.ember.monitor.impl.models.converters.Converters;
import lansaren.ember.service.oms.position.Projection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.agrona.collections.Long2ObjectHashMap;
import org.agrona.concurrent.ManyToOneConcurrentArrayQueue;
import org.agrona.concurrent.QueuedPipe;

public class PositionServiceWorker<T> extends AbstractWorker
        implements Disposable
{
    /**
     * 3000 ms between periodic pushes to active subscribers.
     */
    private static final long UPDATE_INTERVAL = TimeUnit.SECONDS.toMillis(3);

    private final EpochClock clock = SystemEpochClock.INSTANCE;
    private final SnapshotVisitor<T> visitor;
    /**
     * Bounded to 1024 queued commands, filled by subscribe and unsubscribe calls from any thread.
     */
    private final QueuedPipe<Command> commandQueue = new ManyToOneConcurrentArrayQueue<>(1024);
    /**
     * incrementAndGet makes the first id 1. Ids are unique within this worker and key both
     * container maps.
     */
    private final AtomicLong subscriptionId = new AtomicLong();
    private final List<SubscriptionContainer<T>> containers;

    /**
     * Long.MIN_VALUE makes the first pollSubscriptions pass due immediately.
     */
    private long nextUpdateTime = Long.MIN_VALUE;
    private final WorkerRunner runner;

    public PositionServiceWorker(Projection[] projections, SnapshotVisitor<T> visitor) {
        this.visitor = visitor;
        // One container per projection, in array order. A container's index is the projectionId
        // stored in each of its subscriptions.
        this.containers = new ArrayList<>(projections.length);

        for (Projection projection : projections) {
            containers.add(new SubscriptionContainer<>(projection));
        }

        // The idle strategy is built from a 500 ms interval, so an idle loop waits on that scale
        // between doWork calls rather than spinning.
        long intervalNs = TimeUnit.MILLISECONDS.toNanos(500);
        IdleStrategy idleStrategy = new BackoffIdleStrategy(0, 0, intervalNs, intervalNs);

        runner = new WorkerRunner(new NamedThreadFactory("Position Service Worker"), this, idleStrategy);
    }

    public void open() {
        runner.open();
    }

    @Override
    public void close() {
        runner.close();
    }

    public Subscription<T> subscribe(Projection projection, Consumer<T> subscriber) {
        // Linear search by equals, returning −1 when the projection is not in the list given to
        // the constructor.
        int projectionId = getContainerIndex(projection);
        if (projectionId < 0) {
            throw new IllegalArgumentException("Position Service doesn't have projection: " + projection);
        }
        long subscriptionId = this.subscriptionId.incrementAndGet();
        Subscription<T> subscription = new Subscription<>(this, subscriptionId, projectionId, subscriber);
        // The subscription is returned before the worker registers it. An unsubscribe issued later
        // from the same thread is queued behind this add.
        commandQueue.add(new AddSubscriptionCommand(subscription));
        return subscription;
    }

    public void unsubscribe(Subscription<T> subscription) {
        commandQueue.add(new RemoveSubscriptionCommand(subscription));
    }

    @Override
    public int doWork() {
        // Pending subscriptions are only created by commands, so they are scanned only when at
        // least one command ran.
        int workDone = pollCommandQueue();
        if (workDone != 0) {
            workDone+= pollPendingSubscriptions();
        }

        // Called on every loop, but it only does work once the update interval has elapsed.
        workDone+= pollSubscriptions();
        return workDone;
    }

    private int pollCommandQueue() {
        return commandQueue.drain(this::onCommand);
    }

    private int pollPendingSubscriptions() {
        int workDone = 0;

        for (SubscriptionContainer<T> container : containers) {
            if (container.hasPendingSubscriptions()) {
                // One visitAll per projection serves every pending subscriber of that projection.
                T snapshot = visitor.visitAll(container.projection);
                container.onSnapshot(snapshot);
                workDone+= 1;
            }
        }

        return workDone;
    }

    private int pollSubscriptions() {
        int workDone = 0;

        long now = clock.time();
        if (now >= nextUpdateTime) {
            // The next deadline is measured from now, not from the old deadline, so a late pass
            // causes no catch-up burst. For example, a pass at now=10000 sets the next deadline to
            // 13000.
            nextUpdateTime = now + UPDATE_INTERVAL;

            for (SubscriptionContainer<T> container : containers) {
                if (container.hasSubscriptions()) {
                    // The same increment object goes to every active subscriber. With the visitors
                    // in PositionServiceImpl, that object is refilled on the next pass.
                    T increment = visitor.visitUpdated(container.projection);
                    container.onIncrement(increment);
                    workDone+= 1;
                }
            }
        }

        return workDone;
    }

    private int getContainerIndex(Projection projection) {
        final int len = containers.size();
        for (int i = 0; i < len; i++) {
            if (projection.equals(containers.get(i).projection)) {
                return i;
            }
        }
        return -1;
    }

    //
    // Command
    //

    private interface Command {
        void execute();
    }

    private class AddSubscriptionCommand implements Command {
        private final Subscription<T> subscription;

        public AddSubscriptionCommand(Subscription<T> subscription ) {
            this.subscription = subscription;
        }

        @Override
        public void execute() {
            // projectionId is the container index found by getContainerIndex when the subscription
            // was created.
            containers.get(subscription.projectionId).add(subscription);
        }
    }

    private class RemoveSubscriptionCommand implements Command {
        private final Subscription<T> subscription;

        public RemoveSubscriptionCommand(Subscription<T> subscription ) {
            this.subscription = subscription;
        }
        @Override
        public void execute() {
            containers.get(subscription.projectionId).remove(subscription);
        }
    }

    private void onCommand(Command command) {
        command.execute();
    }

    //
    // Subscription
    //

    private static final class Subscription<T> implements lansaren.ember.monitor.impl.websockets.subscription.Subscription {
        private final PositionServiceWorker<T> worker;
        private final long subscriptionId;
        private final int projectionId;
        private final Consumer<T> subscriber;

        public Subscription(PositionServiceWorker<T> worker, long subscriptionId, int projectionId, Consumer<T> subscriber) {
            this.worker = worker;
            this.subscriptionId = subscriptionId;
            this.projectionId = projectionId;
            this.subscriber = subscriber;
        }

        @Override
        public void onUnsubscribe() {
            // Removal is only queued, so the consumer can still receive a call until the worker
            // drains the command.
            worker.unsubscribe(this);
        }

        public void onSnapshot(T snapshot) {
            subscriber.accept(snapshot);
        }

        public void onIncrement(T snapshot) {
            subscriber.accept(snapshot);
        }
    }

    //
    // Subscription Container
    //

    private static final class SubscriptionContainer<T> {
        private final Long2ObjectHashMap<Subscription<T>> subscriptions = new Long2ObjectHashMap<>();
        private final Long2ObjectHashMap<Subscription<T>> pendingSubscriptions = new Long2ObjectHashMap<>();
        private final Projection projection;

        public SubscriptionContainer(Projection projection) {
            this.projection = projection;
        }

        public void add(Subscription<T> subscription) {
            long id = subscription.subscriptionId;
            pendingSubscriptions.put(id, subscription);
        }

        /**
         * Checks active subscriptions first, then pending ones, so unsubscribing before the first
         * snapshot cancels it.
         */
        public void remove(Subscription<T> subscription) {
            long id = subscription.subscriptionId;
            if (subscriptions.remove(id) == null) {
                pendingSubscriptions.remove(id);
            }
        }

        public boolean hasSubscriptions() {
            return subscriptions.size() > 0;
        }

        public boolean hasPendingSubscriptions() {
            return pendingSubscriptions.size() > 0;
        }

        /**
         * Each pending subscriber gets the snapshot before it joins the active map, then the
         * pending map is emptied. Increments start on the next timed pass.
         */
        public void onSnapshot(T snapshot) {
            for (Subscription<T> subscription : pendingSubscriptions.values()) {
                subscription.onSnapshot(snapshot);
                subscriptions.put(subscription.subscriptionId, subscription);
            }

            pendingSubscriptions.clear();
        }

        public void onIncrement(T increment) {
            for (Subscription<T> subscription : subscriptions.values()) {
                subscription.onIncrement(increment);
            }
        }
    }

    //
    // Snapshot Visitor
    //

    public static abstract class SnapshotVisitor<T> {
        public abstract T visitAll(Projection projection);
        public abstract T visitUpdated(Projection projection);

        public static String formatPositionValue(@Decimal long value) {
            return Converters.format(value);
        }

        public static String formatPositionLimit(@Decimal long value) {
            // A negative limit maps to null, so the client shows no limit. Zero and positive
            // values are formatted.
            return Decimal64Utils.isNonNegative(value) ? Converters.format(value) : null; // no limit
        }
    }
}
