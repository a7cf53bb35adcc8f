// Stand-in for the maker's ember trade message OrderTradeEvent.
package lansaren.ember.message.trade;

public interface OrderTradeEvent extends TradeApiMessage {

    CharSequence getOrderId();

    CharSequence getEventId();

    long getTradeQuantity();

    long getTradePrice();

    boolean hasSide();

    Side getSide();

    boolean hasSymbol();

    CharSequence getSymbol();

    boolean hasExchangeId();

    long getExchangeId();

    long getTradeDate();

    long getSettlementDate();

    long getSequenceNumber();
}
