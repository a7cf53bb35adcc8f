// Stand-in for the maker's TimeBase TradeEntry: a trade; price and size are Decimal64, and an
// order count below zero means it is not set.
package lansaren.timebase.api.messages.universal;

import com.epam.deltix.dfp.Decimal;

import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.TradeType;

public class TradeEntry extends BaseEntry {

    private TradeType tradeType;
    @Decimal
    private long price;
    @Decimal
    private long size;
    private AggressorSide side;
    private long buyerNumberOfOrders = -1;
    private long sellerNumberOfOrders = -1;

    public TradeType getTradeType() {
        return tradeType;
    }

    public void setTradeType(final TradeType tradeType) {
        this.tradeType = tradeType;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(final long price) {
        this.price = price;
    }

    public long getSize() {
        return size;
    }

    public void setSize(final long size) {
        this.size = size;
    }

    public AggressorSide getSide() {
        return side;
    }

    public void setSide(final AggressorSide side) {
        this.side = side;
    }

    public boolean hasBuyerNumberOfOrders() {
        return buyerNumberOfOrders >= 0;
    }

    public long getBuyerNumberOfOrders() {
        return buyerNumberOfOrders;
    }

    public void setBuyerNumberOfOrders(final long buyerNumberOfOrders) {
        this.buyerNumberOfOrders = buyerNumberOfOrders;
    }

    public boolean hasSellerNumberOfOrders() {
        return sellerNumberOfOrders >= 0;
    }

    public long getSellerNumberOfOrders() {
        return sellerNumberOfOrders;
    }

    public void setSellerNumberOfOrders(final long sellerNumberOfOrders) {
        this.sellerNumberOfOrders = sellerNumberOfOrders;
    }
}
