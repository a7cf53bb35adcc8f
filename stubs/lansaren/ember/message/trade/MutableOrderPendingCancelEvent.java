// Stand-in for the maker's ember trade message MutableOrderPendingCancelEvent.
package lansaren.ember.message.trade;

public class MutableOrderPendingCancelEvent extends AbstractOrderEvent implements OrderPendingCancelEvent {
}
