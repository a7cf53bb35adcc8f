// Stand-in for the maker's OrderReplaceRequestJsonCodec: reads OrderReplaceRequest JSON into a MutableOrderReplaceRequest.
package lansaren.ember.message.trade;

public final class OrderReplaceRequestJsonCodec extends TradeMessageJsonCodec<OrderReplaceRequest, MutableOrderReplaceRequest> {

    public static final OrderReplaceRequestJsonCodec INSTANCE = new OrderReplaceRequestJsonCodec();

    private OrderReplaceRequestJsonCodec() {
        super("OrderReplaceRequest", MutableOrderReplaceRequest::new);
        orderFields();
        entryFields();
        field("originalOrderId", (p, m) -> m.setOriginalOrderId(parseTextValue(p)));
        field("correlationOrderId", (p, m) -> m.setCorrelationOrderId(parseTextValue(p)));
        field("externalOrderId", (p, m) -> m.setExternalOrderId(parseTextValue(p)));
    }
}
