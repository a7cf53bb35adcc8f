// Stand-in for the maker's anvil BackoffIdleStrategy: when idle, spins, then yields, then parks with doubling periods.
package lansaren.anvil.util.concurrent.strategy;

import java.util.concurrent.locks.LockSupport;

public class BackoffIdleStrategy implements IdleStrategy {

    private final long maxSpins;
    private final long maxYields;
    private final long minParkNs;
    private final long maxParkNs;
    private long spins;
    private long yields;
    private long parkNs;

    public BackoffIdleStrategy() {
        this(10, 5, 1_000, 1_000_000);
    }

    public BackoffIdleStrategy(final long maxSpins, final long maxYields, final long minParkNs, final long maxParkNs) {
        this.maxSpins = maxSpins;
        this.maxYields = maxYields;
        this.minParkNs = Math.max(1, minParkNs);
        this.maxParkNs = Math.max(this.minParkNs, maxParkNs);
        this.parkNs = this.minParkNs;
    }

    @Override
    public void idle(final int workCount) {
        if (workCount > 0) {
            spins = 0;
            yields = 0;
            parkNs = minParkNs;
        } else if (spins < maxSpins) {
            spins++;
            Thread.onSpinWait();
        } else if (yields < maxYields) {
            yields++;
            Thread.yield();
        } else {
            LockSupport.parkNanos(parkNs);
            parkNs = Math.min(parkNs << 1, maxParkNs);
        }
    }
}
