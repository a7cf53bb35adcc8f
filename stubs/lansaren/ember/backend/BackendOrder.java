// Stand-in for the maker's ember backend BackendOrder: an order as the monitor's backend keeps it (tree, working order, history).
package lansaren.ember.backend;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.ember.message.common.MessageJson;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.trade.OrderStatus;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.service.data.Order;
import lansaren.ember.service.data.OrderEntryReq;
import lansaren.ember.service.data.OrderState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

public class BackendOrder extends Order {

    public boolean isModified;

    private final List<BackendOrder> children = new ArrayList<>();
    private final OrderEntryReq workingOrder = new OrderEntryReq();
    private final Deque<AppendableEntryBuilder> history = new ArrayDeque<>();

    private BackendOrder root;
    private String correlationId;
    private long parentSourceId = Long.MIN_VALUE;
    private String parentCorrelationId;
    private long submissionTime = Long.MIN_VALUE;
    private long updateTimestamp = Long.MIN_VALUE;
    private OrderState state;
    private InstrumentType instrumentType;
    private OrderType orderType;
    private long settlementDate = Long.MIN_VALUE;
    private String settlementType;
    private long avgExecutedPrice = MessageJson.DECIMAL64_NULL;
    private long totalCommission = MessageJson.DECIMAL64_NULL;
    private long workingQuantity = MessageJson.DECIMAL64_NULL;
    private long totalExecutedQuantity = MessageJson.DECIMAL64_NULL;
    private long maxOrderQuantity = MessageJson.DECIMAL64_NULL;
    private long remainingQuantity = MessageJson.DECIMAL64_NULL;
    private String reason;
    private long originalTime = Long.MIN_VALUE;
    private OrderStatus fixOrderStatus;
    private long currency = Long.MIN_VALUE;
    private long destinationId = Long.MIN_VALUE;
    private String account;
    private String clearingAccount;
    private String clearingBroker;
    private String party;
    private String trader;
    private String traderGroup;
    private String moduleKey;
    private String portfolioKey;
    private int historyDepth;

    public void setRoot(final BackendOrder root) {
        this.root = root;
    }

    public CharSequence getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(final CharSequence correlationId) {
        this.correlationId = Objects.toString(correlationId, null);
    }

    public long getParentSourceId() {
        return parentSourceId;
    }

    public void setParentSourceId(final long parentSourceId) {
        this.parentSourceId = parentSourceId;
    }

    public CharSequence getParentCorrelationId() {
        return parentCorrelationId;
    }

    public void setParentCorrelationId(final CharSequence parentCorrelationId) {
        this.parentCorrelationId = Objects.toString(parentCorrelationId, null);
    }

    public long getSubmissionTime() {
        return submissionTime;
    }

    public void setSubmissionTime(final long submissionTime) {
        this.submissionTime = submissionTime;
    }

    public long getUpdateTimestamp() {
        return updateTimestamp;
    }

    public void setUpdateTimestamp(final long updateTimestamp) {
        this.updateTimestamp = updateTimestamp;
    }

    public OrderState getState() {
        return state;
    }

    public void setState(final OrderState state) {
        this.state = state;
    }

    public InstrumentType getInstrumentType() {
        return instrumentType;
    }

