/*
 * Serves made-up counter values under the mockup profile. The constructor registers six counters,
 * each with its own CounterHistory, and backfills a day of one-second ticks so every view starts
 * populated. A scheduled task then advances every counter once per second. For each subscriber it
 * sends a one-bucket increment whenever the subscribed period has just completed a bucket.
 * Subscribing first sends each requested counter's full history as a snapshot. After construction,
 * histories and the subscriber list change only under this object's lock, which subscribe,
 * unsubscribe and update take.
 */
package lansaren.ember.monitor.impl.services.counter;

import lansaren.anvil.util.annotation.Timestamp;
import lansaren.ember.monitor.impl.models.dto.counter.CounterDescriptorDto;
import lansaren.ember.monitor.impl.models.dto.counter.CounterHistoryDto;
import lansaren.ember.monitor.impl.models.dto.counter.CounterResolution;
import lansaren.ember.monitor.impl.services.fake.FakeBackendService;
import lansaren.ember.monitor.impl.websockets.subscription.Subscription;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.LongUnaryOperator;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Profile("mockup")
@Service
public class CounterServiceFake implements CounterService {

    private static final int UPDATE_PERIOD = 1000; // ms
    /**
     * 86400 ticks is exactly the widest period's 48 buckets of 1800 points and a whole multiple of
     * every other bucket size, so after backfill every period is full and no bucket is half done.
     */
    private static final int HISTORY_DEPTH = 60 * 60 * 24; // ticks

    private final ArrayList<CounterHandle> handles = new ArrayList<>();
    private final ArrayList<Subscriber> subscribers = new ArrayList<>();

    @Autowired
    public CounterServiceFake(FakeBackendService service) {
        // A counter's id is its position in handles, so the order of these calls sets the ids, and
        // onSnapshot and onIncrement look handles up by id directly.
        addCounter("Ember.TotalOrders", (operand) -> service.getTotalOrders());
        addCounter("Ember.ActiveOrders", (operand) -> service.getActiveOrders());
        addCounter("Ember.Rejects", (operand) -> service.getRejectsCount());

        // Random rates in [500, 1500) and [1000, 2000); these ignore the previous value passed in.
        addCounter("Ember.RequestRate", (operand) -> 500 + ThreadLocalRandom.current().nextLong(1000));
        addCounter("Ember.EventRate", (operand) -> 1000 + ThreadLocalRandom.current().nextLong(1000));

        // Adds one to the previous value, so this counter equals the number of ticks so far: 86400
        // right after backfill.
        addCounter("Ember.RunTime", (operand) -> operand + 1);

        addHistory();
    }

    @Override
    public List<CounterDescriptorDto> getDescriptors() {
        // Builds fresh descriptors on each call from the handle list, which does not change after
        // the constructor.
        return handles.stream()
                .map(handle -> {
                    CounterDescriptorDto dto = new CounterDescriptorDto();
                    dto.setId(handle.id);
                    dto.setLabel(handle.label);
                    return dto;
                })
                .collect(Collectors.toList());
    }

    @Override
    public Subscription subscribe(int[] ids, CounterResolution resolution, Consumer<CounterHistoryDto> callback) {
        Subscriber subscriber = new Subscriber(ids, resolution, callback);

        // The snapshot is sent under the same lock the scheduled update holds, so no increment can
        // come between sending its snapshot and adding the subscriber; a failed snapshot adds none.
        synchronized (this) {
            onSnapshot(subscriber);
            subscribers.add(subscriber);
        }

        // Unsubscribing takes the same lock, so it waits for an update in progress to finish
        // sending.
        return () -> {
            synchronized (this) {
                subscribers.remove(subscriber);
            }
        };
    }


    /**
     * fixedDelay counts from the end of one run to the start of the next, so ticks drift later by
     * however long each run takes.
     */
    @Scheduled(fixedDelay = UPDATE_PERIOD)
    private void update() {
        // One timestamp read before locking is shared by every counter in this tick.
        long now = System.currentTimeMillis();
        synchronized (this) {
            // Every counter is advanced before any increment is sent, so each subscriber sees all
            // its counters at the same tick.
            for (int i = 0; i < handles.size(); i++) {
                CounterHandle handle = handles.get(i);
                handle.update(now);
            }

            for (int i = 0; i < subscribers.size(); i++) {
                Subscriber subscriber = subscribers.get(i);
                onIncrement(subscriber);
            }
        }
    }

