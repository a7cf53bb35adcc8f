// Stand-in for the maker's ember trade message OrderEntryRequest.
package lansaren.ember.message.trade;

public interface OrderEntryRequest extends TradeApiMessage {

    boolean hasOrderId();

    CharSequence getOrderId();

    boolean hasSymbol();

    CharSequence getSymbol();

    boolean hasSide();

    boolean hasQuantity();

    long getQuantity();

    boolean hasOrderType();

    OrderType getOrderType();

    boolean hasLimitPrice();

    long getLimitPrice();

    boolean hasStopPrice();

    long getStopPrice();

    long getExchangeId();

    CharSequence getAccount();

    TimeInForce getTimeInForce();
}
