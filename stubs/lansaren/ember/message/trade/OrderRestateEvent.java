// Stand-in for the maker's ember trade message OrderRestateEvent.
package lansaren.ember.message.trade;

public interface OrderRestateEvent extends TradeApiMessage {
}
