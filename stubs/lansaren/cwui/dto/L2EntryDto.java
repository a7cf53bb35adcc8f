// Stand-in for the maker's UI L2EntryDto: one order book entry; price and quantity are packed decimals
// set as longs and serialised as decimal text (null when not set).
package lansaren.cwui.dto;

import com.epam.deltix.dfp.Decimal64Utils;

public class L2EntryDto {

    private static final long DECIMAL_NULL = Decimal64Utils.NULL;

    private L2Action action;
    private Short level;
    private long price = DECIMAL_NULL;
    private long quantity = DECIMAL_NULL;
    private Side side;
    private long numberOfOrders;
    private String exchangeId;
    private long timestamp;

    public L2Action getAction() {
        return action;
    }

    public void setAction(final L2Action action) {
        this.action = action;
    }

    public Short getLevel() {
        return level;
    }

    public void setLevel(final Short level) {
        this.level = level;
    }

    public String getPrice() {
        return Decimal64Utils.isNaN(price) ? null : Decimal64Utils.toString(price);
    }

    public void setPriceAsLong(final long price) {
        this.price = price;
    }

    public String getQuantity() {
        return Decimal64Utils.isNaN(quantity) ? null : Decimal64Utils.toString(quantity);
    }

    public void setQuantityAsLong(final long quantity) {
        this.quantity = quantity;
    }

    public Side getSide() {
        return side;
    }

    public void setSide(final Side side) {
        this.side = side;
    }

    public long getNumberOfOrders() {
        return numberOfOrders;
    }

    public void setNumberOfOrders(final long numberOfOrders) {
        this.numberOfOrders = numberOfOrders;
    }

    public String getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(final String exchangeId) {
        this.exchangeId = exchangeId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }
}
