// Stand-in for the maker's ember trade message MutableOrderCancelEvent.
package lansaren.ember.message.trade;

public class MutableOrderCancelEvent extends AbstractOrderEvent implements OrderCancelEvent {
}
