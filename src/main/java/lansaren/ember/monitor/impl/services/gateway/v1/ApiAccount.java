package lansaren.ember.monitor.impl.services.gateway.v1;

import lansaren.anvil.util.codec.AlphanumericCodec;

/**
 * An API client of the gateway, bound from the ember configuration's monitor.gateway.accounts. The
 * source id is configured as text (up to 10 characters: upper-case letters, digits, punctuation)
 * and kept packed in a long, the form messages carry.
 */
public class ApiAccount {

    private String apiKey;
    private String apiSecret;
    private long sourceId;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public void setApiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
    }

    public long getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = AlphanumericCodec.encode(sourceId);
    }
}
