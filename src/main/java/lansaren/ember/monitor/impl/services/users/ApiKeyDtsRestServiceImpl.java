/*
 * Logs in to a DTS server with an API key and then sends HMAC-signed REST requests under that
 * session. Login takes two calls. The attempt call returns a session id, a challenge and
 * Diffie-Hellman parameters. The confirm call sends the signed challenge and the client's public
 * DH value, and a shared secret is derived from the server's reply. tryRelogin stores the
 * resulting session in a volatile field that keepAlive and get read, and get fails until a login
 * has succeeded. Every signed request advances a shared nonce and records its time, which
 * keepAlive uses to decide whether a keepalive is due; a failed login or keepalive clears the
 * session so the next tryRelogin starts over.
 */
package lansaren.ember.monitor.impl.services.users;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import lansaren.ember.monitor.impl.settings.TradingServerSettings;
import lansaren.ember.monitor.impl.utils.HashUtils;
import lansaren.ember.monitor.impl.utils.SignatureUtils;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@SuppressWarnings("unused")
public class ApiKeyDtsRestServiceImpl implements DtsRestService {

    private static final Log LOGGER = LogFactory.getLog(ApiKeyDtsRestServiceImpl.class);

    /**
     * Size in bytes of the random DH exponent; loginConfirm multiplies it by 8, so the exponent
     * has up to 8192 bits.
     */
    private static final int DH_SECRET_SIZE = 1024;
    private static final String LOGIN_ATTEMPT_PREFIX = "/api/v1/login/attempt";
    private static final String LOGIN_CONFIRM_PREFIX = "/api/v1/login/confirm";



    /**
     * Body of the attempt call, written by Jackson as a JSON object with the single property
     * api_key_id.
     */
    private static class LoginRequestDto {
        @JsonProperty("api_key_id")
        String apiKeyId;
    }

    /**
     * Reply to the attempt call; challenge, dh_base and dh_modulus arrive as Base64 text and are
     * decoded in loginConfirm.
     */
    private static class LoginResponseDto {
        @JsonProperty("session_id")
        String sessionId;
        @JsonProperty("challenge")
        String challenge;
        @JsonProperty("dh_base")
        String dhBase;
        @JsonProperty("dh_modulus")
        String dhModulus;
        @JsonProperty("ttl")
        String ttl;
    }

    private static class LoginConfirmRequestDto {
        @JsonProperty("session_id")
        String sessionId;
        @JsonProperty("signature")
        String signature;
        @JsonProperty("dh_key")
        String dhKey;
    }

    /**
     * keepaliveTimeout is copied into SessionDto.keepAliveMs, so keepAlive treats it as
     * milliseconds.
     */
    private static class LoginConfirmResponseDto {
        @JsonProperty("dh_key")
        String dhKey;
        @JsonProperty("keepalive_timeout")
        long keepaliveTimeout;

    }

    /**
     * One logged-in session: the id sent in headers, the DH shared secret used to sign requests,
     * and the keepalive period in milliseconds. Built once in loginConfirm and not changed
     * afterwards.
     */
    private static class SessionDto {
        private String sessionId;
        private byte[] dhSessionSecret;
        private long keepAliveMs;
    }

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final TradingServerSettings settings;
    private final RestTemplate rest;
    /**
     * Null when logged out; written under the object's lock by tryRelogin and keepAlive but read
     * without it by logined and get, hence volatile.
     */
    private volatile SessionDto sessionDto;
    /**
     * Time of the last signed request that got a 200 reply; login does not set it, so the first
     * keepAlive check after the first login sends a keepalive at once.
     */
    private volatile long lastRequestTime;
    /**
     * Seeded with the start time in milliseconds and raised by one per signed request, so nonces
     * strictly increase within this instance.
     */
    private final AtomicLong nonce = new AtomicLong(System.currentTimeMillis());

    public ApiKeyDtsRestServiceImpl(TradingServerSettings tradingServerSettings,
                                    RestTemplateBuilder restTemplateBuilder) {
        this.settings = tradingServerSettings;

        // Cookie handling is turned off so requests carry no server cookies and depend only on the
        // signed headers. The builder sets the timeouts on this request factory.
        this.rest = restTemplateBuilder
                .requestFactory(() -> new HttpComponentsClientHttpRequestFactory(
                        HttpClientBuilder.create()
                                .disableCookieManagement()
                                .build()))
                .setConnectTimeout(Duration.ofMillis(tradingServerSettings.getConnectTimeoutMs()))
                .setReadTimeout(Duration.ofMillis(tradingServerSettings.getReadTimeoutMs()))
                .build();
    }

