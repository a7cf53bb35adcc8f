// Stand-in for the maker's ember trade message OrderStatusRequest.
package lansaren.ember.message.trade;

public interface OrderStatusRequest extends TradeApiMessage {

    boolean hasOrderId();
}
