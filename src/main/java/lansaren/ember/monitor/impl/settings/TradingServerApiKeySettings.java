/*
 * Spring configuration bean holding an API key id and its private key through plain getters and
 * setters. Neither field has a default, so both stay null until set.
 */
package lansaren.ember.monitor.impl.settings;

import org.springframework.context.annotation.Configuration;

@Configuration
public class TradingServerApiKeySettings {

    private String apiKeyId;
    private String privateKey;

    public String getApiKeyId() {
        return apiKeyId;
    }

    public void setApiKeyId(final String apiKeyId) {
        this.apiKeyId = apiKeyId;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(final String privateKey) {
        this.privateKey = privateKey;
    }
}
