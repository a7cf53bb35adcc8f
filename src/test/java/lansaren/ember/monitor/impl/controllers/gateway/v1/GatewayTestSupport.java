/*
 * Builds what the gateway tests send to /api/v1. The first part is an HMAC-SHA384 hex signature,
 * which signs REST bodies sent with the key and signature as headers. The same signature goes into
 * a JSON AuthRequest, where it covers the key, a salt and a timestamp. Client opens a WebSocket to
 * the given port, queues each text frame it receives and completes a future with the close status.
 * Tests send a frame and then block on next() for each reply in arrival order.
 */
package lansaren.ember.monitor.impl.controllers.gateway.v1;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * What the web gateway's tests share: the accounts of the test ember.conf, signed REST calls and a
 * WebSocket client.
 */
public final class GatewayTestSupport {

    /**
     * The default account. The server under test must be configured with this key and secret,
     * because post(rest, path, body) and auth(KEY, SECRET) in the tests rely on them.
     */
    public static final String KEY = "test-key";
    public static final String SECRET = "test-secret";

    /**
     * Only static helpers and the nested Client, so instances are never created.
     */
    private GatewayTestSupport() {
    }

    /**
     * Keys an HMAC-SHA384 with the UTF-8 bytes of the secret and MACs the UTF-8 bytes of data. It
     * renders the 48-byte result as 96 lowercase hex digits. %02x keeps two digits per byte, so a
     * byte of 10 gives "0a", not "a". Any JCA failure is rethrown as IllegalStateException, so
     * callers need no checked exceptions.
     */
    public static String sign(String data, String secret) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA384");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA384"));
            final StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * POSTs the body to /api/v1/PATH, signed with the test account's secret.
     */
    public static ResponseEntity<String> post(TestRestTemplate rest, String path, String body) {
        return post(rest, path, body, KEY, SECRET);
    }

    /**
     * Signs the exact body string that is sent. If the body were re-serialised after signing, the
     * server's check would no longer match it. The path is relative to /api/v1/ on the
     * TestRestTemplate's root. The response comes back as raw text whatever its status, so tests
     * can assert on error replies too.
     */
    public static ResponseEntity<String> post(TestRestTemplate rest, String path, String body, String key, String secret) {
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("X-API-KEY", key);
        headers.set("X-SIGNATURE", sign(body, secret));
        return rest.exchange("/api/v1/" + path, HttpMethod.POST, new HttpEntity<>(body, headers), String.class);
    }

    /**
     * Builds the text that is signed: key, then "/s1/", then the timestamp. The same salt s1 and
     * the same timestamp text are sent in the JSON, so the server can rebuild the signed text and
     * check it. The timestamp is the current instant truncated to milliseconds, in ISO-8601 form.
     * Key and secret are spliced in unescaped, so they must not contain double quotes.
     */
    public static String auth(String key, String secret) {
        final String timestamp = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
        return "{\"$type\":\"AuthRequest\",\"apiKey\":\"" + key + "\",\"signature\":\"" + sign(key + "/s1/" + timestamp, secret)
                + "\",\"salt\":\"s1\",\"timestamp\":\"" + timestamp + "\"}";
    }

    /**
     * A WebSocket client of /api/v1: the frames it receives and the status it is closed with.
     */
    public static final class Client extends TextWebSocketHandler {

        /**
         * Written by handleTextMessage on the WebSocket client's thread and drained by next() on
         * the test thread, hence a thread-safe blocking queue.
         */
        public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        /**
         * Completes once, with the status the session was closed with. Tests wait on it with a
         * timeout.
         */
        public final CompletableFuture<CloseStatus> closed = new CompletableFuture<>();
        private final WebSocketSession session;

        /**
         * Blocks until the handshake finishes and fails after 10 s. Passing this as the handler
         * means frames reach received from the first one on, before any send.
         */
        public Client(int port) throws Exception {
            this.session = new StandardWebSocketClient().doHandshake(this, "ws://localhost:" + port + "/api/v1").get(10, TimeUnit.SECONDS);
        }

        public void send(String text) throws Exception {
            session.sendMessage(new TextMessage(text));
        }

        /**
         * The next frame, which must come within 5 s.
         */
        public String next() throws InterruptedException {
            // poll returns null when 5 s pass with no frame. That null becomes an AssertionError,
            // so a missing reply fails the test rather than hanging or handing null to the caller.
            final String text = received.poll(5, TimeUnit.SECONDS);
            if (text == null) {
                throw new AssertionError("No frame received");
            }
            return text;
        }

        public boolean isOpen() {
            return session.isOpen();
        }

        @Override
        protected void handleTextMessage(WebSocketSession session, TextMessage message) {
            received.add(message.getPayload());
        }

        @Override
        public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
            closed.complete(status);
        }
    }
}
