// Stand-in for the maker's ember trade message OrderCancelRejectEvent.
package lansaren.ember.message.trade;

public interface OrderCancelRejectEvent extends TradeApiMessage {
}
