// Stand-in for the maker's ember MarketSupplier: a source of market messages, polled by its owner's thread.
package lansaren.ember.service.algorithm;

import lansaren.ember.service.MarketMessageHandler;

public interface MarketSupplier {

    void open();

    void close();

    /** Hands up to limit new messages to the handler and returns how many it handed on. */
    int poll(MarketMessageHandler handler, int limit);
}
