/*
 * Turns a cumulative counter into a delta per read.
 */
package lansaren.ember.monitor.impl.services.flowchart.model;

import lansaren.anvil.util.counter.ReadableCounter;

import javax.annotation.Nullable;

final class CounterBasedVolume {
    private final ReadableCounter counter;
    private long lastSeenValue;

    @Nullable
    static CounterBasedVolume create(ReadableCounter counter) {
        return counter != null ? new CounterBasedVolume(counter) : null;
    }

    CounterBasedVolume(ReadableCounter counter) {
        this.counter = counter;
        this.lastSeenValue = counter.getVolatile();
    }

    /**
     * Returns the change since the previous call or since construction, then stores the current
     * value. For example, 100 at creation and 130 now gives 30, and an immediate second call gives
     * 0; a drop in the counter gives a negative result.
     */
    double get() {
        final long currentValue = counter.getVolatile();
        double result = currentValue - lastSeenValue;
        lastSeenValue = currentValue;
        return result;
    }
}
