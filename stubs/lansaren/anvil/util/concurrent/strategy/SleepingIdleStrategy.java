// Stand-in for the maker's anvil SleepingIdleStrategy: when idle, sleeps for a fixed period.
package lansaren.anvil.util.concurrent.strategy;

import java.util.concurrent.locks.LockSupport;

public class SleepingIdleStrategy implements IdleStrategy {

    private final long sleepNs;

    public SleepingIdleStrategy(final long sleepNs) {
        this.sleepNs = sleepNs;
    }

    @Override
    public void idle(final int workCount) {
        if (workCount <= 0) {
            LockSupport.parkNanos(sleepNs);
        }
    }
}