    @Override
    public synchronized boolean tryRelogin() {
        try {
            // Returns false without contacting the server while a session exists; a session is
            // only replaced after a failure has cleared it.
            if (sessionDto != null)
                return false;

            sessionDto = login();
            LOGGER.info().append("DTS Login confirmed, keep alive timeout: ")
                    .append(sessionDto.keepAliveMs).commit();
            return true;
        } catch (Throwable t) {
            sessionDto = null;
            LOGGER.error().append("Error login to dts server: ").append(t).commit();
            throw new RuntimeException(t);
        }
    }

    @Override
    public boolean logined() {
        return sessionDto != null;
    }

    @Override
    public synchronized void keepAlive() {
        if (sessionDto != null) {
            // Sends only when more than half the keepalive period has passed since the last signed
            // request; with keepAliveMs 30000 that is after 15000 ms, and any get in between
            // pushes it back.
            if (System.currentTimeMillis() - lastRequestTime > sessionDto.keepAliveMs / 2)
                try {
                    // quiet=true keeps the keepalive out of the info log; on success it still
                    // updates lastRequestTime.
                    signedRest(sessionDto, HttpMethod.POST, settings.getUrl(), "/api/v1/login/keepalive?session_id=" + sessionDto.sessionId,
                                    String.class, true);
                } catch (Throwable t) {
                    sessionDto = null;
                    LOGGER.error().append("Error send keep alive to dts server: ").append(t).commit();
                    throw new RuntimeException(t);
                }
        }
    }

    @Override
    public <T> T get(String url, String path, Class<T> type) {
        // Reads the volatile field once, so a concurrent clear cannot change the session between
        // the null check and the request.
        SessionDto sessionDto = this.sessionDto;
        if (sessionDto == null) {
            throw new RuntimeException("DTS Connection failed.");
        }

        return signedRest(sessionDto, HttpMethod.GET, url, path, type).getBody();
    }

    /**
     * The attempt call must come first because confirm needs its session id, challenge and DH
     * parameters.
     */
    private SessionDto login() {
        return loginConfirm(loginRequest(settings.getApiKey().getApiKeyId()));
    }

    private LoginResponseDto loginRequest(String apiKeyId) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

