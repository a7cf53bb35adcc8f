// Stand-in for the maker's ember engine EngineSecurityMetadataService: the instruments the engine knows.
package lansaren.ember.service.engine;

import lansaren.ember.service.data.InstrumentInfo;
import lansaren.ember.service.price.api.PricingService;

import java.util.function.Consumer;

public interface EngineSecurityMetadataService {

    void forEach(Consumer<EngineInstrumentInfo> visitor);

    InstrumentInfo get(String symbol);

    PricingService getPricingService();
}
