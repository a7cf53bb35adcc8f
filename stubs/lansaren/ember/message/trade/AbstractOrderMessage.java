// Stand-in base for the maker's ember order requests and events: the order fields they share.
package lansaren.ember.message.trade;

import lansaren.ember.message.common.MessageJson;

import java.util.Objects;

public abstract class AbstractOrderMessage extends AbstractTradeMessage {

    private String orderId;
    private String symbol;
    private Side side;
    private OrderType orderType;
    private long quantity = MessageJson.DECIMAL64_NULL;
    private long displayQuantity = MessageJson.DECIMAL64_NULL;
    private long minQuantity = MessageJson.DECIMAL64_NULL;
    private long limitPrice = MessageJson.DECIMAL64_NULL;
    private long stopPrice = MessageJson.DECIMAL64_NULL;
    private TimeInForce timeInForce;
    private long expireTime = Long.MIN_VALUE;
    private long exchangeId = Long.MIN_VALUE;
    private long currency = Long.MIN_VALUE;
    private String account;
    private String traderId;
    private String reason;

    public CharSequence getTraderId() {
        return traderId;
    }

    public CharSequence getReason() {
        return reason;
    }

    public boolean hasOrderId() {
        return orderId != null;
    }

    public CharSequence getOrderId() {
        return orderId;
    }

    public void setOrderId(final CharSequence orderId) {
        this.orderId = Objects.toString(orderId, null);
    }

    public boolean hasSymbol() {
        return symbol != null;
    }

    public CharSequence getSymbol() {
        return symbol;
    }

    public void setSymbol(final CharSequence symbol) {
        this.symbol = Objects.toString(symbol, null);
    }

    public boolean hasSide() {
        return side != null;
    }

    public Side getSide() {
        return side;
    }

    public void setSide(final Side side) {
        this.side = side;
    }

    public boolean hasOrderType() {
        return orderType != null;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(final OrderType orderType) {
        this.orderType = orderType;
    }

    public boolean hasQuantity() {
        return quantity != MessageJson.DECIMAL64_NULL;
    }

    public long getQuantity() {
        return quantity;
    }

    public void setQuantity(final long quantity) {
        this.quantity = quantity;
    }

    public void setDisplayQuantity(final long displayQuantity) {
        this.displayQuantity = displayQuantity;
    }

    public void setMinQuantity(final long minQuantity) {
        this.minQuantity = minQuantity;
    }

    public boolean hasLimitPrice() {
        return limitPrice != MessageJson.DECIMAL64_NULL;
    }

    public long getLimitPrice() {
        return limitPrice;
    }

    public void setLimitPrice(final long limitPrice) {
        this.limitPrice = limitPrice;
    }

    public boolean hasStopPrice() {
        return stopPrice != MessageJson.DECIMAL64_NULL;
    }

    public long getStopPrice() {
        return stopPrice;
    }

    public void setStopPrice(final long stopPrice) {
        this.stopPrice = stopPrice;
    }

    public TimeInForce getTimeInForce() {
        return timeInForce;
    }

    public void setTimeInForce(final TimeInForce timeInForce) {
        this.timeInForce = timeInForce;
    }

    public void setExpireTime(final long expireTime) {
        this.expireTime = expireTime;
    }

    public boolean hasExchangeId() {
        return exchangeId != Long.MIN_VALUE;
    }

    public long getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(final long exchangeId) {
        this.exchangeId = exchangeId;
    }

    public void setCurrency(final long currency) {
        this.currency = currency;
    }

    public CharSequence getAccount() {
        return account;
    }

    public void setAccount(final CharSequence account) {
        this.account = Objects.toString(account, null);
    }

    public void setTraderId(final CharSequence traderId) {
        this.traderId = Objects.toString(traderId, null);
    }

    public void setReason(final CharSequence reason) {
        this.reason = Objects.toString(reason, null);
    }

    @Override
    protected void appendFields(final MessageJson json) {
        super.appendFields(json);
        json.text("orderId", orderId)
                .text("symbol", symbol)
                .enumeration("side", side)
                .enumeration("orderType", orderType)
                .decimal("quantity", quantity)
                .decimal("displayQuantity", displayQuantity)
                .decimal("minQuantity", minQuantity)
                .decimal("limitPrice", limitPrice)
                .decimal("stopPrice", stopPrice)
                .enumeration("timeInForce", timeInForce)
                .timestamp("expireTime", expireTime)
                .alphanumeric("exchangeId", exchangeId)
                .alphanumeric("currency", currency)
                .text("account", account)
                .text("traderId", traderId)
                .text("reason", reason);
    }
}
