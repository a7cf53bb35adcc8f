// Stand-in for the maker's ember trade message OrderNewEvent.
package lansaren.ember.message.trade;

public interface OrderNewEvent extends TradeApiMessage {
}
