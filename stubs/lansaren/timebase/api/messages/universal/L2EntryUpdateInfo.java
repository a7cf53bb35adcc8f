// Stand-in for the maker's TimeBase L2EntryUpdateInfo: a change to a price level; price and size are Decimal64.
package lansaren.timebase.api.messages.universal;

import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.QuoteSide;

public interface L2EntryUpdateInfo extends BaseEntryInfo {

    short getLevel();

    long getPrice();

    long getSize();

    BookUpdateAction getAction();

    QuoteSide getSide();

    boolean hasNumberOfOrders();

    long getNumberOfOrders();
}