    public void setInstrumentType(final InstrumentType instrumentType) {
        this.instrumentType = instrumentType;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(final OrderType orderType) {
        this.orderType = orderType;
    }

    public long getSettlementDate() {
        return settlementDate;
    }

    public void setSettlementDate(final long settlementDate) {
        this.settlementDate = settlementDate;
    }

    public CharSequence getSettlementType() {
        return settlementType;
    }

    public void setSettlementType(final CharSequence settlementType) {
        this.settlementType = Objects.toString(settlementType, null);
    }

    public long getAvgExecutedPrice() {
        return avgExecutedPrice;
    }

    public void setAvgExecutedPrice(final long avgExecutedPrice) {
        this.avgExecutedPrice = avgExecutedPrice;
    }

    public long getTotalCommission() {
        return totalCommission;
    }

    public void setTotalCommission(final long totalCommission) {
        this.totalCommission = totalCommission;
    }

    public long getWorkingQuantity() {
        return workingQuantity;
    }

    public void setWorkingQuantity(final long workingQuantity) {
        this.workingQuantity = workingQuantity;
    }

    public long getTotalExecutedQuantity() {
        return totalExecutedQuantity;
    }

    public void setTotalExecutedQuantity(final long totalExecutedQuantity) {
        this.totalExecutedQuantity = totalExecutedQuantity;
    }

    public long getMaxOrderQuantity() {
        return maxOrderQuantity;
    }

    public void setMaxOrderQuantity(final long maxOrderQuantity) {
        this.maxOrderQuantity = maxOrderQuantity;
    }

    public long getRemainingQuantity() {
        return remainingQuantity;
    }

    public void setRemainingQuantity(final long remainingQuantity) {
        this.remainingQuantity = remainingQuantity;
    }

    public CharSequence getReason() {
        return reason;
    }

    public void setReason(final CharSequence reason) {
        this.reason = Objects.toString(reason, null);
    }

    public long getOriginalTime() {
        return originalTime;
    }

    public void setOriginalTime(final long originalTime) {
        this.originalTime = originalTime;
    }

    public OrderStatus getFixOrderStatus() {
        return fixOrderStatus;
    }

    public void setFixOrderStatus(final OrderStatus fixOrderStatus) {
        this.fixOrderStatus = fixOrderStatus;
    }

    public long getCurrency() {
        return currency;
    }

    public void setCurrency(final long currency) {
        this.currency = currency;
    }

    public long getDestinationId() {
        return destinationId;
    }

    public void setDestinationId(final long destinationId) {
        this.destinationId = destinationId;
    }

    public CharSequence getAccount() {
        return account;
    }

    public void setAccount(final CharSequence account) {
        this.account = Objects.toString(account, null);
    }

    public CharSequence getClearingAccount() {
        return clearingAccount;
    }

    public void setClearingAccount(final CharSequence clearingAccount) {
        this.clearingAccount = Objects.toString(clearingAccount, null);
    }

    public CharSequence getClearingBroker() {
        return clearingBroker;
    }

    public void setClearingBroker(final CharSequence clearingBroker) {
        this.clearingBroker = Objects.toString(clearingBroker, null);
    }

    public CharSequence getParty() {
        return party;
    }

    public void setParty(final CharSequence party) {
        this.party = Objects.toString(party, null);
    }

    public CharSequence getTrader() {
        return trader;
    }

    public void setTrader(final CharSequence trader) {
        this.trader = Objects.toString(trader, null);
    }

    public CharSequence getTraderGroup() {
        return traderGroup;
    }

    public void setTraderGroup(final CharSequence traderGroup) {
        this.traderGroup = Objects.toString(traderGroup, null);
    }

    public CharSequence getModuleKey() {
        return moduleKey;
    }

    public void setModuleKey(final CharSequence moduleKey) {
        this.moduleKey = Objects.toString(moduleKey, null);
    }

    public CharSequence getPortfolioKey() {
        return portfolioKey;
    }

    public void setPortfolioKey(final CharSequence portfolioKey) {
        this.portfolioKey = Objects.toString(portfolioKey, null);
    }

    public int getHistoryDepth() {
        return historyDepth;
    }

    public void setHistoryDepth(final int historyDepth) {
        this.historyDepth = historyDepth;
    }

    public BackendOrder getRoot() {
        return root;
    }

    public List<BackendOrder> getChildren() {
        return children;
    }

    public OrderEntryReq getWorkingOrder() {
        return workingOrder;
    }

    public Deque<AppendableEntryBuilder> getHistory() {
        return history;
    }
}
