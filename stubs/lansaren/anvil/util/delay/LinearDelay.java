// Stand-in for the maker's anvil LinearDelay: delays start at initial and grow by step up to max.
package lansaren.anvil.util.delay;

public class LinearDelay implements Delay {

    private final long initial;
    private final long max;
    private final long step;
    private long next;

    public LinearDelay(final long initial, final long max, final long step) {
        this.initial = initial;
        this.max = max;
        this.step = step;
        this.next = initial;
    }

    @Override
    public long nextDelay() {
        final long delay = Math.min(next, max);
        next = Math.min(delay + step, max);
        return delay;
    }

    @Override
    public void reset() {
        next = initial;
    }
}
