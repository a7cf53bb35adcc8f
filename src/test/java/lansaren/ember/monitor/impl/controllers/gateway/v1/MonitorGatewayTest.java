/*
 * Starts the monitor application with the mockup profile and checks that it serves the same
 * /api/v1 gateway over REST and WebSocket. An order entered by a signed REST call is reported as
 * NEW by the REST status call. It is then cancelled through an authenticated WebSocket session,
 * which must receive the pending-cancel and cancel events in that order. Both channels use one
 * order id, so the test shows they act on the same order state.
 */
package lansaren.ember.monitor.impl.controllers.gateway.v1;

import static lansaren.ember.monitor.impl.controllers.gateway.v1.GatewayTestSupport.KEY;
import static lansaren.ember.monitor.impl.controllers.gateway.v1.GatewayTestSupport.SECRET;
import static lansaren.ember.monitor.impl.controllers.gateway.v1.GatewayTestSupport.auth;
import static lansaren.ember.monitor.impl.controllers.gateway.v1.GatewayTestSupport.post;
import static org.assertj.core.api.Assertions.assertThat;

import lansaren.ember.monitor.EmberMonitorApp;
import lansaren.ember.monitor.impl.controllers.gateway.v1.GatewayTestSupport.Client;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpStatus;
import org.springframework.test.context.ActiveProfiles;

/**
 * The monitor serves the web gateway's /api/v1 too.
 */
@SpringBootTest(classes = EmberMonitorApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("mockup")
class MonitorGatewayTest {

    @LocalServerPort
    private int port;

    @Autowired
    private TestRestTemplate rest;

    @Test
    void restAndWebSocketAreServed() throws Exception {
        // A distinct id per run, so repeated runs against one server do not collide.
        final String id = "m" + System.nanoTime();
        assertThat(post(rest, "order/new", "{\"orderId\":\"" + id + "\",\"symbol\":\"BTCUSD\",\"side\":\"SELL\",\"quantity\":\"3\",\"orderType\":\"MARKET\"}")
                .getStatusCode()).isEqualTo(HttpStatus.OK);
        // The three-unit MARKET sell is still NEW when queried, which is what lets the later
        // cancel succeed.
        assertThat(post(rest, "order/status", "{\"orderId\":\"" + id + "\"}").getBody()).contains("\"orderStatus\":\"NEW\"");

        final Client client = new Client(port);
        client.send(auth(KEY, SECRET));
        assertThat(client.next()).contains("\"success\":true");
        client.send("{\"$type\":\"OrderCancelRequest\",\"orderId\":\"" + id + "\"}");
        // startsWith depends on $type being written as the first field of each event frame.
        assertThat(client.next()).startsWith("{\"$type\":\"OrderPendingCancelEvent\"");
        assertThat(client.next()).startsWith("{\"$type\":\"OrderCancelEvent\"");
    }
}
