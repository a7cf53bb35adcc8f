/*
 * Drives FullOrderBook with packages made by pkg, level, change and reset, then reads one
 * exchange's book back through OrderBookConverter. Each level is read as a "side level price"
 * string. The book keeps a separate book per exchange id, indexed in order of first appearance: CB
 * at 0 and KR at 1 in these tests. The last test converts a vendor snapshot with every entry kind
 * into an L2PackageDto for the UI and checks each converted entry.
 */
package lansaren.ember.monitor.impl.services.orderbook;

import static org.assertj.core.api.Assertions.assertThat;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.cwui.dto.L2PackageDto;
import lansaren.cwui.dto.L2PackageType;
import lansaren.ember.monitor.impl.models.converters.OrderBookConverter;
import lansaren.quoteflow.orderbook.FullOrderBook;
import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.universal.BaseEntry;
import lansaren.timebase.api.messages.universal.BookResetEntry;
import lansaren.timebase.api.messages.universal.L2EntryNew;
import lansaren.timebase.api.messages.universal.L2EntryUpdate;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.timebase.api.messages.universal.TradeEntry;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The order book's rules (insert, update and delete by level, resets and snapshots) and the
 * conversion of a book snapshot for the UI.
 */
class OrderBookTest {

    /**
     * Exchange ids are alphanumeric-encoded longs, the form the book and entries use.
     */
    private static final long CB = AlphanumericCodec.encode("CB");
    private static final long KR = AlphanumericCodec.encode("KR");

    @Test
    void levelsAreInsertedUpdatedAndDeletedByIndex() {
        final FullOrderBook book = new FullOrderBook("BTCUSD");
        // A new level is inserted at its index and shifts the rest down. Bid 100 at 0 then bid 101
        // at 0 gives 101 then 100. The ask side is empty when ask 102 arrives at index 5, and it
        // lands at level 0. Ask 101.5 at 0 then pushes 102 to level 1.
        book.update(pkg(PackageType.INCREMENTAL_UPDATE, level(CB, QuoteSide.BID, 0, "100"), level(CB, QuoteSide.BID, 0, "101"),
                level(CB, QuoteSide.ASK, 5, "102"), level(CB, QuoteSide.ASK, 0, "101.5")));
        assertThat(levels(book, 0)).containsExactly("BUY 0 101", "BUY 1 100", "SELL 0 101.5", "SELL 1 102");

        // Traced in order on bids 101, 100 and asks 101.5, 102. Updating bid 1 gives 101, 99.5.
        // Deleting ask 0 leaves 102. Inserting bid 1 gives 101, 100.5, 99.5. The update at ask 3
        // and the delete at bid 7 are past the end and change nothing.
        book.update(pkg(PackageType.INCREMENTAL_UPDATE, change(BookUpdateAction.UPDATE, QuoteSide.BID, 1, "99.5"),
                change(BookUpdateAction.DELETE, QuoteSide.ASK, 0, null), change(BookUpdateAction.INSERT, QuoteSide.BID, 1, "100.5"),
                change(BookUpdateAction.UPDATE, QuoteSide.ASK, 3, "1"), change(BookUpdateAction.DELETE, QuoteSide.BID, 7, null)));
        assertThat(levels(book, 0)).containsExactly("BUY 0 101", "BUY 1 100.5", "BUY 2 99.5", "SELL 0 102");
    }

    @Test
    void snapshotsAndResetsEmptyOnlyTheirExchangesBooks() {
        final FullOrderBook book = new FullOrderBook("BTCUSD");
        book.update(pkg(PackageType.INCREMENTAL_UPDATE, level(CB, QuoteSide.BID, 0, "100"), level(CB, QuoteSide.ASK, 0, "102"),
                level(KR, QuoteSide.BID, 0, "99")));
        // A reset with a side clears only that side of that exchange: CB's ask goes, while CB's
        // bid and KR's book stay.
        book.update(pkg(PackageType.INCREMENTAL_UPDATE, reset(CB, QuoteSide.ASK)));
        assertThat(levels(book, 0)).containsExactly("BUY 0 100");

        // A periodical snapshot for CB replaces CB's whole book, so its earlier bid 100 is gone.
        // KR's bid 99 is untouched.
        book.update(pkg(PackageType.PERIODICAL_SNAPSHOT, level(CB, QuoteSide.ASK, 0, "103")));
        assertThat(levels(book, 0)).containsExactly("SELL 0 103");
        assertThat(levels(book, 1)).containsExactly("BUY 0 99");

        // A reset with no side clears both sides of KR. KR's book is emptied but kept, so the
        // count stays at 2 and index 1 still belongs to KR.
        book.update(pkg(PackageType.INCREMENTAL_UPDATE, reset(KR, null)));
        assertThat(book.size()).isEqualTo(2);
        assertThat(levels(book, 1)).isEmpty();
        assertThat(AlphanumericCodec.decode(book.get(1).getExchangeId())).isEqualTo("KR");
    }

