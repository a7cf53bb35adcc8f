// Stand-in for the maker's ember trade message OrderCancelEvent.
package lansaren.ember.message.trade;

public interface OrderCancelEvent extends TradeApiMessage {
}
