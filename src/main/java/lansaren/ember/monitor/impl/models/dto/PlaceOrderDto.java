/*
 * Mutable bean that a JSON reader can fill field by field from a submitted order form: it has an
 * implicit no-argument constructor and a plain getter and setter for each field, with no checks.
 * Quantities, prices and the peg difference arrive as text and must be parsed by whatever turns
 * the form into an order. The order type, side and time in force arrive as enums, and custom
 * attributes arrive as a list of Attribute entries.
 */
package lansaren.ember.monitor.impl.models.dto;

import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.message.trade.TimeInForce;

import java.util.List;

/**
 * An order entry form from the UI. Decimals are text; the expire time is epoch milliseconds and
 * Long.MIN_VALUE when the form has none.
 */
public class PlaceOrderDto {

    /**
     * A custom attribute of the order: a numeric tag and its text value.
     */
    public static class Attribute {

        /**
         * An int, so a missing tag reads as 0 rather than null, and the class cannot tell an
         * absent tag from tag 0.
         */
        private int key;
        /**
         * Null until set; nothing here checks the value against its tag.
         */
        private String value;

        public int getKey() {
            return key;
        }

        public void setKey(int key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
    /**
     * String fields stay null when the form leaves them out, so readers must test each optional
     * one, such as minQuantity or stopPrice, before parsing it.
     */
    private String source;
    private String destination;
    private String orderId;
    /**
     * quantity, minQuantity and displayQuantity are independent text fields; nothing here checks
     * that the minimum or display amount fits within quantity.
     */
    private String quantity;
    private String minQuantity;
    private String displayQuantity;
    private String limitPrice;
    private String stopPrice;
    private String pegDifference;
    /**
     * Enum fields stay null when absent, and a switch over a null enum throws
     * NullPointerException.
     */
    private OrderType orderType;
    private String trader;
    private String account;
    private String traderGroup;
    private String party;
    private String clearingBroker;
    private String clearingAccount;
    private String symbol;
    private String exchange;
    private Side side;
    private TimeInForce timeInForce;
    /**
     * Long.MIN_VALUE rather than 0 keeps an absent expire time apart from a real value of 0, so a
     * reader compares against Long.MIN_VALUE before converting the value to a time.
     */
    private long expireTime = Long.MIN_VALUE;
    private String moduleKey;
    private String portfolioKey;
    /**
     * Null when the form sends no attributes, which differs from an empty list, so callers that
     * iterate it must test for null first.
     */
    private List<Attribute> attributes;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getMinQuantity() {
        return minQuantity;
    }

    public void setMinQuantity(String minQuantity) {
        this.minQuantity = minQuantity;
    }

    public String getDisplayQuantity() {
        return displayQuantity;
    }

    public void setDisplayQuantity(String displayQuantity) {
        this.displayQuantity = displayQuantity;
    }

    public String getLimitPrice() {
        return limitPrice;
    }

    public void setLimitPrice(String limitPrice) {
        this.limitPrice = limitPrice;
    }

    public String getStopPrice() {
        return stopPrice;
    }

    public void setStopPrice(String stopPrice) {
        this.stopPrice = stopPrice;
    }

    public String getPegDifference() {
        return pegDifference;
    }

    public void setPegDifference(String pegDifference) {
        this.pegDifference = pegDifference;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    public String getTrader() {
        return trader;
    }

    public void setTrader(String trader) {
        this.trader = trader;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getTraderGroup() {
        return traderGroup;
    }

    public void setTraderGroup(String traderGroup) {
        this.traderGroup = traderGroup;
    }

    public String getParty() {
        return party;
    }

    public void setParty(String party) {
        this.party = party;
    }

    public String getClearingBroker() {
        return clearingBroker;
    }

    public void setClearingBroker(String clearingBroker) {
        this.clearingBroker = clearingBroker;
    }

    public String getClearingAccount() {
        return clearingAccount;
    }

    public void setClearingAccount(String clearingAccount) {
        this.clearingAccount = clearingAccount;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public Side getSide() {
        return side;
    }

    public void setSide(Side side) {
        this.side = side;
    }

    public TimeInForce getTimeInForce() {
        return timeInForce;
    }

    public void setTimeInForce(TimeInForce timeInForce) {
        this.timeInForce = timeInForce;
    }

    public long getExpireTime() {
        return expireTime;
    }

    /**
     * Stores the value as given, so passing Long.MIN_VALUE marks the expire time as absent again.
     */
    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public String getModuleKey() {
        return moduleKey;
    }

    public void setModuleKey(String moduleKey) {
        this.moduleKey = moduleKey;
    }

    public String getPortfolioKey() {
        return portfolioKey;
    }

    public void setPortfolioKey(String portfolioKey) {
        this.portfolioKey = portfolioKey;
    }

    /**
     * Returns the stored list itself, so changes made through it show up in this object.
     */
    public List<Attribute> getAttributes() {
        return attributes;
    }

    /**
     * Keeps the caller's list reference without copying it, so later changes to that list change
     * this form too.
     */
    public void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes;
    }
}
