/*
 * Starts the web gateway on a random port, with its configuration named web-gateway, and talks to
 * its /api/v1 WebSocket as real clients. One test logs in two accounts and sends a chain of order
 * requests from one of them. It checks the exact order of the events pushed back, that a malformed
 * order is only rejected, and that the second account receives nothing. The other test checks that
 * a wrong signature is answered with a failure frame and then a close. Frames are read strictly in
 * order, so each expectation depends on every request sent before it.
 */
package lansaren.ember.monitor.impl.controllers.gateway.v1;

import static lansaren.ember.monitor.impl.controllers.gateway.v1.GatewayTestSupport.KEY;
import static lansaren.ember.monitor.impl.controllers.gateway.v1.GatewayTestSupport.SECRET;
import static lansaren.ember.monitor.impl.controllers.gateway.v1.GatewayTestSupport.auth;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import lansaren.ember.gateway.EmberWebGatewayApp;
import lansaren.ember.monitor.impl.controllers.gateway.v1.GatewayTestSupport.Client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.web.socket.CloseStatus;

@SpringBootTest(classes = EmberWebGatewayApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.config.name=web-gateway")
class GatewayWsControllerTest {

    /**
     * Parses event frames into trees so their fields can be checked one by one.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @LocalServerPort
    private int port;

    @Test
    void ordersAreEnteredAndTheirEventsPushedToTheOwner() throws Exception {
        final Client owner = new Client(port);
        owner.send(auth(KEY, SECRET));
        assertThat(owner.next()).contains("\"success\":true");
        // A second, independent account. It stays connected only to show that the owner's order
        // events are never pushed to it.
        final Client other = new Client(port);
        other.send(auth("other-key", "other-secret"));
        assertThat(other.next()).contains("\"success\":true");

        // The nanoTime prefix keeps order ids distinct between runs against the same server. The
        // suffixes L, M, N and X tell the separate orders apart.
        final String id = "w" + System.nanoTime();
        // A one-unit LIMIT buy at 7. Three events must follow in this order, the last a trade
        // report at price 7.
        owner.send(order("OrderNewRequest", id + "L", "\"quantity\":\"1\",\"orderType\":\"LIMIT\",\"limitPrice\":\"7\""));
        final List<JsonNode> filled = next(owner, 3);
        assertThat(filled).extracting(event -> event.get("$type").asText()).containsExactly("OrderPendingNewEvent", "OrderNewEvent", "OrderTradeReportEvent");
        assertThat(filled.get(2).get("tradePrice").asText()).isEqualTo("7");
        // The event pushed to the client leaves out the sequence and destinationId fields.
        assertThat(filled.get(2).has("sequence") || filled.get(2).has("destinationId")).isFalse();

        // The MARKET order M is acknowledged without a trade. It is replaced by N with quantity 2,
        // then N is queried and cancelled. Cancelling L, which already traded above, yields a
        // cancel reject. The five requests give eight events, in the order listed below.
        owner.send(order("OrderNewRequest", id + "M", "\"quantity\":\"1\",\"orderType\":\"MARKET\""));
        owner.send(order("OrderReplaceRequest", id + "N", "\"originalOrderId\":\"" + id + "M\",\"quantity\":\"2\",\"orderType\":\"MARKET\""));
        owner.send("{\"$type\":\"OrderStatusRequest\",\"orderId\":\"" + id + "N\"}");
        owner.send("{\"$type\":\"OrderCancelRequest\",\"orderId\":\"" + id + "N\"}");
        owner.send("{\"$type\":\"OrderCancelRequest\",\"orderId\":\"" + id + "L\"}");
        assertThat(next(owner, 8)).extracting(event -> event.get("$type").asText() + " " + event.get("orderId").asText()).containsExactly(
                "OrderPendingNewEvent " + id + "M", "OrderNewEvent " + id + "M",
                "OrderPendingReplaceEvent " + id + "N", "OrderReplaceEvent " + id + "N",
                "OrderStatusEvent " + id + "N",
                "OrderPendingCancelEvent " + id + "N", "OrderCancelEvent " + id + "N",
                "OrderCancelRejectEvent " + id + "L");

        // Quantity is left out. The codec refuses the order with an OrderRejectEvent naming the
        // field, and the session stays open.
        owner.send(order("OrderNewRequest", id + "X", "\"orderType\":\"MARKET\""));
        final JsonNode reject = JSON.readTree(owner.next());
        assertThat(reject.get("$type").asText()).isEqualTo("OrderRejectEvent");
        assertThat(reject.get("reason").asText()).isEqualTo("Required field is missing: quantity");
        assertThat(owner.isOpen()).isTrue();

        // The other client's only frame was its login reply, already taken by next(). An empty
        // queue here therefore means none of the owner's events reached it.
        assertThat(other.received).isEmpty();
    }

    @Test
    void wrongSignatureClosesTheSession() throws Exception {
        final Client client = new Client(port);
        client.send(auth(KEY, "wrong-secret"));
        // A bad signature gets a failure frame first. The server then closes the session with
        // BAD_DATA, which the test waits up to 5 s for.
        assertThat(client.next()).contains("\"message\":\"Invalid signature (failed verification)\",\"success\":false");
        assertThat(client.closed.get(5, TimeUnit.SECONDS).getCode()).isEqualTo(CloseStatus.BAD_DATA.getCode());
    }

    /**
     * Every order is a BUY of BTCUSD. fields is raw JSON spliced after a comma, so it must be one
     * or more complete "name":value pairs.
     */
    private static String order(String type, String orderId, String fields) {
        return "{\"$type\":\"" + type + "\",\"orderId\":\"" + orderId + "\",\"symbol\":\"BTCUSD\",\"side\":\"BUY\"," + fields + "}";
    }

    /**
     * Reads count frames in arrival order, each within Client.next's 5 s limit, and parses each
     * into a tree.
     */
    private static List<JsonNode> next(Client client, int count) throws Exception {
        final List<JsonNode> events = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            events.add(JSON.readTree(client.next()));
        }
        return events;
    }
}
