// Stand-in for the maker's ember trade message MutableOrderReplaceEvent.
package lansaren.ember.message.trade;

public class MutableOrderReplaceEvent extends AbstractOrderEvent implements OrderReplaceEvent {
}
