// Stand-in for the maker's ember trade message OrderReplaceRejectEvent.
package lansaren.ember.message.trade;

public interface OrderReplaceRejectEvent extends TradeApiMessage {
}
