// Stand-in for the maker's ember trade message OrderReplaceEvent.
package lansaren.ember.message.trade;

public interface OrderReplaceEvent extends TradeApiMessage {
}
