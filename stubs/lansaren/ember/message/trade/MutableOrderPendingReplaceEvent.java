// Stand-in for the maker's ember trade message MutableOrderPendingReplaceEvent.
package lansaren.ember.message.trade;

public class MutableOrderPendingReplaceEvent extends AbstractOrderEvent implements OrderPendingReplaceEvent {
}
