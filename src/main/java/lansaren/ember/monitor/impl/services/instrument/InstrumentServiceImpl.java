/*
 * Under the "default" profile, reads prices from the engine's pricing service and symbols from its
 * security metadata service, and writes price updates as snapshot messages to the "default-prices"
 * tick stream. Each read passes a filtering consumer to the source's forEach and returns what it
 * kept. Each write builds a PackageHeader with one entry per price that is present, or with a pair
 * of book reset entries when no price is present. The quote id and sequence number counters are
 * shared instance state, and only the synchronized updatePrice path advances them.
 */
package lansaren.ember.monitor.impl.services.instrument;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.ember.monitor.impl.models.dto.instrument.PriceDto;
import lansaren.ember.monitor.impl.providers.TimebaseProvider;
import lansaren.ember.monitor.impl.services.BackendService;
import lansaren.ember.service.EmberConstants;
import lansaren.ember.service.data.InstrumentInfo;
import lansaren.ember.service.engine.EngineInstrumentInfo;
import lansaren.ember.service.engine.EngineSecurityMetadataService;
import lansaren.ember.service.oms.TradingUtils;
import lansaren.ember.service.price.api.PriceInfo;
import lansaren.ember.service.price.api.PricingService;
import lansaren.ember.service.timebase.TimebaseUtil;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.TickLoader;
import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.DataModelType;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.TradeType;
import lansaren.timebase.api.messages.universal.BaseEntry;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.BookResetEntry;
import lansaren.timebase.api.messages.universal.L2EntryNew;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.timebase.api.messages.universal.StatisticsEntry;
import lansaren.timebase.api.messages.universal.StatisticsType;
import lansaren.timebase.api.messages.universal.TradeEntry;
import lansaren.util.collections.generated.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("default")
public class InstrumentServiceImpl implements InstrumentService {
    /**
     * Every entry built below carries this exchange id.
     */
    private static final long EXCHANGE_ID = EmberConstants.EMBER_SOURCE_ID;
    private static final EpochClock CLOCK = SystemEpochClock.INSTANCE;

    /**
     * Both counters start at 1. They advance once per quote entry and once per snapshot, and only
     * inside updatePrice's lock.
     */
    private long quoteId = 1;
    private long sequenceNumber = 1;

    private final EngineSecurityMetadataService smdService;
    private final PricingService pricingService;
    private final DXTickStream priceStream;

    @Autowired
    public InstrumentServiceImpl(BackendService backendService, TimebaseProvider timebaseProvider) {
        this.smdService = backendService.getSecurityMetadataService();
        this.pricingService = smdService.getPricingService();
        // The stream is fetched or created once, at construction, with PackageHeader as its only
        // message class.
        this.priceStream = TimebaseUtil.getOrCreateStream(timebaseProvider.get(),
                "default-prices", 0, new Class[]{PackageHeader.class});
    }

    @Override
    public List<PriceDto> getPrices(String symbolPattern, boolean skipEmpty, int maxCount) {
        PriceSelector selector = new PriceSelector(symbolPattern, skipEmpty, maxCount);
        // When there is no pricing service, the result is an empty list.
        if (pricingService != null) {
            pricingService.forEach(selector);
        }
        return selector.getPrices();
    }

    @Override
    public List<String> getSymbols(String symbolPattern, int maxCount) {
        InstrumentSelector selector = new InstrumentSelector(symbolPattern, maxCount);
        smdService.forEach(selector);
        return selector.getSymbols();
    }

    @Override
    public synchronized void updatePrice(PriceDto price) {
        // Each update opens its own loader and closes it after one message; one update at a time
        // keeps the sequence numbers and quote ids unique.
        try (final TickLoader loader = priceStream.createLoader()) {
            loader.send(generateSnapshot(price));
        }
    }

    /**
     * Returns the current value, then increments it: the first call gives "1", the next gives "2".
     */
    private CharSequence nextQuoteId() {
        return String.valueOf(quoteId++);
    }

    private PackageHeader generateSnapshot(PriceDto price) {
        PackageHeader rawMessage = new PackageHeader();
        rawMessage.setPackageType(PackageType.PERIODICAL_SNAPSHOT);
        rawMessage.setSymbol(price.getSymbol());
        // The timestamp is the system epoch time in milliseconds, and each snapshot takes the next
        // sequence number.
        rawMessage.setTimeStampMs(CLOCK.time());
        rawMessage.setSequenceNumber(sequenceNumber++);

        // The instrument type is set only when the symbol is known to the metadata service.
        // Otherwise it is left unset.
        InstrumentInfo info = smdService.get(price.getSymbol());
        if (info != null) {
            rawMessage.setInstrumentType(TradingUtils.convert(info.getInstrumentType()));
        }

        // Entries are added in a fixed order: settlement, ask, bid, trade. A price with only ask
        // "101" and bid "100" gives two quote entries whose quote ids are consecutive.
        ObjectArrayList<BaseEntryInfo> entries = new ObjectArrayList<>();

        if (price.getSettlementPrice() != null) {
            entries.add(createSettlementPriceEntry(price.getSettlementPrice()));
        }

        if (price.getAskPrice() != null) {
            entries.add(createQuoteEntry(price.getAskPrice(), QuoteSide.ASK));
        }

        if (price.getBidPrice() != null) {
            entries.add(createQuoteEntry(price.getBidPrice(), QuoteSide.BID));
        }

        if (price.getTradePrice() != null) {
            entries.add(createTradeEntry(price.getTradePrice()));
        }

        // The list is attached before the reset check, because addBookResetEntry appends through
        // getEntries.
        rawMessage.setEntries(entries);

        // a snapshot without prices clears both sides of the book
        if (entries.size() == 0) {
            addBookResetEntry(rawMessage);
        }

        return rawMessage;
    }

