// Stand-in for the maker's OrderMassStatusRequestJsonCodec: reads OrderMassStatusRequest JSON into a MutableOrderMassStatusRequest.
package lansaren.ember.message.trade;

public final class OrderMassStatusRequestJsonCodec extends TradeMessageJsonCodec<OrderMassStatusRequest, MutableOrderMassStatusRequest> {

    public static final OrderMassStatusRequestJsonCodec INSTANCE = new OrderMassStatusRequestJsonCodec();

    private OrderMassStatusRequestJsonCodec() {
        super("OrderMassStatusRequest", MutableOrderMassStatusRequest::new);
    }
}
