/*
 * Mutable view of one trade, with a message type that tells report, cancel, correct or unknown
 * apart. Text fields live in reusable builders, and numeric and coded fields are kept as raw
 * longs. Getters turn these into strings through Converters.format and AlphanumericCodec. copyTo
 * fills another instance, or a new one, field by field.
 */
package lansaren.ember.monitor.impl.models.dto;

import com.epam.deltix.dfp.Decimal64Utils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.message.trade.Side;
import lansaren.ember.monitor.impl.models.converters.Converters;

public class TradeDto {

    public enum MessageType {
        REPORT, CANCEL, CORRECT, UNKNOWN
    }

    /**
     * Each text field has its own builder, and its setter clears the builder and appends to it.
     * The object therefore never keeps a reference to the caller's CharSequence, and each getter
     * returns a fresh String.
     */
    private AsciiStringBuilder executionId = new AsciiStringBuilder();
    private AsciiStringBuilder orderId = new AsciiStringBuilder();
    private AsciiStringBuilder symbol = new AsciiStringBuilder();
    private AsciiStringBuilder counterparty = new AsciiStringBuilder();
    /**
     * fillQuantity is a Decimal64-encoded long, which toString prints with Decimal64Utils. Its
     * getter, like those for price and commission, returns the text produced by Converters.format.
     */
    private long fillQuantity;
    private long fillPrice;
    private long commission;
    /**
     * Packed alphanumeric code; getCommissionCurrency turns it back into text with
     * AlphanumericCodec.decode.
     */
    @Alphanumeric
    private long commissionCurrency;

    private long exchange;
    private long source;
    private long orderSource;
    private long destination;
    private Side side;
    private long originalTime;
    private long settlementDate;
    private long tradeDate;
    private long sequenceNumber;
    private MessageType messageType;

    @JsonIgnore
    private boolean isModified;



    /**
     * A null target produces a new instance. Text fields pass through the String getters into the
     * target's own builders, so the two objects never share a builder. The remaining fields are
     * assigned directly.
     */
    public TradeDto copyTo(TradeDto trade) {
        if (trade == null)
            trade = new TradeDto();
        trade.setExecutionId(getExecutionId());
        trade.setOrderId(getOrderId());
        trade.setSymbol(getSymbol());
        trade.setCounterparty(getCounterparty());

        trade.fillQuantity = this.fillQuantity;
        trade.fillPrice = this.fillPrice;
        trade.commission = this.commission;
        trade.commissionCurrency = this.commissionCurrency;

        trade.exchange = this.exchange;
        trade.source = this.source;
        trade.orderSource = this.orderSource;
        trade.destination = this.destination;
        trade.side = this.side;
        trade.originalTime = this.originalTime;
        trade.settlementDate = this.settlementDate;
        trade.tradeDate = this.tradeDate;
        trade.sequenceNumber = this.sequenceNumber;
        trade.messageType = this.messageType;

        return trade;
    }

    public String getExecutionId() {
        return executionId.toString();
    }

    public void setExecutionId(CharSequence executionId) {
        this.executionId.clear().append(executionId);
    }

    public String getCounterparty() {
        return counterparty.toString();
    }

    public void setCounterparty(CharSequence counterparty) {
        this.counterparty.clear().append(counterparty);
    }

    public Side getSide() {
        return side;
    }

    public void setSide(Side side) {
        this.side = side;
    }

    /**
     * The setter stores the raw long, but the getter returns formatted text. Reading and writing
     * this property therefore use different types.
     */
    public String getFillQuantity() {
        return Converters.format(fillQuantity);
    }

    public void setFillQuantity(long fillQuantity) {
        this.fillQuantity = fillQuantity;
    }

    public String getFillPrice() {
        return Converters.format(fillPrice);
    }

    public void setFillPrice(long fillPrice) {
        this.fillPrice = fillPrice;
    }

    public String getCommission() {
        return Converters.format(commission);
    }

    public void setCommission(long commission) {
        this.commission = commission;
    }

    public String getCommissionCurrency() {
        return AlphanumericCodec.decode(commissionCurrency);
    }

    public void setCommissionCurrency(@Alphanumeric long commissionCurrency) {
        this.commissionCurrency = commissionCurrency;
    }

    public String getSymbol() {
        return symbol.toString();
    }

    public void setSymbol(CharSequence symbol) {
        this.symbol.clear().append(symbol);
    }

    public String getExchange() {
        return AlphanumericCodec.decode(exchange);
    }

    public void setExchange(long exchange) {
        this.exchange = exchange;
    }

    public String getOrderId() {
        return orderId.toString();
    }

    public void setOrderId(CharSequence orderId) {
        this.orderId.clear().append(orderId);
    }

    public String getSource() {
        return AlphanumericCodec.decode(source);
    }

    public void setSource(long source) {
        this.source = source;
    }

    public String getOrderSource() {
        return AlphanumericCodec.decode(orderSource);
    }

    public void setOrderSource(long orderSource) {
        this.orderSource = orderSource;
    }

    public String getDestination() {
        return AlphanumericCodec.decode(destination);
    }

    public void setDestination(long destination) {
        this.destination = destination;
    }

    /**
     * The time and date fields have no conversion and are returned exactly as stored.
     */
    public long getOriginalTime() {
        return originalTime;
    }

    public void setOriginalTime(long originalTime) {
        this.originalTime = originalTime;
    }

    public long getSettlementDate() {
        return settlementDate;
    }

    public void setSettlementDate(long settlementDate) {
        this.settlementDate = settlementDate;
    }

    public long getTradeDate() {
        return tradeDate;
    }

    public void setTradeDate(long tradeDate) {
        this.tradeDate = tradeDate;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public boolean isModified() {
        return isModified;
    }

    public void setModified(boolean modified) {
        isModified = modified;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    @Override
    public String toString() {
        // Only executionId, symbol and fillQuantity are printed; the other fields are left out.
        return "TradeDto{" +
            "executionId=" + executionId +
            ", symbol=" + symbol +
            ", fillQuantity=" + Decimal64Utils.toString(fillQuantity) +
            '}';
    }
}
