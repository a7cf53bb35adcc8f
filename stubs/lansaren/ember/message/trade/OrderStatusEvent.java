// Stand-in for the maker's ember trade message OrderStatusEvent.
package lansaren.ember.message.trade;

public interface OrderStatusEvent extends TradeApiMessage {

    boolean isOrderUnknown();

    boolean isLastReport();
}
