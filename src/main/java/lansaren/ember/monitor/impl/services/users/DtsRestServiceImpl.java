/*
 * Authenticates to the DTS server with a token from a password-grant login and attaches it to
 * every GET. tryRelogin fetches a token when none is held or when more than half its lifetime has
 * passed, and stores the token and the login time in volatile fields that get reads. A failure
 * clears the token, so logined reports false and get throws until a later tryRelogin succeeds.
 * keepAlive is empty; renewal happens only through tryRelogin.
 */
package lansaren.ember.monitor.impl.services.users;

import com.fasterxml.jackson.annotation.JsonProperty;

import lansaren.ember.monitor.impl.settings.TradingServerSettings;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.time.Duration;
import java.util.Base64;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class DtsRestServiceImpl implements DtsRestService {

    private static final Log LOGGER = LogFactory.getLog(DtsRestServiceImpl.class);

    private static class TokenDto {
        @JsonProperty("access_token")
        String accessToken;
        @JsonProperty("expires_in")
        long expiresIn;
        @JsonProperty("token_type")
        String tokenType;
    }

    private final TradingServerSettings settings;
    private final RestTemplate rest;
    /**
     * Null before the first login and after a failed one.
     */
    private volatile TokenDto tokenDto;
    /**
     * Set only after a login reply with status 200; compared against expiresIn to decide when to
     * renew.
     */
    private volatile long lastLoginTime;

    public DtsRestServiceImpl(TradingServerSettings tradingServerSettings,
                              RestTemplateBuilder restTemplateBuilder) {
        this.settings = tradingServerSettings;

        this.rest = restTemplateBuilder
                .setConnectTimeout(Duration.ofMillis(tradingServerSettings.getConnectTimeoutMs()))
                .setReadTimeout(Duration.ofMillis(tradingServerSettings.getReadTimeoutMs()))
                .build();
    }

    @Override
    public boolean tryRelogin() {
        try {
            if (tokenDto == null) {
                tokenDto = login();
                return true;
            } else if ((System.currentTimeMillis() - lastLoginTime) > 1000 * tokenDto.expiresIn / 2) {
                tokenDto = login();
                return true;
            }
        } catch (Throwable t) {
            // A failed renewal also drops the current token, even if it had not yet expired.
            tokenDto = null;
            LOGGER.error().append("Error login to dts server: ").append(t).commit();
            throw new RuntimeException(t);
        }
        return false;
    }

    @Override
    public boolean logined() {
        return tokenDto != null;
    }

    @Override
    public void keepAlive() {
    }

    @Override
    public <T> T get(String url, String path, Class<T> type) {
        TokenDto tokenDto = this.tokenDto;
        if (tokenDto == null) {
            throw new RuntimeException("DTS Connection failed.");
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Token type from the server, a space, then the access token, for example "Bearer abc".
        headers.add("Authorization",
                tokenDto.tokenType + " " + tokenDto.accessToken);

        return rest(HttpMethod.GET, url + path, new HttpEntity<>(headers), type).getBody();
    }

    private TokenDto login() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        // Client credentials go both in this header and in the client_id and client_secret form
        // fields.
        headers.add("Authorization", getAuthHeader());

        MultiValueMap<String, String> values = new LinkedMultiValueMap<>();
        values.add("grant_type", "password");
        values.add("username", settings.getAuth().getOperatorLogin());
        values.add("password", settings.getAuth().getOperatorPassword());
        values.add("client_id", settings.getAuth().getClientId());
        values.add("client_secret", settings.getAuth().getClientSecret());
        values.add("audience", settings.getAuth().getAudience());
        values.add("scope", getScope());

        // A MultiValueMap body with a form content type is written by RestTemplate as URL-encoded
        // form data.
        HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(values, headers);
        ResponseEntity<TokenDto> response = rest(HttpMethod.POST, settings.getAuth().getLoginUrl(), entity, TokenDto.class);
        // Reached only when rest returned, which requires status 200.
        lastLoginTime = System.currentTimeMillis();
        return response.getBody();
    }

    private <T> ResponseEntity<T> rest(HttpMethod method, String url, HttpEntity<?> entity, Class<T> type) {
        LOGGER.info().append("REST ").append(method).append(" ").append(url).commit();

        ResponseEntity<T> response = this.rest.exchange(url, method, entity, type);

        // Any status other than 200 is turned into a RuntimeException.
        if (response.getStatusCode() != HttpStatus.OK) {
            throw new RuntimeException("REST QUERY GET " + url + " failed.");
        }

        LOGGER.info().append("REST ").append(method).append(" ").append(url).append(" done").commit();
        return response;
    }

    private String getAuthHeader() {
        String authSecret = settings.getAuth().getAuthSecret();
        // A configured authSecret is used as is; null or empty falls back to one built from the
        // client id and secret.
        if (authSecret == null || authSecret.isEmpty()) {
            authSecret = buildAuthSecret();
        }
        return settings.getAuth().getAuthMethod() + " " + authSecret;
    }

    private String buildAuthSecret() {
        // Base64 of "clientId:clientSecret"; client id a and secret b give "a:b" and then "YTpi".
        // getBytes uses the platform default charset.
        return new String(Base64.getEncoder().encode((settings.getAuth().getClientId() +
                ":" + settings.getAuth().getClientSecret()).getBytes()));
    }

    private String getScope() {
        String scope = settings.getAuth().getScope();
        // A null or empty configured scope becomes "openid".
        if (scope == null || scope.isEmpty()) {
            scope = "openid";
        }
        return scope;
    }
}
