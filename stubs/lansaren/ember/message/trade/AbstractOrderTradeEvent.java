// Stand-in base for the maker's ember trade events (report, cancel, correct): the fill fields.
package lansaren.ember.message.trade;

import lansaren.ember.message.common.MessageJson;

public abstract class AbstractOrderTradeEvent extends AbstractOrderEvent {

    private long tradePrice = MessageJson.DECIMAL64_NULL;
    private long tradeQuantity = MessageJson.DECIMAL64_NULL;
    private long tradeDate = Long.MIN_VALUE;
    private long settlementDate = Long.MIN_VALUE;

    public long getTradePrice() {
        return tradePrice;
    }

    public void setTradePrice(final long tradePrice) {
        this.tradePrice = tradePrice;
    }

    public long getTradeQuantity() {
        return tradeQuantity;
    }

    public void setTradeQuantity(final long tradeQuantity) {
        this.tradeQuantity = tradeQuantity;
    }

    public long getTradeDate() {
        return tradeDate;
    }

    public void setTradeDate(final long tradeDate) {
        this.tradeDate = tradeDate;
    }

    public long getSettlementDate() {
        return settlementDate;
    }

    public void setSettlementDate(final long settlementDate) {
        this.settlementDate = settlementDate;
    }

    @Override
    protected void appendFields(final MessageJson json) {
        super.appendFields(json);
        json.decimal("tradePrice", tradePrice)
                .decimal("tradeQuantity", tradeQuantity)
                .timestamp("tradeDate", tradeDate)
                .timestamp("settlementDate", settlementDate);
    }
}
