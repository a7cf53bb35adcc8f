// Stand-in for the maker's ember trade message OrderMassStatusRequest.
package lansaren.ember.message.trade;

public interface OrderMassStatusRequest extends TradeApiMessage {
}
