// Stand-in for the maker's ember trade message OrderTradeCorrectEvent.
package lansaren.ember.message.trade;

public interface OrderTradeCorrectEvent extends OrderTradeEvent {
}
