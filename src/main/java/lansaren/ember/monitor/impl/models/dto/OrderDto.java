/*
 * Mutable bean with an implicit no-argument constructor and one plain getter and setter per field,
 * so a serializer or mapping code can fill it one property at a time. No setter validates,
 * converts or cross-checks its input, so related values, such as a total executed quantity and a
 * remaining quantity, agree only if the caller sets them that way. Unset object fields read back
 * as null, while the three primitive time fields read back as 0.
 */
package lansaren.ember.monitor.impl.models.dto;

import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.trade.OrderStatus;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.message.trade.TimeInForce;
import lansaren.ember.service.data.OrderState;

/**
 * An order as the UI shows it. Decimals are text, times are epoch milliseconds.
 */
public class OrderDto {

    /**
     * Every String field is free text with no format or length check, and stays null until its
     * setter runs.
     */
    private String source;
    private String correlationId;
    /**
     * The parent pair is independent of source and correlationId; nothing here requires it to be
     * set, or requires both of its halves to be set together.
     */
    private String parentSource;
    private String parentCorrelationId;
    private String symbol;
    private String exchange;
    private String currency;
    private String destination;
    private String account;
    private String trader;
    private String traderGroup;
    private String clearingAccount;
    private String clearingBroker;
    private String party;
    private String reason;
    private String settlementType;
    /**
     * moduleKey and portfolioKey are plain text like the other identifiers, and no link between
     * them is checked here.
     */
    private String moduleKey;
    private String portfolioKey;
    private String externalOrderId;
    /**
     * Decimal text is kept exactly as given, so comparing two values as strings is not comparing
     * amounts: "1.50" and "1.5" differ as text but not as numbers, so parse them before any
     * arithmetic or ordering.
     */
    private String avgExecutedPrice;
    private String limitPrice;
    private String stopPrice;
    private String totalCommission;
    private String workingQuantity;
    private String totalExecutedQuantity;
    private String maxPendingOrderQuantity;
    private String remainingQuantity;
    /**
     * Primitive, so an order whose submission time was never set reports 0, which a reader cannot
     * tell apart from a value that really was 0.
     */
    private long submissionTime;
    private long updateTime;
    private long originalTime;
    /**
     * Boxed, unlike the three times above, so a missing expire time is null rather than 0;
     * unboxing a null Long into a long throws NullPointerException.
     */
    private Long expireTime;
    /**
     * Also boxed, so null marks a missing settlement date in the same way.
     */
    private Long settlementDate;
    /**
     * Two separate status fields of different types, the engine's OrderState and the trade
     * message's OrderStatus; their setters do not touch each other, so the two can disagree if
     * only one of them is updated.
     */
    private OrderState status;
    private OrderStatus fixOrderStatus;
    /**
     * Enum fields default to null, so a reader that switches on one of them must handle the unset
     * case first.
     */
    private Side side;
    private OrderType type;
    private InstrumentType instrumentType;
    private TimeInForce timeInForce;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public String getParentSource() {
        return parentSource;
    }

    public void setParentSource(String parentSource) {
        this.parentSource = parentSource;
    }

    public String getParentCorrelationId() {
        return parentCorrelationId;
    }

    public void setParentCorrelationId(String parentCorrelationId) {
        this.parentCorrelationId = parentCorrelationId;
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

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getTrader() {
        return trader;
    }

    public void setTrader(String trader) {
        this.trader = trader;
    }

    public String getTraderGroup() {
        return traderGroup;
    }

    public void setTraderGroup(String traderGroup) {
        this.traderGroup = traderGroup;
    }

    public String getClearingAccount() {
        return clearingAccount;
    }

    public void setClearingAccount(String clearingAccount) {
        this.clearingAccount = clearingAccount;
    }

    public String getClearingBroker() {
        return clearingBroker;
    }

    public void setClearingBroker(String clearingBroker) {
        this.clearingBroker = clearingBroker;
    }

    public String getParty() {
        return party;
    }

    public void setParty(String party) {
        this.party = party;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getSettlementType() {
        return settlementType;
    }

    public void setSettlementType(String settlementType) {
        this.settlementType = settlementType;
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

    public String getExternalOrderId() {
        return externalOrderId;
    }

    public void setExternalOrderId(String externalOrderId) {
        this.externalOrderId = externalOrderId;
    }

    public String getAvgExecutedPrice() {
        return avgExecutedPrice;
    }

    public void setAvgExecutedPrice(String avgExecutedPrice) {
        this.avgExecutedPrice = avgExecutedPrice;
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

    public String getTotalCommission() {
        return totalCommission;
    }

    public void setTotalCommission(String totalCommission) {
        this.totalCommission = totalCommission;
    }

    public String getWorkingQuantity() {
        return workingQuantity;
    }

    public void setWorkingQuantity(String workingQuantity) {
        this.workingQuantity = workingQuantity;
    }

    public String getTotalExecutedQuantity() {
        return totalExecutedQuantity;
    }

    public void setTotalExecutedQuantity(String totalExecutedQuantity) {
        this.totalExecutedQuantity = totalExecutedQuantity;
    }

    public String getMaxPendingOrderQuantity() {
        return maxPendingOrderQuantity;
    }

    public void setMaxPendingOrderQuantity(String maxPendingOrderQuantity) {
        this.maxPendingOrderQuantity = maxPendingOrderQuantity;
    }

    public String getRemainingQuantity() {
        return remainingQuantity;
    }

    /**
     * remainingQuantity is stored, not derived: the class does no subtraction from the other
     * quantity fields, so it holds only what a caller set.
     */
    public void setRemainingQuantity(String remainingQuantity) {
        this.remainingQuantity = remainingQuantity;
    }

    public long getSubmissionTime() {
        return submissionTime;
    }

    public void setSubmissionTime(long submissionTime) {
        this.submissionTime = submissionTime;
    }

    /**
     * updateTime and originalTime follow the submission time's rule and read 0 when never set.
     */
    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getOriginalTime() {
        return originalTime;
    }

    public void setOriginalTime(long originalTime) {
        this.originalTime = originalTime;
    }

    public Long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(Long expireTime) {
        this.expireTime = expireTime;
    }

    public Long getSettlementDate() {
        return settlementDate;
    }

    public void setSettlementDate(Long settlementDate) {
        this.settlementDate = settlementDate;
    }

    /**
     * Returns only the OrderState field; fixOrderStatus must be read separately.
     */
    public OrderState getStatus() {
        return status;
    }

    public void setStatus(OrderState status) {
        this.status = status;
    }

    public OrderStatus getFixOrderStatus() {
        return fixOrderStatus;
    }

    /**
     * Setting the trade message status leaves status unchanged.
     */
    public void setFixOrderStatus(OrderStatus fixOrderStatus) {
        this.fixOrderStatus = fixOrderStatus;
    }

    public Side getSide() {
        return side;
    }

    public void setSide(Side side) {
        this.side = side;
    }

    public OrderType getType() {
        return type;
    }

    public void setType(OrderType type) {
        this.type = type;
    }

    /**
     * instrumentType is one more nullable enum, with no link to symbol or exchange in this class,
     * so mapping code must fill it itself.
     */
    public InstrumentType getInstrumentType() {
        return instrumentType;
    }

    public void setInstrumentType(InstrumentType instrumentType) {
        this.instrumentType = instrumentType;
    }

    public TimeInForce getTimeInForce() {
        return timeInForce;
    }

    /**
     * As with every setter here, null is stored as given and no default is put in its place.
     */
    public void setTimeInForce(TimeInForce timeInForce) {
        this.timeInForce = timeInForce;
    }
}
