/*
 * Counter that returns the same value from both getVolatile and getWeak; FakeGraphBuilder passes 1
 * to keep nodes enabled.
 */
package lansaren.ember.monitor.impl.services.flowchart.model;

import lansaren.anvil.util.counter.ReadableCounter;

class FixedCounter implements ReadableCounter {
    private final long value;

    FixedCounter(long value) {
        this.value = value;
    }

    @Override
    public long getVolatile() {
        return value;
    }

    public long getWeak() {
        return value;
    }
}
