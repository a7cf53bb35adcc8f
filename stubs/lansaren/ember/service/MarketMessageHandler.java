// Stand-in for the maker's ember MarketMessageHandler: takes the market messages a supplier polls.
package lansaren.ember.service;

import lansaren.qsrv.hf.pub.InstrumentMessage;

public interface MarketMessageHandler {

    void onMarketMessage(InstrumentMessage message);
}
