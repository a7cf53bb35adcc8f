// Stand-in for the maker's anvil ReadableCounter: a read view of a counter value.
package lansaren.anvil.util.counter;

public interface ReadableCounter {

    long getVolatile();

    long getWeak();
}
