// Stand-in for the maker's TimeBase L2EntryNewInterface: a new price level of a book.
package lansaren.timebase.api.messages.universal;

import lansaren.timebase.api.messages.QuoteSide;

public interface L2EntryNewInterface {

    QuoteSide getSide();
}
