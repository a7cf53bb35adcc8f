/*
 * Spring service that loads API accounts once, at construction, from the monitor.gateway config
 * section into a map keyed by API key. It is active when web.gateway.enabled is "true" or unset.
 * After construction, lookups are plain reads of the map.
 */
package lansaren.ember.monitor.impl.services.gateway.v1;

import com.typesafe.config.Config;

import lansaren.ember.monitor.impl.providers.ConfigProvider;
import lansaren.ember.util.ConfigUtil;

import java.util.HashMap;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(value = "web.gateway.enabled", havingValue = "true", matchIfMissing = true)
public class ApiAccountRepositoryImpl implements ApiAccountRepository {

    private final HashMap<String, ApiAccount> accountByApiKey = new HashMap<>();

    public ApiAccountRepositoryImpl(ConfigProvider provider) {
        Config config = provider.get();

        Definition definition = ConfigUtil.createBean(config,
                "monitor.gateway", Definition.class);

        for (ApiAccount account : definition.accounts) {

            // put returns the previous mapping, so a second account with the same key aborts
            // construction.
            if (accountByApiKey.put(account.getApiKey(), account) != null)
                throw new IllegalArgumentException("Duplicate api key");
        }
    }

    @Override
    public ApiAccount getByApiKey(String apiKey) {
        // Returns null for an unknown key.
        return accountByApiKey.get(apiKey);
    }

    @Override
    public boolean isAvailable() {
        // Returns false when the config listed no accounts.
        return !accountByApiKey.isEmpty();
    }

    /**
     * Target bean for ConfigUtil.createBean, filled through its setter.
     */
    public static class Definition {
        private List<ApiAccount> accounts;

        @SuppressWarnings("unused")
        public void setAccounts(final List<ApiAccount> accounts) {
            this.accounts = accounts;
        }
    }
}
