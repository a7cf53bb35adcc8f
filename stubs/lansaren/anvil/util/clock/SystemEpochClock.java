// Stand-in for the maker's anvil SystemEpochClock: epoch milliseconds from the system clock.
package lansaren.anvil.util.clock;

public final class SystemEpochClock implements EpochClock {

    public static final SystemEpochClock INSTANCE = new SystemEpochClock();

    private SystemEpochClock() {
    }

    @Override
    public long time() {
        return System.currentTimeMillis();
    }
}
