// Stand-in for the maker's anvil NoOpCounterFactory: a counter factory that keeps no counters.
package lansaren.anvil.util.counter;

public final class NoOpCounterFactory {

    public static final NoOpCounterFactory INSTANCE = new NoOpCounterFactory();

    private NoOpCounterFactory() {
    }
}
