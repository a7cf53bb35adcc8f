// Stand-in for the maker's ember trade message OrderCancelRequest.
package lansaren.ember.message.trade;

public interface OrderCancelRequest extends TradeApiMessage {

    boolean hasOrderId();

    CharSequence getOrderId();

    CharSequence getRequestId();

    CharSequence getSymbol();

    long getExchangeId();

    CharSequence getAccount();

    OrderType getOrderType();

    long getQuantity();
}
