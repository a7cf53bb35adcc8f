/*
 * Covers authentication, user info, version and status, order-type statistics and features, over
 * REST and over STOMP, under the mockup profile. The user endpoint gives 401 through the bare
 * template but answers for alice through call, so call must authenticate; the bare template is how
 * the 401 cases are made. The STOMP test first sends hand-built CONNECT frames through the JDK
 * WebSocket client to see the ERROR reply. It then connects properly and waits for a statistics
 * push caused by incrementing a counter on the injected StatisticsService.
 */
package lansaren.ember.monitor.impl.controllers;

import static lansaren.ember.monitor.impl.MonitorTestSupport.call;
import static lansaren.ember.monitor.impl.MonitorTestSupport.connect;
import static lansaren.ember.monitor.impl.MonitorTestSupport.subscribe;
import static lansaren.ember.monitor.impl.MonitorTestSupport.token;
import static org.assertj.core.api.Assertions.assertThat;

import lansaren.ember.monitor.EmberMonitorApp;
import lansaren.ember.monitor.impl.services.StatisticsService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest(classes = EmberMonitorApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("mockup")
class MonitorControllerTest {

    @LocalServerPort
    private int port;

    @Autowired
    private TestRestTemplate rest;

    /**
     * The application's own service bean, so counters incremented here are the ones the endpoint
     * and the topic report.
     */
    @Autowired
    private StatisticsService statistics;

    @Test
    void requestNeedsValidToken() {
        // A request with no Authorization header at all gets 401.
        assertThat(rest.getForEntity("/api/ember/user", String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        // Replacing the last four characters of a valid token changes only its signature, so it is
        // rejected; the STOMP check below expects the message Invalid signature for the same
        // change.
        final String forged = token("alice").replaceAll(".{4}$", "AAAA");
        assertThat(rest.exchange("/api/ember/user", HttpMethod.GET, new org.springframework.http.HttpEntity<>(bearer(forged)), String.class)
                .getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void authInfoNeedsNoToken() {
        // authInfo answers through the bare template, with no token.
        assertThat(rest.getForObject("/api/ember/authInfo", Map.class)).containsEntry("type", "JWT");
    }

    @Test
    @SuppressWarnings("unchecked")
    void userHasNameAndPermissions() {
        final Map<String, Object> user = call(rest, HttpMethod.GET, "/api/ember/user", null, Map.class).getBody();
        assertThat(user).containsEntry("name", "alice");
        // permissions arrives as a JSON array and is read as a list of strings.
        assertThat((java.util.List<String>) user.get("permissions")).contains("ORDER_ENTRY", "CHANGE_INSTRUMENT_PRICES");
    }

    @Test
    void versionAndStatus() {
        assertThat(call(rest, HttpMethod.GET, "/api/ember", null, Map.class).getBody()).containsKey("version");
        assertThat(call(rest, HttpMethod.GET, "/api/ember/status", null, Map.class).getBody()).containsEntry("role", "LEADER");
    }

    @Test
    void orderTypeStatistics() {
        // STOP is incremented before the read, so the list holds a STOP entry whatever other tests
        // have counted.
        statistics.incrementOrderTypeCounter("STOP");
        final Map<?, ?>[] counters = call(rest, HttpMethod.GET, "/api/ember/statistics/orders/type", null, Map[].class).getBody();
        assertThat(counters).anySatisfy(counter -> assertThat(counter.get("type")).isEqualTo("STOP"));
    }

    @Test
    void features() {
        assertThat(call(rest, HttpMethod.GET, "/api/v0/features/", null, String[].class).getBody()).contains("clob");
        assertThat(call(rest, HttpMethod.GET, "/api/v0/features/clob", null, Map.class).getBody()).containsEntry("name", "clob");
    }

    @Test
    void stompNeedsTokenAndPushesStatistics() throws Exception {
        // A CONNECT without a token, or with a forged one, is answered with an ERROR frame.
        assertThat(rawConnect("")).startsWith("ERROR\n").contains("status:401");
        assertThat(rawConnect("authorization:" + token("alice").replaceAll(".{4}$", "AAAA") + "\n"))
                .startsWith("ERROR\n").contains("status:401", "Invalid signature");

        final StompSession session = connect(port, token("alice"));
        @SuppressWarnings({"unchecked", "rawtypes"})
        final BlockingQueue<Map<String, Object>> pushes = (BlockingQueue) subscribe(session, "/topic/statistics/orders/type", Map.class);
        // A short pause so the subscription is registered before the counter changes; otherwise
        // the push could be sent before anyone is subscribed.
        Thread.sleep(200);
        statistics.incrementOrderTypeCounter("BY_HAND");
        Map<String, Object> push;
        // The topic may carry pushes for other types first, so polling skips them until a BY_HAND
        // push arrives; after 5 s of silence push is null and the assertion fails.
        do {
            push = pushes.poll(5, TimeUnit.SECONDS);
        } while (push != null && !"BY_HAND".equals(push.get("type")));
        // A count of 1 holds only if nothing else in this context increments BY_HAND.
        assertThat(push).containsEntry("count", 1);
        session.disconnect();
    }

    /**
     * Opens a raw WebSocket to /websocket and returns the first text frame the server sends,
     * waiting at most 5 s to connect and 5 s for the frame.
     */
    private String rawConnect(String headers) throws Exception {
        final CompletableFuture<String> frame = new CompletableFuture<>();
        final WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:" + port + "/websocket"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        frame.complete(data.toString());
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS);
        // A STOMP 1.2 CONNECT frame: the command, header lines each ending in a newline, a blank
        // line, then the NUL terminator; the headers argument must already end each extra line
        // with a newline.
        socket.sendText("CONNECT\naccept-version:1.2\nhost:localhost\n" + headers + "\n\0", true);
        return frame.get(5, TimeUnit.SECONDS);
    }

    /**
     * Builds an Authorization: Bearer header for the exchange call with the forged token.
     */
    private static org.springframework.http.HttpHeaders bearer(String token) {
        final org.springframework.http.HttpHeaders headers = new org.springframework.http.HttpHeaders();
        headers.setBearerAuth(token);
        return headers;
    }
}
