/*
 * Exposes the process counters read from the counter file and publishes each one as a Micrometer
 * gauge. The constructor walks the reader once, wrapping every counter and keeping it both in a
 * list, in reader order, and in a map keyed by label, while registering a gauge for each. find and
 * forEach answer from those collections, and get hands out the reader itself. At shutdown the
 * gauges are removed before the reader is closed.
 */
package lansaren.ember.monitor.impl.providers;

import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.counter.CounterReader;
import lansaren.anvil.util.counter.ReadableCounter;
import lansaren.ember.app.EmberAppInfo;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.annotation.PreDestroy;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class CounterProvider implements Supplier<CounterReader> {
    private final MeterRegistry                         meterRegistry;
    /**
     * Every gauge registered here, kept so destroy can remove and close each one.
     */
    private final ArrayList<Meter>                      meters = new ArrayList<>();
    private final CounterReader                         reader;
    /**
     * Counters in the order the reader reported them, for forEach. Duplicate labels all stay in
     * this list, while the map keeps only the last one put.
     */
    private final ArrayList<CounterHandle>              list;
    private final HashMap<String, ReadableCounter>      map;

    public CounterProvider(MeterRegistry meterRegistry) {
        // Must be assigned before the loop below, because registerMeter uses it for every counter.
        this.meterRegistry = meterRegistry;

        CounterReader                       reader = new CounterReader(EmberAppInfo.COUNTER_FILE);
        ArrayList<CounterHandle>            list = new ArrayList<>();
        HashMap<String, ReadableCounter>    map = new HashMap<>();

        reader.forEach((counterId, label) -> {
            ReadableCounter     counter = reader.newCounter(counterId);
            CounterHandle       handle = new CounterHandle(label, counter);

            list.add(handle);
            map.put(label, counter);

            registerMeter(label, counter);
        });

        this.reader = reader;
        this.list = list;
        this.map = map;
    }

    /**
     * For a label with a known prefix and a second dot, the middle segment moves into a tag.
     * Algorithm.MyAlgo.Orders gives indexes 10 and 16, so the gauge is named Algorithm.Orders and
     * tagged algorithm=MyAlgo. Any other label, including Algorithm.Foo with no second dot,
     * becomes a gauge named by the full label.
     */
    private void registerMeter(String label, ReadableCounter counter) {
        String      objectType = getObjectType(label);
        if (objectType != null) {
            int     nameStart = label.indexOf(".") + 1;
            int     nameEnd = label.indexOf(".", nameStart);
            if (nameStart > 0 && nameEnd > 0) {
                String      objectName = label.substring(nameStart, nameEnd);
                String      metricName = label.substring(0, nameStart) + label.substring(nameEnd + 1);

                // The gauge reads getVolatile on each poll. Micrometer gauges hold their object
                // weakly by default, so the list and map keep the counters reachable.
                meters.add(Gauge.builder(metricName, counter, ReadableCounter::getVolatile)
                    .tag(objectType, objectName).register(meterRegistry));
                return;
            }
        }
        meters.add(Gauge.builder(label, counter, ReadableCounter::getVolatile)
            .register(meterRegistry));
    }

    /**
     * Returns the tag key for the three recognized prefixes, matched case-sensitively, or null for
     * any other label.
     */
    private static String getObjectType(String label) {
        if (label.startsWith("Algorithm."))
            return "algorithm";
        if (label.startsWith("TradeConnector."))
            return "connector";
        if (label.startsWith("TradeGateway."))
            return "gateway";
        return null;
    }

    /**
     * Removes each gauge from the registry, closes it, then empties the list, so a repeated call
     * does nothing more.
     */
    private void unregisterMeters() {
        for (Meter meter : meters) {
            meterRegistry.remove(meter);
            meter.close();
        }
        meters.clear();
    }

    @Override
    public CounterReader get() {
        return reader;
    }

    /**
     * An unknown label throws instead of returning null, so callers get either a counter or an
     * exception.
     */
    public ReadableCounter find(String label) {
        ReadableCounter counter = map.get(label);
        if (counter == null)
            throw new IllegalArgumentException("Can't find a counter with the label: " + label);
        return counter;
    }

    public void forEach(BiConsumer<String, ReadableCounter> consumer) {
        // Visits counters in reader order with an indexed loop and no iterator.
        for (int i = 0, size = list.size(); i < size; i++) {
            CounterHandle       handle = list.get(i);
            consumer.accept(handle.label, handle.counter);
        }
    }

    /**
     * Runs when the container destroys the bean. Gauges are removed first, so none stays
     * registered over counters whose reader is being closed.
     */
    @PreDestroy
    private void destroy() {
        unregisterMeters();
        CloseHelper.close(reader);
    }

    private static final class CounterHandle {
        private final String label;
        private final ReadableCounter counter;

        public CounterHandle(String label, ReadableCounter counter) {
            this.label = label;
            this.counter = counter;
        }
    }
}
