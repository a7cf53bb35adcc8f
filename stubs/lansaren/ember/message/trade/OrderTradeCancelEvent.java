// Stand-in for the maker's ember trade message OrderTradeCancelEvent.
package lansaren.ember.message.trade;

public interface OrderTradeCancelEvent extends OrderTradeEvent {
}
