/*
 * Turns the counters a CounterProvider exposes into sampled histories under the default profile.
 * The constructor gives each provided counter a descriptor and a handle. When the configuration
 * asks for it, each counter also gets a second series of rates computed from its readings. Once
 * per second, update reads every counter, adds its value and any rate to the histories, and sends
 * subscribers one-bucket increments for periods that just closed a bucket. subscribe first sends
 * full snapshots. Histories and the subscriber list are written and read under the subscribers
 * lock, which update, subscribe and unsubscribe all take.
 */
package lansaren.ember.monitor.impl.services.counter;

import com.typesafe.config.Config;

import lansaren.anvil.util.MutableInt;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.counter.ReadableCounter;
import lansaren.ember.monitor.impl.models.dto.counter.CounterDescriptorDto;
import lansaren.ember.monitor.impl.models.dto.counter.CounterHistoryDto;
import lansaren.ember.monitor.impl.models.dto.counter.CounterResolution;
import lansaren.ember.monitor.impl.providers.ConfigProvider;
import lansaren.ember.monitor.impl.providers.CounterProvider;
import lansaren.ember.monitor.impl.websockets.subscription.Subscription;
import lansaren.ember.util.ConfigUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Profile("default")
public class CounterServiceImpl implements CounterService {

    private static final int UPDATE_PERIOD = 1000; // ms

    /**
     * Read once from configuration in the constructor; it fixes the id layout that
     * isDerivativeCounter and getHandleIndex decode.
     */
    private final boolean addDerivativeCounters;
    private final ArrayList<Subscriber> subscribers = new ArrayList<>();
    private final ArrayList<CounterDescriptorDto> descriptors;
    private final ArrayList<CounterHandle> handles;


    @Autowired
    public CounterServiceImpl(CounterProvider provider, ConfigProvider configProvider) {
        this.addDerivativeCounters = getAddDerivativeCountersConfigOption(configProvider);

        ArrayList<CounterDescriptorDto> descriptors = new ArrayList<>();
        ArrayList<CounterHandle> handles = new ArrayList<>();

        // Hands out ids in provider order from inside the lambda. The lookups assume a counter's
        // id is twice its handle index when derivatives are on, and equal to the handle index
        // otherwise.
        MutableInt id = new MutableInt(-1);

        provider.forEach((label, counter) -> {
            CounterDescriptorDto descriptor = new CounterDescriptorDto();
            descriptor.setId(id.increment());
            descriptor.setLabel(label);
            descriptors.add(descriptor);

            String labelD1 = null;
            if (addDerivativeCounters) {
                int idD1 = id.increment();  // odd ids are reserved for derivative counters
                assert(idD1 % 2 == 1);
                // The odd id is taken whether or not a rate descriptor is added, which keeps base
                // ids even and the id-to-handle arithmetic intact.
                boolean addDerivative = addDerivativeForCounter(label);
                if(addDerivative) {
                    CounterDescriptorDto descriptorD1 = new CounterDescriptorDto();
                    descriptorD1.setId(idD1);
                    // The rate series is published under the base label with a -rate suffix.
                    labelD1 = label + "-rate";
                    descriptorD1.setLabel(labelD1);
                    descriptors.add(descriptorD1);
                }
            }

            CounterHandle handle = new CounterHandle(descriptor, counter, labelD1, addDerivativeCounters);
            handles.add(handle);
        });

        this.descriptors = descriptors;
        this.handles = handles;
    }

    private boolean getAddDerivativeCountersConfigOption(ConfigProvider configProvider) {
        Config config = configProvider.get();
        // Settings are bound from the monitor.service.counter section of the provided
        // configuration.
        final CounterServiceSettings settings = ConfigUtil.createBean(config, "monitor.service.counter", CounterServiceSettings.class);
        return settings.isAddDerivativeCounters();
    }

    // All sorts of criteria can be evaluated to include or exclude first
    // derivative counter from being included in the monitored set
    private boolean addDerivativeForCounter(String label) {
        return true;
    }

    @Override
    public List<CounterDescriptorDto> getDescriptors() {
        // Returns the list built in the constructor itself, not a copy.
        return descriptors;
    }

    @Override
    public Subscription subscribe(int[] ids, CounterResolution resolution, Consumer<CounterHistoryDto> callback) {
        Subscriber subscriber = new Subscriber(ids, resolution, callback);
        addSubscriber(subscriber);
        return () -> removeSubscriber(subscriber);
    }

    private void addSubscriber(Subscriber subscriber) {
        // Snapshot under the lock update also holds, so no increment goes out before the snapshot;
        // a failed snapshot adds no subscriber.
        synchronized (subscribers) {
            onSnapshot(subscriber);
            subscribers.add(subscriber);
        }
    }

    private void removeSubscriber(Subscriber subscriber) {
        synchronized (subscribers) {
            subscribers.remove(subscriber);
        }
    }

