/*
 * Keeps an in-memory price record for each of a fixed list of twelve symbols and serves it as the
 * instrument service when the "mockup" Spring profile is active. Reads filter by substring match
 * on the symbol and stop at maxCount. Updates copy the four price fields into the stored record
 * with the same symbol.
 */
package lansaren.ember.monitor.impl.services.instrument;

import lansaren.ember.monitor.impl.models.dto.instrument.PriceDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("mockup")
public class FakeInstrumentService implements InstrumentService {
    /**
     * The order here sets the order of every result. For example, the pattern "BTC" matches
     * BTCUSD, ETHBTC, LTCBTC, BCHBTC and XRPBTC, in that order.
     */
    private static final List<String> SYMBOLS = Arrays.asList(
            "BCHUSD", "BTCUSD", "ETHUSD", "LTCUSD", "XRPUSD",
            "ETHBTC", "LTCBTC", "LTCETH", "BCHBTC", "BCHETH", "XRPBTC", "XRPETH"
    );

    private final List<PriceDto> prices;

    /**
     * Each record starts with only its symbol set, so its prices stay unset until updatePrice
     * fills them.
     */
    public FakeInstrumentService() {
        prices = new ArrayList<>(SYMBOLS.size());

        for (String symbol : SYMBOLS) {
            PriceDto price = new PriceDto();
            price.setSymbol(symbol);
            prices.add(price);
        }
    }

    /**
     * Linear search by exact symbol. It returns null when no stored record matches.
     */
    private PriceDto getStoredPrice(String symbol) {
        for (PriceDto price : prices) {
            if (price.getSymbol().equals(symbol))
                return price;
        }
        return null;
    }

    @Override
    public List<PriceDto> getPrices(String symbolPattern, boolean skipEmpty, int maxCount) {
        if (symbolPattern == null) {
            // A maxCount of zero or less, or one of at least 12, returns the whole stored list.
            // For example, a maxCount of 5 returns a view of the first five records.
            if (maxCount > 0 && maxCount < prices.size())
                return prices.subList(0, maxCount);
            else
                return prices;
        }

        List<PriceDto> selectedPrices = new ArrayList<>();

        for (PriceDto price : prices) {
            if (!price.getSymbol().contains(symbolPattern))
                continue;

            selectedPrices.add(price);

            // The limit is checked after adding, so a maxCount of 2 stops right after the second
            // match. Zero or less means no limit.
            if (maxCount > 0 && selectedPrices.size() >= maxCount)
                break;
        }

        return selectedPrices;
    }

    @Override
    public void updatePrice(PriceDto price) {
        PriceDto storedPrice = getStoredPrice(price.getSymbol());
        // Updates for symbols outside the fixed list are dropped without error.
        if (storedPrice != null) {
            storedPrice.setTradePrice(price.getTradePrice());
            storedPrice.setAskPrice(price.getAskPrice());
            storedPrice.setBidPrice(price.getBidPrice());
            storedPrice.setSettlementPrice(price.getSettlementPrice());
        }
    }

    @Override
    public List<String> getSymbols(String symbolPattern, int maxCount) {
        if (symbolPattern == null) {
            // Same rule as in getPrices, applied to the symbol list itself.
            if (maxCount > 0 && maxCount < SYMBOLS.size())
                return SYMBOLS.subList(0, maxCount);
            else
                return SYMBOLS;
        }

        List<String> selectedSymbols = new ArrayList<>();
        for (String symbol : SYMBOLS) {
            if (!symbol.contains(symbolPattern))
                continue;
            selectedSymbols.add(symbol);
            if (maxCount > 0 && selectedSymbols.size() >= maxCount)
                break;
        }
        return selectedSymbols;
    }
}
