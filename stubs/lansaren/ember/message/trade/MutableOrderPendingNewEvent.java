// Stand-in for the maker's ember trade message MutableOrderPendingNewEvent.
package lansaren.ember.message.trade;

public class MutableOrderPendingNewEvent extends AbstractOrderEvent implements OrderPendingNewEvent {
}
