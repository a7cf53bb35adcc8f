// Stand-in for the maker's ember trade message MutableOrderTradeCorrectEvent.
package lansaren.ember.message.trade;

public class MutableOrderTradeCorrectEvent extends AbstractOrderTradeEvent implements OrderTradeCorrectEvent {
}
