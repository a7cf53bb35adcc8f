// Stand-in for the maker's TimeBase BaseEntry: the exchange of a market data entry.
package lansaren.timebase.api.messages.universal;

import lansaren.anvil.util.annotation.Alphanumeric;

public class BaseEntry implements BaseEntryInfo {

    @Alphanumeric
    private long exchangeId;

    @Override
    public long getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(final long exchangeId) {
        this.exchangeId = exchangeId;
    }
}
