// Stand-in for the maker's ember trade message OrderPendingNewEvent.
package lansaren.ember.message.trade;

public interface OrderPendingNewEvent extends TradeApiMessage {
}
