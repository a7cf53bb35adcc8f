// Stand-in for the maker's anvil Delay: a retry delay policy.
package lansaren.anvil.util.delay;

public interface Delay {

    long nextDelay();

    void reset();
}
