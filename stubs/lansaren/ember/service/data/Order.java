// Stand-in for the maker's ember order data Order (the engine's view of an order).
package lansaren.ember.service.data;

import lansaren.ember.message.trade.Side;

import java.util.Objects;

public class Order {

    private long sourceId = Long.MIN_VALUE;
    private String symbol;
    private Side side;
    private long exchangeId = Long.MIN_VALUE;

    public long getSourceId() {
        return sourceId;
    }

    public void setSourceId(final long sourceId) {
        this.sourceId = sourceId;
    }

    public CharSequence getSymbol() {
        return symbol;
    }

    public void setSymbol(final CharSequence symbol) {
        this.symbol = Objects.toString(symbol, null);
    }

    public Side getSide() {
        return side;
    }

    public void setSide(final Side side) {
        this.side = side;
    }

    public long getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(final long exchangeId) {
        this.exchangeId = exchangeId;
    }
}
