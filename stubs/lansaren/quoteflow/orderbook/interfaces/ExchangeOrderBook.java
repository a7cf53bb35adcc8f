// Stand-in for the maker's quoteflow ExchangeOrderBook: the book of one symbol at one exchange.
package lansaren.quoteflow.orderbook.interfaces;

import lansaren.timebase.api.messages.universal.PackageHeaderInfo;

public interface ExchangeOrderBook {

    /** The book as a snapshot: the bids from level 0, then the asks from level 0. */
    PackageHeaderInfo getL2Snapshot();

    long getExchangeId();
}
