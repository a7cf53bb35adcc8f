// Stand-in for the maker's OrderCancelRequestJsonCodec: reads OrderCancelRequest JSON into a MutableOrderCancelRequest.
package lansaren.ember.message.trade;

public final class OrderCancelRequestJsonCodec extends TradeMessageJsonCodec<OrderCancelRequest, MutableOrderCancelRequest> {

    public static final OrderCancelRequestJsonCodec INSTANCE = new OrderCancelRequestJsonCodec();

    private OrderCancelRequestJsonCodec() {
        super("OrderCancelRequest", MutableOrderCancelRequest::new);
        orderFields();
        field("requestId", (p, m) -> m.setRequestId(parseTextValue(p)));
    }
}
