// Stand-in for the maker's OrderStatusRequestJsonCodec: reads OrderStatusRequest JSON into a MutableOrderStatusRequest.
package lansaren.ember.message.trade;

public final class OrderStatusRequestJsonCodec extends TradeMessageJsonCodec<OrderStatusRequest, MutableOrderStatusRequest> {

    public static final OrderStatusRequestJsonCodec INSTANCE = new OrderStatusRequestJsonCodec();

    private OrderStatusRequestJsonCodec() {
        super("OrderStatusRequest", MutableOrderStatusRequest::new);
        orderFields();
    }
}
