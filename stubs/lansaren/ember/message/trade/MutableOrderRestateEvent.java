// Stand-in for the maker's ember trade message MutableOrderRestateEvent.
package lansaren.ember.message.trade;

public class MutableOrderRestateEvent extends AbstractOrderEvent implements OrderRestateEvent {
}
