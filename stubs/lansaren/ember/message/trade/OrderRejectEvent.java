// Stand-in for the maker's ember trade message OrderRejectEvent.
package lansaren.ember.message.trade;

public interface OrderRejectEvent extends TradeApiMessage {
}
