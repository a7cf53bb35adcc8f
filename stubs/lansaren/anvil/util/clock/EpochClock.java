// Stand-in for the maker's anvil EpochClock: a source of epoch milliseconds.
package lansaren.anvil.util.clock;

public interface EpochClock {

    long time();
}
