/*
 * Lookup of API accounts by key, plus an availability check.
 */
package lansaren.ember.monitor.impl.services.gateway.v1;

public interface ApiAccountRepository {

    ApiAccount getByApiKey(String apiKey);
    boolean isAvailable();

}
