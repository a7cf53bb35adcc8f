// Stand-in for the maker's ember engine EngineSecurityMetadataService: the instruments the engine knows.
package lansaren.ember.service.engine;

import lansaren.ember.service.data.InstrumentInfo;

import java.util.function.Consumer;

public interface EngineSecurityMetadataService {

    void forEach(Consumer<EngineInstrumentInfo> visitor);

    InstrumentInfo get(String symbol);
}