    private BaseEntry createSettlementPriceEntry(String settlementPrice) {
        StatisticsEntry entry = new StatisticsEntry();
        entry.setExchangeId(EXCHANGE_ID);
        entry.setType(StatisticsType.SETTLEMENT_PRICE);
        entry.setValue(Decimal64Utils.parse(settlementPrice));
        return entry;
    }

    /**
     * Each quote entry takes a new quote id and sits at level 0.
     */
    private BaseEntry createQuoteEntry(String quotePrice, QuoteSide quoteSide) {
        L2EntryNew entry = new L2EntryNew();
        entry.setQuoteId(nextQuoteId());
        entry.setExchangeId(EXCHANGE_ID);
        entry.setSide(quoteSide);
        entry.setPrice(Decimal64Utils.parse(quotePrice));
        entry.setLevel((short) 0);
        return entry;
    }

    private BaseEntry createTradeEntry(String tradePrice) {
        TradeEntry entry = new TradeEntry();
        entry.setExchangeId(EXCHANGE_ID);
        // A trade is always written as a regular buy-aggressor trade of size one, since PriceDto
        // carries no side or size.
        entry.setTradeType(TradeType.REGULAR_TRADE);
        entry.setPrice(Decimal64Utils.parse(tradePrice));
        entry.setSide(AggressorSide.BUY);
        entry.setSize(Decimal64Utils.ONE);
        return entry;
    }

    /**
     * Adds two level-two resets, first for the ask side and then for the bid side.
     */
    private void addBookResetEntry(PackageHeader packageHeader) {
        BookResetEntry askEntry = new BookResetEntry();
        askEntry.setExchangeId(EXCHANGE_ID);
        askEntry.setSide(QuoteSide.ASK);
        askEntry.setModelType(DataModelType.LEVEL_TWO);
        packageHeader.getEntries().add(askEntry);

        BookResetEntry bidEntry = new BookResetEntry();
        bidEntry.setExchangeId(EXCHANGE_ID);
        bidEntry.setSide(QuoteSide.BID);
        bidEntry.setModelType(DataModelType.LEVEL_TWO);
        packageHeader.getEntries().add(bidEntry);
    }


    /**
     * Consumer that the pricing service's forEach feeds with each PriceInfo. It keeps the matching
     * ones as PriceDto objects, in the order they are visited.
     */
    private static class PriceSelector implements Consumer<PriceInfo> {
        private final String symbolPattern;
        private final int maxCount;
        private final boolean skipEmpty;
        private final List<PriceDto> prices;

        PriceSelector(String symbolPattern, boolean skipEmpty, int maxCount) {
            this.symbolPattern = symbolPattern;
            this.maxCount = maxCount;
            this.skipEmpty = skipEmpty;
            // Only the initial capacity depends on maxCount: it uses maxCount, or 100 when there
            // is no limit.
            this.prices = new ArrayList<>(maxCount > 0 ? maxCount : 100);
        }

        @Override
        public void accept(PriceInfo priceInfo) {
            // Three checks in a row: room under the cap, where zero or less means no limit;
            // substring match, where null matches all; and non-empty prices when skipEmpty is set.
            // Once the cap is reached, later items are ignored, but forEach still visits them.
            if (maxCount <= 0 || prices.size() < maxCount)
                if (symbolPattern == null || priceInfo.getSymbol().contains(symbolPattern))
                    if (!skipEmpty || !priceInfo.isEmpty())
                        prices.add(toPriceDto(priceInfo));
        }

        /**
         * The ask comes from getPrice(false) and the bid from getPrice(true). Each decimal is
         * turned back into a string for the DTO.
         */
        private PriceDto toPriceDto(@Nonnull PriceInfo priceInfo) {
            PriceDto price = new PriceDto();
            price.setSymbol(priceInfo.getSymbol());
            price.setTradePrice(Decimal64Utils.toString(priceInfo.getLastTradePrice()));
            price.setAskPrice(Decimal64Utils.toString(priceInfo.getPrice(false)));
            price.setBidPrice(Decimal64Utils.toString(priceInfo.getPrice(true)));
            price.setSettlementPrice(Decimal64Utils.toString(priceInfo.getSettlementPrice()));
            return price;
        }

        List<PriceDto> getPrices() {
            return prices;
        }
    }

    /**
     * Same filtering as PriceSelector, applied to the metadata service's instruments, with no
     * emptiness check, and it collects only symbols.
     */
    private static class InstrumentSelector implements Consumer<EngineInstrumentInfo> {
        private final String symbolPattern;
        private final int maxCount;
        private final List<String> symbols;

        public InstrumentSelector(String symbolPattern, int maxCount) {
            this.symbolPattern = symbolPattern;
            this.maxCount = maxCount;
            this.symbols = new ArrayList<>(maxCount > 0 ? maxCount : 100);
        }

        @Override
        public void accept(EngineInstrumentInfo instrumentInfo) {
            if (maxCount <= 0 || symbols.size() < maxCount)
                if (symbolPattern == null || instrumentInfo.getSymbol().contains(symbolPattern))
                    symbols.add(instrumentInfo.getSymbol());
        }

        public List<String> getSymbols() {
            return symbols;
        }
    }
}
