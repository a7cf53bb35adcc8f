/*
 * Spring Boot binds the trading-server properties onto this bean: the server URL, two timeouts and
 * two optional login blocks. Relaxed binding maps dashed property names, such as
 * connect-timeout-ms, onto these camel-case fields. Nothing here validates values or chooses
 * between the login blocks. Each nested block is bound only when its own properties are present.
 */
package lansaren.ember.monitor.impl.settings;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "trading-server")
public class TradingServerSettings {

    /**
     * Stays null when the property is missing; nothing here checks its form.
     */
    private String url;
    /**
     * Both timeouts are in milliseconds, as their names state, and stay 0 when unset because they
     * are primitive longs.
     */
    private long connectTimeoutMs;
    private long readTimeoutMs;
    /**
     * Password-grant login; stays null unless set.
     */
    private Auth auth;
    /**
     * API-key login, chosen over auth when set; stays null unless set.
     */
    private TradingServerApiKeySettings apiKey;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public void setConnectTimeoutMs(long connectTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
    }

    public long getReadTimeoutMs() {
        return readTimeoutMs;
    }

    public void setReadTimeoutMs(long readTimeoutMs) {
        this.readTimeoutMs = readTimeoutMs;
    }

    public Auth getAuth() {
        return auth;
    }

    public void setAuth(Auth auth) {
        this.auth = auth;
    }

    public TradingServerApiKeySettings getApiKey() {
        return apiKey;
    }

    public void setApiKey(TradingServerApiKeySettings apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Nested properties under trading-server.auth bind to these fields by the same relaxed naming.
     * Each field stays null unless set, and no field depends on another here.
     */
    public static class Auth {

        private String loginUrl;
        private String operatorLogin;
        private String operatorPassword;
        private String clientId;
        private String clientSecret;
        private String audience;
        private String scope;
        /**
         * authSecret and authMethod are bound as free text, and nothing in this class restricts or
         * checks their values.
         */
        private String authSecret;
        private String authMethod;

        public String getLoginUrl() {
            return loginUrl;
        }

        public void setLoginUrl(String loginUrl) {
            this.loginUrl = loginUrl;
        }

        public String getOperatorLogin() {
            return operatorLogin;
        }

        public void setOperatorLogin(String operatorLogin) {
            this.operatorLogin = operatorLogin;
        }

        public String getOperatorPassword() {
            return operatorPassword;
        }

        public void setOperatorPassword(String operatorPassword) {
            this.operatorPassword = operatorPassword;
        }

        public String getClientId() {
            return clientId;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public String getClientSecret() {
            return clientSecret;
        }

        public void setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
        }

        public String getAudience() {
            return audience;
        }

        public void setAudience(String audience) {
            this.audience = audience;
        }

        public String getScope() {
            return scope;
        }

        public void setScope(String scope) {
            this.scope = scope;
        }

        public String getAuthSecret() {
            return authSecret;
        }

        public void setAuthSecret(String authSecret) {
            this.authSecret = authSecret;
        }

        public String getAuthMethod() {
            return authMethod;
        }

        public void setAuthMethod(String authMethod) {
            this.authMethod = authMethod;
        }
    }
}
