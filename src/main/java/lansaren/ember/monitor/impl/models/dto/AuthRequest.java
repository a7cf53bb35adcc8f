/*
 * Mutable holder for the credentials of that first frame: each field has a hasX test, a getter and
 * a setter, and every setter returns this, so a request can be built in one chain such as new
 * AuthRequest().setApiKey(k).setSalt(s).
 */
package lansaren.ember.monitor.impl.models.dto;

/**
 * The first frame of a gateway WebSocket session. Unset text fields are null, and Long.MIN_VALUE
 * marks "no timestamp", as in AuthResponse.
 */
public final class AuthRequest {
    private String      apiKey;
    private String      signature;
    private String      salt;
    /**
     * A caller that passes Long.MIN_VALUE to setTimestamp also makes hasTimestamp() report false,
     * because the sentinel is the only unset test for this field.
     */
    private long        timestamp = Long.MIN_VALUE;

    public boolean hasApiKey() {
        return this.apiKey != null;
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public AuthRequest setApiKey(String value) {
        this.apiKey = value;
        return this;
    }

    public boolean hasSignature() {
        return this.signature != null;
    }

    public String getSignature() {
        return this.signature;
    }

    public AuthRequest setSignature(String value) {
        this.signature = value;
        return this;
    }

    public boolean hasSalt() {
        return this.salt != null;
    }

    public String getSalt() {
        return this.salt;
    }

    public AuthRequest setSalt(String value) {
        this.salt = value;
        return this;
    }

    public boolean hasTimestamp() {
        return this.timestamp != Long.MIN_VALUE;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public AuthRequest setTimestamp(long value) {
        this.timestamp = value;
        return this;
    }
}
