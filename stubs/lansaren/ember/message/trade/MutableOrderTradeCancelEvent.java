// Stand-in for the maker's ember trade message MutableOrderTradeCancelEvent.
package lansaren.ember.message.trade;

public class MutableOrderTradeCancelEvent extends AbstractOrderTradeEvent implements OrderTradeCancelEvent {
}
