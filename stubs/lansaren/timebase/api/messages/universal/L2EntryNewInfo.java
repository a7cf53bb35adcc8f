// Stand-in for the maker's TimeBase L2EntryNewInfo: a new price level; price and size are Decimal64.
package lansaren.timebase.api.messages.universal;

import lansaren.timebase.api.messages.QuoteSide;

public interface L2EntryNewInfo extends BaseEntryInfo {

    short getLevel();

    long getPrice();

    long getSize();

    QuoteSide getSide();

    boolean hasNumberOfOrders();

    long getNumberOfOrders();
}