    @Test
    void snapshotBecomesFullRefreshWithEveryEntryKind() {
        final L2EntryNew bid = level(CB, QuoteSide.BID, 0, "100");
        bid.setSize(Decimal64Utils.parse("2.5"));
        bid.setNumberOfOrders(3);
        final TradeEntry trade = new TradeEntry();
        trade.setExchangeId(KR);
        trade.setPrice(Decimal64Utils.parse("101"));
        trade.setSize(Decimal64Utils.ONE);
        trade.setSide(AggressorSide.SELL);
        trade.setBuyerNumberOfOrders(3);
        trade.setSellerNumberOfOrders(2);
        // Mixes every entry kind in one VENDOR_SNAPSHOT: two new levels, a delete, a two-sided
        // reset and a trade.
        final PackageHeader snapshot = pkg(PackageType.VENDOR_SNAPSHOT, bid, level(CB, QuoteSide.BID, 1, "99"),
                change(BookUpdateAction.DELETE, QuoteSide.ASK, 2, null), reset(KR, null), trade);

        // true gives a full-refresh snapshot, and symbol, sequence 7 and timestamp 5 come from the
        // header. A new level becomes INSERT, with unset size as null and orders as 0. The
        // delete's NaN price becomes null. A reset without a side becomes two DELETE_FROM entries
        // at level 0, BUY then SELL. The trade becomes TRADE with the aggressor side, no level,
        // and 5 orders.
        final L2PackageDto dto = OrderBookConverter.createL2PackageDto(snapshot, true);
        assertThat(dto.getType()).isEqualTo(L2PackageType.SNAPSHOT_FULL_REFRESH);
        assertThat(dto.getSecurityId()).isEqualTo("BTCUSD");
        assertThat(dto.getSequenceNumber()).isEqualTo(7);
        assertThat(dto.getTimestamp()).isEqualTo(5);
        assertThat(dto.getEntries()).extracting(e -> e.getAction() + " " + e.getSide() + " " + e.getLevel() + " " + e.getPrice() + " "
                        + e.getQuantity() + " " + e.getNumberOfOrders() + " " + e.getExchangeId())
                .containsExactly("INSERT BUY 0 100 2.5 3 CB", "INSERT BUY 1 99 null 0 CB", "DELETE SELL 2 null null 0 CB",
                        "DELETE_FROM BUY 0 null null 0 KR", "DELETE_FROM SELL 0 null null 0 KR", "TRADE SELL null 101 1 5 KR");

        // In this overload's output, each entry's exchange id is null, while the levels and the
        // order of entries stay as before.
        assertThat(OrderBookConverter.createL2PackageDto(snapshot, false, 1, 0).getEntries())
                .extracting(e -> e.getAction() + " " + e.getLevel() + " " + e.getExchangeId())
                .containsExactly("INSERT 0 null", "DELETE 2 null", "DELETE_FROM 0 null", "DELETE_FROM 0 null", "TRADE null null");
    }

    /**
     * Reads the level entries of one exchange's current book, by its index in the book.
     */
    private static List<String> levels(FullOrderBook book, int exchange) {
        return OrderBookConverter.createL2PackageDto(book.get(exchange).getL2Snapshot(), true).getEntries().stream()
                .map(e -> e.getSide() + " " + e.getLevel() + " " + e.getPrice()).collect(Collectors.toList());
    }

    /**
     * Every package uses the same symbol, timestamp 5 and sequence 7, which the DTO test expects
     * to find in the output.
     */
    private static PackageHeader pkg(PackageType type, BaseEntry... entries) {
        final PackageHeader header = new PackageHeader();
        header.setSymbol("BTCUSD");
        header.setPackageType(type);
        header.setTimeStampMs(5);
        header.setSequenceNumber(7);
        header.getEntries().addAll(List.of(entries));
        return header;
    }

    /**
     * Size and number of orders are left unset. Only the snapshot test sets them, on the bid it
     * builds.
     */
    private static L2EntryNew level(long exchange, QuoteSide side, int level, String price) {
        final L2EntryNew entry = new L2EntryNew();
        entry.setExchangeId(exchange);
        entry.setSide(side);
        entry.setLevel((short) level);
        entry.setPrice(Decimal64Utils.parse(price));
        return entry;
    }

    /**
     * Always on exchange CB. A null price becomes NaN, so entries that carry no price, such as
     * deletes, still hold a Decimal64 value.
     */
    private static L2EntryUpdate change(BookUpdateAction action, QuoteSide side, int level, String price) {
        final L2EntryUpdate entry = new L2EntryUpdate();
        entry.setExchangeId(CB);
        entry.setAction(action);
        entry.setSide(side);
        entry.setLevel((short) level);
        entry.setPrice(Decimal64Utils.parse(price == null ? "NaN" : price));
        return entry;
    }

    /**
     * A null side makes the reset apply to both sides of the exchange, as the tests above show.
     */
    private static BookResetEntry reset(long exchange, QuoteSide side) {
        final BookResetEntry entry = new BookResetEntry();
        entry.setExchangeId(exchange);
        entry.setSide(side);
        return entry;
    }
}
