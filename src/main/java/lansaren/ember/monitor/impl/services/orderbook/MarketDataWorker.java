/*
 * Maintains in-memory full order books fed by market messages from TimeBase streams, and turns
 * them into L2 snapshot packages on request. Opening and closing the worker opens and closes a
 * TimebaseMarketSupplier. Each doWork call polls up to 512 messages into onMarketMessage, which
 * updates the book for the message's symbol. The symbol map and each book have separate locks, so
 * getOrderBook holds the map lock only for its lookup and then holds only the lock of the book it
 * copies.
 */
package lansaren.ember.monitor.impl.services.orderbook;

import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.anvil.util.delay.Delay;
import lansaren.cwui.dto.L2Action;
import lansaren.cwui.dto.L2EntryDto;
import lansaren.cwui.dto.L2PackageDto;
import lansaren.cwui.dto.Side;
import lansaren.ember.monitor.impl.models.converters.OrderBookConverter;
import lansaren.ember.service.MarketMessageHandler;
import lansaren.ember.service.algorithm.MarketSupplier;
import lansaren.ember.service.algorithm.impl.TimebaseMarketSupplier;
import lansaren.ember.timebase.util.ParentIgnoringTypeLoader;
import lansaren.ember.util.ErrorThrottler;
import lansaren.ember.util.ErrorThrottlerManager;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.TypeLoader;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.quoteflow.orderbook.FullOrderBook;
import lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.util.collections.CharSequenceToObjectMap;

import java.util.ArrayList;
import java.util.List;

public class MarketDataWorker extends AbstractWorker implements MarketMessageHandler {

    /**
     * Upper bound on the messages handed to onMarketMessage in one doWork call; doWork passes
     * poll's result back unchanged.
     */
    private static final int MARKET_MESSAGE_LIMIT = 512;

    private static final Log LOGGER = LogFactory.getLog(MarketDataWorker.class);

    private final MarketSupplier marketSupplier;

    /**
     * Keyed by symbol. A book is created on the first message for its symbol and is never removed
     * here.
     */
    private final CharSequenceToObjectMap<FullOrderBook> orderBooks = new CharSequenceToObjectMap<>();

    public MarketDataWorker(DXTickDB timebase, List<String> mdStreams, List<String> symbols,
                            Delay reconnectDelay) {

        LOGGER.info("MarketDataWorker: " + String.join(",", mdStreams) + " AND " + String.join(",", symbols));

        ErrorThrottler errorThrottler = new ErrorThrottler(new ErrorThrottlerManager());

        TypeLoader typeLoader = ParentIgnoringTypeLoader.INSTANCE;

        // An empty symbol list is passed to the supplier as null, not as an empty list.
        marketSupplier = new TimebaseMarketSupplier(timebase, mdStreams, symbols.isEmpty() ? null : symbols, null,
                false, typeLoader, SystemEpochClock.INSTANCE, reconnectDelay, errorThrottler);
    }

    @Override
    public void onOpen() {
        marketSupplier.open();
    }

    @Override
    public void onClose() {
        marketSupplier.close();
    }

    @Override
    public int doWork() {
        return marketSupplier.poll(this, MARKET_MESSAGE_LIMIT);
    }

    @Override
    public void onMarketMessage(InstrumentMessage message) {
        // Messages that are not MarketMessageInfo are skipped.
        if (message instanceof MarketMessageInfo) {
            LOGGER.debug().append("Market message: ").append(message).commit();

            FullOrderBook orderBook = getOrCreateOrderBook(message.getSymbol());
            // The per-book lock orders this update against getOrderBook's copy of the same book
            // without blocking other symbols.
            synchronized (orderBook) {
                orderBook.update((MarketMessageInfo) message);
            }
        }
    }

    private FullOrderBook getOrCreateOrderBook(CharSequence symbol) {
        // Lookup and insert share one lock, so two callers cannot create separate books for the
        // same symbol.
        synchronized (orderBooks) {
            FullOrderBook orderBook = orderBooks.get(symbol);
            if (orderBook == null) {
                // The book is stored under its own String symbol rather than the incoming
                // CharSequence object.
                orderBook = new FullOrderBook(symbol.toString());
                orderBooks.put(orderBook.getSymbol(), orderBook);
            }
            return orderBook;
        }
    }

    public List<L2PackageDto> getOrderBook(String symbol) {

        List<L2PackageDto> ret = new ArrayList<>();

        FullOrderBook orderBook;
        // Only the lookup runs under the map lock; the copy below runs under the book's own lock.
        synchronized (orderBooks) {
            orderBook = orderBooks.get(symbol);
        }

        // An unknown symbol yields an empty list.
        if (orderBook != null) {
            synchronized (orderBook) {
                // Produces one package for each exchange book held inside the full book.
                for (int i = 0; i < orderBook.size(); i++) {
                    ExchangeOrderBook exchangeOrderBook = orderBook.get(i);
                    final L2PackageDto packageDto = OrderBookConverter.createL2PackageDto(exchangeOrderBook.getL2Snapshot(), true);
                    // An exchange with no levels gets DELETE_FROM entries at level 0 on both
                    // sides, so its package still has entries.
                    if (packageDto.getEntries().isEmpty()) {
                        addBookResetEntries(packageDto, exchangeOrderBook.getExchangeId());
                    }
                    ret.add(packageDto);
                }
            }
        }

        return ret;
    }

    private void addBookResetEntries(L2PackageDto packageDto, long exchangeId) {
        // The exchange id is held as an alphanumeric-encoded long and is decoded to text for the
        // entries.
        String exchange = AlphanumericCodec.decode(exchangeId);
        packageDto.getEntries().add(makeResetEntry(exchange, Side.BUY));
        packageDto.getEntries().add(makeResetEntry(exchange, Side.SELL));
    }

    private L2EntryDto makeResetEntry(String exchange, Side side) {
        L2EntryDto l2Entry = new L2EntryDto();
        l2Entry.setAction(L2Action.DELETE_FROM);
        // Sets only action, level, side and exchange; no price or quantity is given.
        l2Entry.setLevel((short) 0);
        l2Entry.setSide(side);
        l2Entry.setExchangeId(exchange);
        return l2Entry;
    }
}
