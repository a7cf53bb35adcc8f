// Stand-in for the maker's ember trade message OrderPendingCancelEvent.
package lansaren.ember.message.trade;

public interface OrderPendingCancelEvent extends TradeApiMessage {
}