        LoginRequestDto requestDto = new LoginRequestDto();
        requestDto.apiKeyId = apiKeyId;
        try {
            HttpEntity<String> entity = new HttpEntity<>(objectMapper.writeValueAsString(requestDto), headers);
            return rest(HttpMethod.POST, settings.getUrl() + LOGIN_ATTEMPT_PREFIX, entity, LoginResponseDto.class).getBody();
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    private SessionDto loginConfirm(LoginResponseDto loginResponse) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

        // Random private exponent x, kept only for this call and reused below to derive the shared
        // secret.
        BigInteger dhSecretInteger = new BigInteger(DH_SECRET_SIZE * 8, new SecureRandom());
        // BigInteger(byte[]) reads the decoded bytes as a signed big-endian two's-complement
        // number.
        BigInteger dhBase = new BigInteger(Base64.getDecoder().decode(loginResponse.dhBase));
        BigInteger dhModulus = new BigInteger(Base64.getDecoder().decode(loginResponse.dhModulus));

        LoginConfirmRequestDto requestDto = new LoginConfirmRequestDto();
        requestDto.sessionId = loginResponse.sessionId;
        // The challenge is Base64-decoded, signed with the configured private key by
        // SignatureUtils, and the signature is sent Base64-encoded.
        requestDto.signature = Base64.getEncoder().encodeToString(
                SignatureUtils.sign(Base64.getDecoder().decode(loginResponse.challenge),
                        settings.getApiKey().getPrivateKey()));
        // Client public value base^x mod modulus, sent as Base64 of BigInteger.toByteArray, which
        // may start with a zero sign byte.
        requestDto.dhKey = Base64.getEncoder().encodeToString(
                dhBase.modPow(dhSecretInteger, dhModulus).toByteArray());

        try {
            HttpEntity<String> entity = new HttpEntity<>(objectMapper.writeValueAsString(requestDto), headers);
            LoginConfirmResponseDto responseDto =  rest(HttpMethod.POST, settings.getUrl() + LOGIN_CONFIRM_PREFIX, entity, LoginConfirmResponseDto.class).getBody();

            SessionDto sessionDto = new SessionDto();
            // The session id comes from the attempt reply; the confirm reply supplies only the
            // server's DH key and the keepalive timeout.
            sessionDto.sessionId = requestDto.sessionId;
            sessionDto.keepAliveMs = responseDto.keepaliveTimeout;
            // Shared secret is the server's public value raised to x mod modulus; its bytes become
            // the key that buildSignature uses.
            sessionDto.dhSessionSecret = new BigInteger(Base64.getDecoder().decode(responseDto.dhKey))
                    .modPow(dhSecretInteger, dhModulus).toByteArray();
            return sessionDto;
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unsigned call used only for the two login steps; any status other than 200, such as 201 or
     * 204, becomes a RuntimeException.
     */
    private <T> ResponseEntity<T> rest(HttpMethod method, String url, HttpEntity<?> entity, Class<T> type) {
        LOGGER.info().append("REST ").append(method).append(" ").append(url).commit();

        ResponseEntity<T> response = this.rest.exchange(url, method, entity, type);

        if (response.getStatusCode() != HttpStatus.OK) {
            throw new RuntimeException("REST QUERY GET " + url + " failed.");
        }

        LOGGER.info().append("REST ").append(method).append(" ").append(url).append(" done").commit();
        return response;
    }

    private <T> ResponseEntity<T> signedRest(SessionDto session, HttpMethod method, String url, String path, Class<T> type) {
        return signedRest(session, method, url, path, type, false);
    }

    /**
     * When quiet is true the request is not logged; keepalives use this to keep the log quiet.
     */
    private <T> ResponseEntity<T> signedRest(SessionDto session, HttpMethod method, String url, String path, Class<T> type, boolean quiet) {
        String fullUrl = url + path;

        if (!quiet) {
            LOGGER.info().append("REST ").append(method).append(" ").append(fullUrl).commit();
        }

        // Taken once so the header and the signed payload carry the same value; each call uses up
        // one nonce even if the request then fails.
        String nonce = String.valueOf(this.nonce.incrementAndGet());

        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Lansaren-Nonce", nonce);
        headers.set("X-Lansaren-Session-Id", session.sessionId);
        // Only the path, not the host part in url, goes into the signature, together with the
        // nonce and session id.
        headers.set("X-Lansaren-Signature", buildSignature(method.name(), path, nonce, session));

        // The request has no body; the three headers are its only authentication.
        ResponseEntity<T> response = this.rest.exchange(fullUrl, method, new HttpEntity<>(headers), type);

        if (response.getStatusCode() != HttpStatus.OK) {
            throw new RuntimeException("REST QUERY GET " + fullUrl + " failed.");
        }
        // Set only after a 200 reply, so failed requests do not postpone the next keepalive.
        lastRequestTime = System.currentTimeMillis();

        if (!quiet) {
            LOGGER.info().append("REST ").append(method).append(" ").append(fullUrl).append(" done").commit();
        }
        return response;
    }

    /**
     * Passes the payload from buildPayload, the session's DH secret and the algorithm name
     * HmacSHA384 to HashUtils, then Base64-encodes the result.
     */
    private String buildSignature(String method, String path, String nonce, SessionDto session) {
        return Base64.getEncoder().encodeToString(
                HashUtils.hash(buildPayload(method, path, nonce, session.sessionId),
                        session.dhSessionSecret, "HmacSHA384"));
    }

    /**
     * Payload is METHOD + lower-cased path + raw query string + nonce and session id pairs. For
     * example, a GET of /Api/x?a=1 with nonce 5 and session s gives
     * "GET/api/xa=1X-Lansaren-Nonce=5&X-Lansaren-Session-Id=s". The query string keeps its original
     * case.
     */
    private String buildPayload(String method, String path, String nonce, String sessionId) {
        String url = path;
        String requestParameters = "";
        // Splits at the first '?'; a path without one gives an empty query part, so GET "/api/x"
        // yields "GET/api/xX-Lansaren-Nonce=...".
        int index = path.indexOf('?');
        if (index >= 0) {
            url = path.substring(0, index);
            requestParameters = path.substring(index + 1);
        }

        String payload = method.toUpperCase() + url.toLowerCase() + requestParameters +
                "X-Lansaren-Nonce=" + nonce + "&X-Lansaren-Session-Id=" + sessionId;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug().append("Payload: ").append(payload).commit();
        }
        return payload;
    }
}
