package lansaren.ember.monitor.impl.models.dto;

/**
 * Where a client gets a token before it logs in: the kind of token, the identity provider's URL
 * and the client id to ask it with.
 */
public class AuthInfoDto {

    private final String type;
    private final String url;
    private final String clientId;

    /**
     * All three values are fixed here and there are no setters, so other values need a new
     * instance.
     */
    public AuthInfoDto(String type, String url, String clientId) {
        this.type = type;
        this.url = url;
        this.clientId = clientId;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getClientId() {
        return clientId;
    }
}