    private void onSnapshot(Subscriber subscriber) {
        for (int id : subscriber.ids) {
            // An id outside the handle list throws IndexOutOfBoundsException here, before anything
            // is sent for that id.
            CounterHandle handle = handles.get(id);

            CounterResolution resolution = subscriber.resolution;
            CounterHistory history = handle.history;
            CounterHistory.Period period = history.getPeriod(resolution);

            Consumer<CounterHistoryDto> callback = subscriber.callback;
            CounterHistoryDto snapshot = new CounterHistoryDto();
            snapshot.setId(handle.id);
            snapshot.setLabel(handle.label);
            snapshot.setTimestamps(period.getTimestamps());
            snapshot.setAvg(period.getAvg());
            // ONE_MINUTE snapshots carry only timestamps and averages; min and max are left unset.
            if (resolution != CounterResolution.ONE_MINUTE) {
                snapshot.setMin(period.getMin());
                snapshot.setMax(period.getMax());
            }
            callback.accept(snapshot);
        }
    }

    private void onIncrement(Subscriber subscriber) {
        for (int id : subscriber.ids) {
            CounterHandle handle = handles.get(id);

            CounterResolution resolution = subscriber.resolution;
            CounterHistory history = handle.history;
            CounterHistory.Period period = history.getPeriod(resolution);

            Consumer<CounterHistoryDto> callback = subscriber.callback;
            // Sends only on ticks that close a bucket of the subscribed period: every tick for
            // one-point buckets, every fifth tick for five-point buckets, and so on.
            if (period.isCurrentBucketEmpty()) {
                CounterHistoryDto increment = new CounterHistoryDto();
                increment.setId(handle.id);
                increment.setLabel(handle.label);
                increment.setTimestamps(new long[] { period.getLastTimestamp() });
                increment.setAvg(new long[] { period.getLastAvg() });
                if (resolution != CounterResolution.ONE_MINUTE) {
                    increment.setMin(new long[] { period.getLastMin() });
                    increment.setMax(new long[] { period.getLastMax() });
                }
                callback.accept(increment);
            }
        }
    }


    private void addCounter(String label, LongUnaryOperator function) {
        CounterHandle handle = new CounterHandle(handles.size(), label, function);
        handles.add(handle);
    }

    private void addHistory() {
        // Starting HISTORY_DEPTH ticks back puts the last backfilled point one period before now;
        // the product, 86,400,000, stays within int range.
        long start = System.currentTimeMillis() - UPDATE_PERIOD * HISTORY_DEPTH;
        for (int i = 0; i < HISTORY_DEPTH; i++) {
            // Handles are the inner loop, so all counters are backfilled on the same timestamps,
            // tick by tick.
            for (int j = 0; j < handles.size(); j++) {
                CounterHandle handle = handles.get(j);
                handle.update(start + (long) i * UPDATE_PERIOD);
            }
        }
    }

    private static final class Subscriber {
        private final int[] ids;
        private final CounterResolution resolution;
        private final Consumer<CounterHistoryDto> callback;

        public Subscriber(int[] ids, CounterResolution resolution, Consumer<CounterHistoryDto> callback) {
            this.ids = ids;
            this.resolution = resolution;
            this.callback = callback;
        }
    }

    private static final class CounterHandle {

        private final LongUnaryOperator function;

        private final CounterHistory history = new CounterHistory();

        private final int id;
        private final String label;
        private long value;

        public CounterHandle(int id, String label, LongUnaryOperator function) {
            this.id = id;
            this.label = label;
            this.function = function;
        }

        /**
         * Passes the previous value to the counter's function and records the result under the
         * given timestamp.
         */
        public void update(@Timestamp long now) {
            value = function.applyAsLong(value);
            history.add(now, value);
        }
    }
}
