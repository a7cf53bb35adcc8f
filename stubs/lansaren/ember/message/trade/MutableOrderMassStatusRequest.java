// Stand-in for the maker's ember trade message MutableOrderMassStatusRequest.
package lansaren.ember.message.trade;

public class MutableOrderMassStatusRequest extends AbstractTradeMessage implements OrderMassStatusRequest {
}
