// Stand-in for the maker's TimeBase L2EntryNew: a new price level; price and size are Decimal64 (NaN: none),
// and an order count below zero means it is not set.
package lansaren.timebase.api.messages.universal;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.timebase.api.messages.QuoteSide;

public class L2EntryNew extends BaseEntry implements L2EntryNewInfo, L2EntryNewInterface {

    private CharSequence quoteId;
    private QuoteSide side;
    @Decimal
    private long price = Decimal64Utils.parse("NaN");
    @Decimal
    private long size = Decimal64Utils.parse("NaN");
    private short level;
    private long numberOfOrders = -1;

    public CharSequence getQuoteId() {
        return quoteId;
    }

    public void setQuoteId(final CharSequence quoteId) {
        this.quoteId = quoteId;
    }

    @Override
    public QuoteSide getSide() {
        return side;
    }

    public void setSide(final QuoteSide side) {
        this.side = side;
    }

    @Override
    public long getPrice() {
        return price;
    }

    public void setPrice(final long price) {
        this.price = price;
    }

    @Override
    public long getSize() {
        return size;
    }

    public void setSize(final long size) {
        this.size = size;
    }

    @Override
    public short getLevel() {
        return level;
    }

    public void setLevel(final short level) {
        this.level = level;
    }

    @Override
    public boolean hasNumberOfOrders() {
        return numberOfOrders >= 0;
    }

    @Override
    public long getNumberOfOrders() {
        return numberOfOrders;
    }

    public void setNumberOfOrders(final long numberOfOrders) {
        this.numberOfOrders = numberOfOrders;
    }
}
