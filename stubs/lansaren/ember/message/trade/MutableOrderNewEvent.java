// Stand-in for the maker's ember trade message MutableOrderNewEvent.
package lansaren.ember.message.trade;

public class MutableOrderNewEvent extends AbstractOrderEvent implements OrderNewEvent {
}
