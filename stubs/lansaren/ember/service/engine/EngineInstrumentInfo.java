// Stand-in for the maker's ember EngineInstrumentInfo: an instrument the engine trades.
package lansaren.ember.service.engine;

public interface EngineInstrumentInfo {

    String getSymbol();
}