    private void onSnapshot(Subscriber subscriber) {
        for (int id : subscriber.ids) {
            // Ids decode as in getHandleIndex: with derivatives on, id 6 is handle 3's own series
            // and id 7 is its rate series.
            boolean isDerivativeCounter = isDerivativeCounter(id);
            int handleIndex = getHandleIndex(id, isDerivativeCounter);

            CounterHandle handle = handles.get(handleIndex);

            CounterResolution resolution = subscriber.resolution;

            // A rate id reads historyD1, which is created for every handle while derivatives are
            // on.
            CounterHistory history = isDerivativeCounter ? handle.historyD1 : handle.history;
            CounterHistory.Period period = history.getPeriod(resolution);

            Consumer<CounterHistoryDto> callback = subscriber.callback;
            CounterHistoryDto snapshot = new CounterHistoryDto();
            snapshot.setId(id);

            String label;
            if (isDerivativeCounter) {
                label = handle.labelD1;
            } else {
                label = handle.label;
            }
            snapshot.setLabel(label);
            snapshot.setTimestamps(period.getTimestamps());
            snapshot.setAvg(period.getAvg());
            // ONE_MINUTE snapshots leave min and max unset.
            if (resolution != CounterResolution.ONE_MINUTE) {
                snapshot.setMin(period.getMin());
                snapshot.setMax(period.getMax());
            }
            callback.accept(snapshot);
        }
    }

    private void onIncrement(Subscriber subscriber) {
        for (int id : subscriber.ids) {
            boolean isDerivativeCounter = isDerivativeCounter(id);
            int handleIndex = getHandleIndex(id, isDerivativeCounter);
            CounterHandle handle = handles.get(handleIndex);

            CounterResolution resolution = subscriber.resolution;
            CounterHistory history = isDerivativeCounter ? handle.historyD1 : handle.history;
            CounterHistory.Period period = history.getPeriod(resolution);
            Consumer<CounterHistoryDto> callback = subscriber.callback;
            // Only ticks that close a bucket in the chosen period produce an increment. A rate
            // history skips ticks without a rate, so it may close buckets on different ticks from
            // its base history.
            if (period.isCurrentBucketEmpty()) {
                CounterHistoryDto increment = new CounterHistoryDto();
                increment.setId(id);
                String label;
                if(isDerivativeCounter) {
                    label = handle.labelD1;
                } else {
                    label = handle.label;
                }
                increment.setLabel(label);
                increment.setTimestamps(new long[]{period.getLastTimestamp()});
                increment.setAvg(new long[]{period.getLastAvg()});
                if (resolution != CounterResolution.ONE_MINUTE) {
                    increment.setMin(new long[]{period.getLastMin()});
                    increment.setMax(new long[]{period.getLastMax()});
                }
                callback.accept(increment);
            }
        }
    }

    private boolean isDerivativeCounter(int id)
    {
        // Odd ids are rate series only when derivatives are on; otherwise every id is a base
        // counter.
        return addDerivativeCounters && id % 2 == 1;
    }

    private int getHandleIndex(int id, boolean isDerivativeCounter) {
        if(addDerivativeCounters)
        {
            // Both ids of a pair map to the same handle: 6 and 7 both give 3.
            return (isDerivativeCounter ? id - 1 : id) / 2;
        } else {
            // Non-adjusted 1-to-1 mapping of counters ids to corresponding entities
            return id;
        }
    }

    private int getDerivativeLabelIndex(int id)
    {
        return (id-1) / 2;
    }


    @Scheduled(fixedDelay = UPDATE_PERIOD)
    private void update() {
        // A single timestamp is taken per tick, before locking, and shared by every counter.
        @Timestamp long timestamp = SystemEpochClock.INSTANCE.time();
        synchronized (subscribers) {
            for (CounterHandle handle : handles) {
                ReadableCounter counter = handle.counter;
                CounterHistory history = handle.history;

                long value = counter.getVolatile();
                if (addDerivativeCounters) {
                    // The rate compares this reading with the newest completed bucket of the
                    // ONE_MINUTE period, read before this tick's value is added.
                    CounterHistory.Period period = history.getPeriod(CounterResolution.ONE_MINUTE);
                    long lastTimestamp = period.getLastTimestamp();
                    // A last timestamp of 0 means that period has completed no bucket yet, so no
                    // rate is recorded.
                    if (lastTimestamp > 0) {
                        long prevValue = period.getLastAvg();
                        long timeDiff = timestamp - lastTimestamp;
                        // A zero gap would divide by zero, so such a tick adds no rate point.
                        if (timeDiff > 0L) {
                            // Change per 1000 time units since that bucket: a reading of 5000, a
                            // bucket average of 2000 and a gap of 60000 give 3000 * 1000 / 60000 =
                            // 50.
                            long valueD1 = (value - prevValue) * 1000 / timeDiff;
                            handle.historyD1.add(timestamp, valueD1);
                        }
                    }
                }
                // The base value is added after the rate, so the rate above is measured against
                // the bucket as it was before this tick.
                history.add(timestamp, value);
            }

            int size = subscribers.size();
            for (int i = 0; i < size; i++) {
                Subscriber subscriber = subscribers.get(i);
                // Increments go out only after every counter has been sampled for this tick.
                onIncrement(subscriber);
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

        private final CounterHistory history = new CounterHistory();
        private final CounterHistory historyD1; // null indicates that we aren't creating a history for derivative counter

        private final int id;
        private final String label;
        private final String labelD1;

        private final ReadableCounter counter;


        public CounterHandle(CounterDescriptorDto descriptor, ReadableCounter counter, String labelD1, boolean addDerivativeCounters) {
            // The comparison reads as (labelD1 == null) != addDerivativeCounters, so labelD1 must
            // be non-null exactly when derivatives are on.
            assert(labelD1 == null != addDerivativeCounters);
            this.id = descriptor.getId();
            this.label = descriptor.getLabel();
            this.labelD1 = labelD1;

            this.counter = counter;

            historyD1 = addDerivativeCounters ? new CounterHistory() : null;
        }

    }
}
