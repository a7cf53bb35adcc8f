// Stand-in for the maker's TimeBase BookResetEntry: clears one side of a book, or both when the side is null.
package lansaren.timebase.api.messages.universal;

import lansaren.timebase.api.messages.QuoteSide;

public class BookResetEntry implements BaseEntryInfo {

    private long exchangeId;
    private QuoteSide side;

    @Override
    public long getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(final long exchangeId) {
        this.exchangeId = exchangeId;
    }

    public QuoteSide getSide() {
        return side;
    }

    public void setSide(final QuoteSide side) {
        this.side = side;
    }
}
