// Stand-in for the maker's anvil IdleStrategy: what a worker thread does after a round of work.
package lansaren.anvil.util.concurrent.strategy;

public interface IdleStrategy {

    void idle(int workCount);
}
