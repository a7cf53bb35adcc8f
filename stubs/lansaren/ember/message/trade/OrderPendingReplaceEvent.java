// Stand-in for the maker's ember trade message OrderPendingReplaceEvent.
package lansaren.ember.message.trade;

public interface OrderPendingReplaceEvent extends TradeApiMessage {
}
