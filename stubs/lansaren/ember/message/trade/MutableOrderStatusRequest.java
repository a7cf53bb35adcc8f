// Stand-in for the maker's ember trade message MutableOrderStatusRequest.
package lansaren.ember.message.trade;

public class MutableOrderStatusRequest extends AbstractOrderMessage implements OrderStatusRequest {
}
