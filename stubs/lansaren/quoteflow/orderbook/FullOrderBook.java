// Stand-in for the maker's quoteflow FullOrderBook: the level-2 book of one symbol, one book per exchange.
// A snapshot package first empties the books of the exchanges it has entries for. A new entry (or an
// update with INSERT) puts a level in at its index, pushing the deeper ones down (past the bottom it
// goes last); UPDATE replaces the level's price, size and order count; DELETE removes the level, moving
// the deeper ones up; updates of a level the book does not have are ignored. A book reset empties one
// side, or both when it names none. Trades and statistics leave the book as it is.
package lansaren.quoteflow.orderbook;

import lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.BookResetEntry;
import lansaren.timebase.api.messages.universal.L2EntryNew;
import lansaren.timebase.api.messages.universal.L2EntryNewInfo;
import lansaren.timebase.api.messages.universal.L2EntryUpdateInfo;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.timebase.api.messages.universal.PackageType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FullOrderBook {

    private final String symbol;
    private final List<Book> books = new ArrayList<>();

    public FullOrderBook(final String symbol) {
        this.symbol = symbol;
    }

    public CharSequence getSymbol() {
        return symbol;
    }

    public int size() {
        return books.size();
    }

    public ExchangeOrderBook get(final int index) {
        return books.get(index);
    }

    /** Takes market data packages of this symbol; other market messages are ignored. */
    public void update(final MarketMessageInfo message) {
        if (!(message instanceof PackageHeaderInfo)) {
            return;
        }
        final PackageHeaderInfo header = (PackageHeaderInfo) message;
        if (header.getPackageType() == PackageType.VENDOR_SNAPSHOT || header.getPackageType() == PackageType.PERIODICAL_SNAPSHOT) {
            final Set<Long> reset = new HashSet<>();
            for (final BaseEntryInfo entry : header.getEntries()) {
                if (reset.add(entry.getExchangeId())) {
                    book(entry.getExchangeId()).clear(null);
                }
            }
        }
        for (final BaseEntryInfo entry : header.getEntries()) {
            final Book book = book(entry.getExchangeId());
            book.timestamp = header.getTimeStampMs();
            book.sequenceNumber = header.hasSequenceNumber() ? header.getSequenceNumber() : Long.MIN_VALUE;
            if (entry instanceof L2EntryNewInfo) {
                final L2EntryNewInfo level = (L2EntryNewInfo) entry;
                book.insert(level.getSide(), level.getLevel(), level.getPrice(), level.getSize(), level.getNumberOfOrders());
            } else if (entry instanceof L2EntryUpdateInfo) {
                final L2EntryUpdateInfo level = (L2EntryUpdateInfo) entry;
                switch (level.getAction()) {
                    case INSERT:
                        book.insert(level.getSide(), level.getLevel(), level.getPrice(), level.getSize(), level.getNumberOfOrders());
                        break;
                    case UPDATE:
                        book.update(level.getSide(), level.getLevel(), level.getPrice(), level.getSize(), level.getNumberOfOrders());
                        break;
                    case DELETE:
                        book.delete(level.getSide(), level.getLevel());
                        break;
                    default:
                        break;
                }
            } else if (entry instanceof BookResetEntry) {
                book.clear(((BookResetEntry) entry).getSide());
            }
        }
    }

    private Book book(final long exchangeId) {
        for (final Book book : books) {
            if (book.exchangeId == exchangeId) {
                return book;
            }
        }
        final Book book = new Book(exchangeId);
        books.add(book);
        return book;
    }

    private final class Book implements ExchangeOrderBook {

        private final long exchangeId;
        private final List<long[]> bids = new ArrayList<>();
        private final List<long[]> asks = new ArrayList<>();
        private long timestamp;
        private long sequenceNumber = Long.MIN_VALUE;

        Book(final long exchangeId) {
            this.exchangeId = exchangeId;
        }

        void insert(final QuoteSide side, final int level, final long price, final long size, final long orders) {
            final List<long[]> levels = side == QuoteSide.BID ? bids : asks;
            levels.add(Math.min(Math.max(level, 0), levels.size()), new long[]{price, size, orders});
        }

        void update(final QuoteSide side, final int level, final long price, final long size, final long orders) {
            final List<long[]> levels = side == QuoteSide.BID ? bids : asks;
            if (level >= 0 && level < levels.size()) {
                levels.set(level, new long[]{price, size, orders});
            }
        }

        void delete(final QuoteSide side, final int level) {
            final List<long[]> levels = side == QuoteSide.BID ? bids : asks;
            if (level >= 0 && level < levels.size()) {
                levels.remove(level);
            }
        }

        void clear(final QuoteSide side) {
            if (side != QuoteSide.ASK) {
                bids.clear();
            }
            if (side != QuoteSide.BID) {
                asks.clear();
            }
        }

        @Override
        public long getExchangeId() {
            return exchangeId;
        }

        @Override
        public PackageHeaderInfo getL2Snapshot() {
            final PackageHeader snapshot = new PackageHeader();
            snapshot.setSymbol(symbol);
            snapshot.setPackageType(PackageType.VENDOR_SNAPSHOT);
            snapshot.setTimeStampMs(timestamp);
            snapshot.setSequenceNumber(sequenceNumber);
            addLevels(snapshot, QuoteSide.BID, bids);
            addLevels(snapshot, QuoteSide.ASK, asks);
            return snapshot;
        }

        private void addLevels(final PackageHeader snapshot, final QuoteSide side, final List<long[]> levels) {
            for (int i = 0; i < levels.size(); i++) {
                final L2EntryNew entry = new L2EntryNew();
                entry.setExchangeId(exchangeId);
                entry.setSide(side);
                entry.setLevel((short) i);
                entry.setPrice(levels.get(i)[0]);
                entry.setSize(levels.get(i)[1]);
                entry.setNumberOfOrders(levels.get(i)[2]);
                snapshot.getEntries().add(entry);
            }
        }
    }
}
