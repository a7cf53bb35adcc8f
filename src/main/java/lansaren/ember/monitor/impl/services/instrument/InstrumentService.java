/*
 * Lists prices and symbols filtered by a substring pattern and a count limit, and accepts price
 * updates.
 */
package lansaren.ember.monitor.impl.services.instrument;

import lansaren.ember.monitor.impl.models.dto.instrument.PriceDto;

import java.util.List;

public interface InstrumentService {
    List<PriceDto> getPrices(String symbolPattern, boolean skipEmpty, int maxCount);
    void updatePrice(PriceDto price);
    List<String> getSymbols(String symbolPattern, int maxCount);
}
