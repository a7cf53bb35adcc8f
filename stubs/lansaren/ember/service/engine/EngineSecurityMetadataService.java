// Stand-in for the maker's ember engine EngineSecurityMetadataService (no member is called in the mockup).
package lansaren.ember.service.engine;

public interface EngineSecurityMetadataService {
}
