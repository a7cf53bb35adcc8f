// Stand-in for the maker's ember pricing service: the latest prices of the engine's instruments, read
// from the TimeBase stream "default-prices" (all of it, then what is appended). From each market data
// package for a known symbol it takes the level-0 bid and ask (a snapshot replaces both, a book reset
// clears them), the last trade price and the settlement price.
package lansaren.ember.service.price.api;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.CloseHelper;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.query.InstrumentMessageSource;
import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.BookResetEntry;
import lansaren.timebase.api.messages.universal.L2EntryNewInfo;
import lansaren.timebase.api.messages.universal.L2EntryUpdateInfo;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.timebase.api.messages.universal.StatisticsEntry;
import lansaren.timebase.api.messages.universal.StatisticsType;
import lansaren.timebase.api.messages.universal.TradeEntry;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public class PricingService implements AutoCloseable {

    public static final String STREAM = "default-prices";
    private static final long NONE = Decimal64Utils.parse("NaN");

    private final DXTickDB timebase;
    private final Map<String, Price> prices = new LinkedHashMap<>();
    private InstrumentMessageSource cursor;

    public PricingService(final DXTickDB timebase, final Iterable<String> symbols) {
        this.timebase = timebase;
        for (final String symbol : symbols) {
            prices.put(symbol, new Price(symbol));
        }
    }

    /** Reads what was appended to the stream since the last call, then visits every instrument. */
    public synchronized void forEach(final Consumer<PriceInfo> visitor) {
        read();
        prices.values().forEach(visitor);
    }

    @Override
    public synchronized void close() {
        CloseHelper.close(cursor);
        cursor = null;
    }

    private void read() {
        if (cursor == null) {
            final DXTickStream stream = timebase.getStream(STREAM);
            if (stream == null) {
                return;
            }
            cursor = timebase.select(Long.MIN_VALUE, new SelectionOptions(false, true), null, null, new DXTickStream[]{stream});
        }
        while (cursor.next()) {
            if (cursor.getMessage() instanceof PackageHeaderInfo) {
                final PackageHeaderInfo message = (PackageHeaderInfo) cursor.getMessage();
                final Price price = prices.get(String.valueOf(message.getSymbol()));
                if (price != null) {
                    price.update(message);
                }
            }
        }
    }

    private static final class Price implements PriceInfo {

        private final String symbol;
        private long bid = NONE;
        private long ask = NONE;
        private long lastTrade = NONE;
        private long settlement = NONE;

        Price(final String symbol) {
            this.symbol = symbol;
        }

        void update(final PackageHeaderInfo message) {
            if (message.getPackageType() == PackageType.VENDOR_SNAPSHOT || message.getPackageType() == PackageType.PERIODICAL_SNAPSHOT) {
                bid = NONE;
                ask = NONE;
            }
            for (final BaseEntryInfo entry : message.getEntries()) {
                if (entry instanceof L2EntryNewInfo && ((L2EntryNewInfo) entry).getLevel() == 0) {
                    setQuote(((L2EntryNewInfo) entry).getSide(), ((L2EntryNewInfo) entry).getPrice());
                } else if (entry instanceof L2EntryUpdateInfo && ((L2EntryUpdateInfo) entry).getLevel() == 0) {
                    final L2EntryUpdateInfo update = (L2EntryUpdateInfo) entry;
                    setQuote(update.getSide(), update.getAction() == BookUpdateAction.DELETE ? NONE : update.getPrice());
                } else if (entry instanceof BookResetEntry) {
                    final QuoteSide side = ((BookResetEntry) entry).getSide();
                    if (side != QuoteSide.ASK) {
                        bid = NONE;
                    }
                    if (side != QuoteSide.BID) {
                        ask = NONE;
                    }
                } else if (entry instanceof TradeEntry) {
                    lastTrade = ((TradeEntry) entry).getPrice();
                } else if (entry instanceof StatisticsEntry && ((StatisticsEntry) entry).getType() == StatisticsType.SETTLEMENT_PRICE) {
                    settlement = ((StatisticsEntry) entry).getValue();
                }
            }
        }

        private void setQuote(final QuoteSide side, final long price) {
            if (side == QuoteSide.BID) {
                bid = price;
            } else if (side == QuoteSide.ASK) {
                ask = price;
            }
        }

        @Override
        public String getSymbol() {
            return symbol;
        }

        @Override
        public boolean isEmpty() {
            return Decimal64Utils.isNaN(bid) && Decimal64Utils.isNaN(ask) && Decimal64Utils.isNaN(lastTrade)
                    && Decimal64Utils.isNaN(settlement);
        }

        @Override
        public long getLastTradePrice() {
            return lastTrade;
        }

        @Override
        public long getPrice(final boolean bid) {
            return bid ? this.bid : ask;
        }

        @Override
        public long getSettlementPrice() {
            return settlement;
        }
    }
}
