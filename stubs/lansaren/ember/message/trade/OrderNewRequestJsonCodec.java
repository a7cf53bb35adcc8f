// Stand-in for the maker's OrderNewRequestJsonCodec: reads OrderNewRequest JSON into a MutableOrderNewRequest.
package lansaren.ember.message.trade;

public final class OrderNewRequestJsonCodec extends TradeMessageJsonCodec<OrderNewRequest, MutableOrderNewRequest> {

    public static final OrderNewRequestJsonCodec INSTANCE = new OrderNewRequestJsonCodec();

    private OrderNewRequestJsonCodec() {
        super("OrderNewRequest", MutableOrderNewRequest::new);
        orderFields();
        entryFields();
        field("moduleKey", (p, m) -> m.setModuleKey(parseTextValue(p)));
        field("portfolioKey", (p, m) -> m.setPortfolioKey(parseTextValue(p)));
    }
}
