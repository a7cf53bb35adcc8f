/*
 * Counter returning a random multiple of 100 from 100 to 900 on every read; volatile and weak
 * reads behave identically.
 */
package lansaren.ember.monitor.impl.services.flowchart.model;

import lansaren.anvil.util.counter.ReadableCounter;

import java.util.Random;

class RandomCounter implements ReadableCounter {

    private static final Random RND = new Random();

    @Override
    public long getVolatile() {
        return getWeak();
    }

    public long getWeak() {
        return (1 + RND.nextInt(9)) * 100L;
    }

}
