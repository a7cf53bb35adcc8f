// Stand-in for the maker's ember trade message MutableOrderRejectEvent.
package lansaren.ember.message.trade;

public class MutableOrderRejectEvent extends AbstractOrderEvent implements OrderRejectEvent {
}
