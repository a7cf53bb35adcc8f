// Stand-in helper for the maker's trade message JSON codecs: the header, order and order entry fields.
package lansaren.ember.message.trade;

import lansaren.ember.message.common.MessageJsonCodec;

import java.util.function.Supplier;

abstract class TradeMessageJsonCodec<A, B extends A> extends MessageJsonCodec<A, B> {

    TradeMessageJsonCodec(final String type, final Supplier<B> factory) {
        super(type, factory);
        field("sequence", (p, m) -> trade(m).setSequence(parseLongValue(p)));
        field("sourceId", (p, m) -> trade(m).setSourceId(parseAlphanumericValue(p)));
        field("destinationId", (p, m) -> trade(m).setDestinationId(parseAlphanumericValue(p)));
        field("timestamp", (p, m) -> trade(m).setTimestamp(parseTimestampValue(p)));
        field("attributes", (p, m) -> trade(m).setAttributes(parseObjects(p, CustomAttributeJsonCodec.INSTANCE)));
    }

    final void orderFields() {
        field("orderId", (p, m) -> order(m).setOrderId(parseTextValue(p)));
        field("symbol", (p, m) -> order(m).setSymbol(parseTextValue(p)));
        field("side", (p, m) -> order(m).setSide(parseEnumValue(p, Side.class)));
        field("orderType", (p, m) -> order(m).setOrderType(parseEnumValue(p, OrderType.class)));
        field("quantity", (p, m) -> order(m).setQuantity(parseDecimalValue(p)));
        field("displayQuantity", (p, m) -> order(m).setDisplayQuantity(parseDecimalValue(p)));
        field("minQuantity", (p, m) -> order(m).setMinQuantity(parseDecimalValue(p)));
        field("limitPrice", (p, m) -> order(m).setLimitPrice(parseDecimalValue(p)));
        field("stopPrice", (p, m) -> order(m).setStopPrice(parseDecimalValue(p)));
        field("timeInForce", (p, m) -> order(m).setTimeInForce(parseEnumValue(p, TimeInForce.class)));
        field("expireTime", (p, m) -> order(m).setExpireTime(parseTimestampValue(p)));
        field("exchangeId", (p, m) -> order(m).setExchangeId(parseAlphanumericValue(p)));
        field("currency", (p, m) -> order(m).setCurrency(parseAlphanumericValue(p)));
        field("account", (p, m) -> order(m).setAccount(parseTextValue(p)));
        field("traderId", (p, m) -> order(m).setTraderId(parseTextValue(p)));
        field("reason", (p, m) -> order(m).setReason(parseTextValue(p)));
    }

    final void entryFields() {
        field("pegDifference", (p, m) -> entry(m).setPegDifference(parseDecimalValue(p)));
        field("traderGroup", (p, m) -> entry(m).setTraderGroup(parseTextValue(p)));
        field("party", (p, m) -> entry(m).setParty(parseTextValue(p)));
        field("clearingBroker", (p, m) -> entry(m).setClearingBroker(parseTextValue(p)));
        field("clearingAccount", (p, m) -> entry(m).setClearingAccount(parseTextValue(p)));
        field("flags", (p, m) -> entry(m).setFlags(parseIntValue(p)));
    }

    private static AbstractTradeMessage trade(final Object message) {
        return (AbstractTradeMessage) message;
    }

    private static AbstractOrderMessage order(final Object message) {
        return (AbstractOrderMessage) message;
    }

    private static MutableOrderEntryRequest entry(final Object message) {
        return (MutableOrderEntryRequest) message;
    }
}
