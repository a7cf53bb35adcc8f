/*
 * Drives orders through the monitor's REST API, with alice's token, against the default profile's
 * engine and checks what the same API reports back; two tests also watch STOMP topics. LIMIT
 * orders fill at once, while MARKET ones stay open, so MARKET is used wherever a test needs a live
 * order to modify, cancel, filter or watch. Orders left open and halts are undone in finally
 * blocks because the context is shared.
 */
package lansaren.ember.monitor.impl.controllers;

import static lansaren.ember.monitor.impl.MonitorTestSupport.connect;
import static lansaren.ember.monitor.impl.MonitorTestSupport.subscribe;
import static lansaren.ember.monitor.impl.MonitorTestSupport.token;
import static org.assertj.core.api.Assertions.assertThat;

import lansaren.ember.monitor.impl.DefaultProfileTest;
import lansaren.ember.monitor.impl.controllers.gateway.v1.GatewayTestSupport;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.messaging.simp.stomp.StompSession;

/**
 * Profile default: the monitor's trading jobs on the engine stand-in.
 */
class DefaultTradingTest extends DefaultProfileTest {

    @Test
    @SuppressWarnings("unchecked")
    void statusHasTheEngineRole() {
        assertThat(get("/api/ember", Map.class)).containsKey("version");
        assertThat(get("/api/ember/status", Map.class)).containsEntry("role", "LEADER");
    }

    @Test
    void placeModifyCancelDiscardAndFills() {
        final String filled = (String) post("/api/ember/orders/place", Map.of("source", "WEBUI", "destination", "SIM1", "symbol", "BTCUSD",
                "orderType", "LIMIT", "side", "BUY", "quantity", "2", "limitPrice", "10", "traderGroup", "G1"), Map.class).get("id");
        // The trader group given at placement is kept on the order.
        assertThat(order(filled)).containsEntry("status", "COMPLETELY_FILLED").containsEntry("totalExecutedQuantity", "2")
                .containsEntry("traderGroup", "G1");
        // Exactly one fill belongs to this order, and its counterparty comes back as an empty
        // string.
        assertThat(Arrays.stream(get("/api/ember/fills", Map[].class)).filter(fill -> filled.equals(fill.get("orderId"))))
                .singleElement().satisfies(fill -> assertThat(fill).containsEntry("destination", "SIM1").containsEntry("counterparty", ""));
        assertThat(get("/api/ember/statistics/orders/type", Map[].class)).anyMatch(counter -> "LIMIT".equals(counter.get("type")));

        final String open = place("BTCUSD", "MARKET", "3");
        // A modify gives the replacement its own id, and the reply's id is that of the new order.
        final Map<?, ?> modified = post("/api/ember/orders/modify", Map.of("source", "WEBUI", "orderId", open, "destination", "SIM1",
                "symbol", "BTCUSD", "orderType", "MARKET", "side", "BUY", "quantity", "4"), Map.class);
        final String replacement = (String) modified.get("id");
        assertThat(order(replacement)).containsEntry("status", "OPEN").containsEntry("remainingQuantity", "4");
        // Once the order is replaced, the original id is no longer found and the lookup body is
        // null.
        assertThat(order(open)).isNull();

        final Map[] cancelled = post("/api/ember/orders/cancel", List.of(Map.of("source", "WEBUI", "id", replacement)), Map[].class);
        assertThat(cancelled[0]).containsEntry("status", "CANCELLED");
        final String discarded = place("BTCUSD", "MARKET", "1");
        // The discard reason names alice, the user behind the token on every REST call.
        assertThat(post("/api/ember/orders/discard", List.of(Map.of("source", "WEBUI", "id", discarded)), Map[].class)[0])
                .containsEntry("status", "CANCELLED").containsEntry("reason", "Discarded by alice");
        // Cancelling a finished order is refused by the engine: the order stays as it was.
        assertThat(post("/api/ember/orders/cancel", List.of(Map.of("source", "WEBUI", "id", filled)), Map[].class)[0])
                .containsEntry("status", "COMPLETELY_FILLED");

        place("BTCUSD", "MARKET", "1");
        // cancelAll has no body and leaves no active order, including the one just placed.
        post("/api/ember/orders/cancelAll", null, Void.class);
        assertThat(get("/api/ember/orders/active", Map[].class)).isEmpty();
    }

    @Test
    void modifyOfAFilledOrderIsRejectedOnTheOriginal() {
        final String filled = place("BTCUSD", "LIMIT", "1");
        post("/api/ember/orders/modify", Map.of("source", "WEBUI", "orderId", filled, "destination", "SIM1", "symbol", "BTCUSD",
                "orderType", "LIMIT", "side", "BUY", "quantity", "3", "limitPrice", "11"), Map.class);
        // The refused replace leaves the original filled, with its reason set, and the details
        // text records the reject event.
        assertThat(order(filled)).containsEntry("status", "COMPLETELY_FILLED").containsEntry("reason", "Order is finished: COMPLETELY_FILLED");
        assertThat(get("/api/ember/orders/details?source=WEBUI&id=" + filled, String.class)).contains("OrderReplaceRejectEvent");
    }

    @Test
    void engineRefusesABadOrderAndServesTheNextOne() {
        final Map<?, ?> noQuantity = post("/api/ember/orders/place", Map.of("source", "WEBUI", "destination", "SIM1", "symbol", "BTCUSD",
                "orderType", "LIMIT", "side", "BUY", "limitPrice", "99.5"), Map.class);
        // A missing quantity and a negative one are each rejected with their own reason. A valid
        // order right after still fills, so a refusal does not stop the engine from serving
        // orders.
        assertThat(order((String) noQuantity.get("id"))).containsEntry("status", "REJECTED").containsEntry("reason", "Missing symbol, side or quantity");
        assertThat(order(place("BTCUSD", "LIMIT", "-5"))).containsEntry("status", "REJECTED").containsEntry("reason", "Quantity is not above zero");
        assertThat(order(place("BTCUSD", "LIMIT", "1"))).containsEntry("status", "COMPLETELY_FILLED");
    }

    @Test
    void activeOrderFiltersAndRecentOrders() {
        final String btc = place("BTCUSD", "MARKET", "1");
        // Both MARKET orders stay active, giving two live orders to filter.
        final String eth = place("ETHUSD", "MARKET", "1");
        try {
            assertThat(ids(get("/api/ember/orders/active?symbol=ETHUSD&destination=SIM1", Map[].class), "correlationId"))
                    .contains(eth).doesNotContain(btc);
            assertThat(get("/api/ember/orders/active?destination=SIM2", Map[].class)).isEmpty();
            // A from time 60 seconds in the future excludes every current order.
            assertThat(get("/api/ember/orders/active?from=" + Instant.now().plusSeconds(60), Map[].class)).isEmpty();
            // The most recently changed first.
            assertThat(ids(get("/api/ember/orders/recent", Map[].class), "correlationId")).startsWith(eth, btc);
            assertThat(get("/api/ember/orders/recent?destination=SIM2", Map[].class)).isEmpty();
        } finally {
            // Cancels both orders even when an assertion fails, so other tests find no active
            // orders left.
            post("/api/ember/orders/cancelAll", null, Void.class);
        }
        // findById still returns the order after it has been cancelled.
        assertThat(ids(get("/api/ember/orders/findById?id=" + btc, Map[].class), "correlationId")).containsExactly(btc);
    }

    @Test
    void ordersOfTheWebGatewayShowToo() {
        GatewayTestSupport.post(rest, "order/new",
                "{\"orderId\":\"gw-1\",\"symbol\":\"BTCUSD\",\"side\":\"SELL\",\"quantity\":\"1\",\"orderType\":\"LIMIT\",\"limitPrice\":\"5\"}");
        // The gateway's order shows under source TESTER with its own id gw-1; as a LIMIT sell at 5
        // it has already filled.
        assertThat(get("/api/ember/orders/find?source=TESTER&id=gw-1", Map.class)).containsEntry("status", "COMPLETELY_FILLED");
    }

    @Test
    void haltAndResumeWithNotificationsAndStatus() throws Exception {
        final StompSession session = connect(port, token("alice"));
        final BlockingQueue<Map> notifications = subscribe(session, "/user/topic/notifications", Map.class);
        final BlockingQueue<Map> statuses = subscribe(session, "/topic/trading/status", Map.class);
        // Gives the server time to register both subscriptions before the halt notices go out.
        Thread.sleep(200);
        try {
            post("/api/ember/trading/halt", Map.of("projectionPath", "Symbol[XRPUSD]"), Void.class);
            assertThat(await(notifications, n -> String.valueOf(n.get("message")).contains("Symbol[XRPUSD]"))).isNotNull();
            assertThat(order(place("XRPUSD", "LIMIT", "1"))).containsEntry("status", "REJECTED");
            // A halt on one symbol rejects that symbol's orders but leaves the overall trading
            // status RESUMED.
            assertThat(get("/api/ember/trading/status", Map.class)).containsEntry("tradingStatus", "RESUMED");

            // An empty projection path halts all trading; the halt shows on the status topic and
            // the reason names alice.
            post("/api/ember/trading/halt", Map.of("projectionPath", ""), Void.class);
            assertThat(await(statuses, s -> "HALTED".equals(s.get("tradingStatus")))).isNotNull();
            assertThat(get("/api/ember/trading/status", Map.class)).containsEntry("haltReason", "Halted by alice");
        } finally {
            // Both halts are lifted even when an assertion fails, so other tests in the shared
            // context can trade.
            post("/api/ember/trading/resume", Map.of("projectionPath", ""), Void.class);
            post("/api/ember/trading/resume", Map.of("projectionPath", "Symbol[XRPUSD]"), Void.class);
        }
        assertThat(order(place("XRPUSD", "LIMIT", "1"))).containsEntry("status", "COMPLETELY_FILLED");

        // A new subscriber gets the history.
        final StompSession observer = connect(port, token("bob"));
        final String notificationsTopic = "/user/topic/notifications";
        // bob's session waits for the resume notice pushed on subscribing, and subscribes again if
        // that first push was missed.
        assertThat(awaitSubscriptionPush(observer, notificationsTopic, Map.class, subscribe(observer, notificationsTopic, Map.class),
                n -> String.valueOf(n.get("message")).startsWith("Trading resumed at Symbol[XRPUSD]"))).isNotNull();
        session.disconnect();
    }

    @Test
    void algoTreeGetsTheRootsOwnUpdates() throws Exception {
        final String id = place("BTCUSD", "MARKET", "1");
        final StompSession session = connect(port, token("alice"));
        final String treeTopic = "/user/topic/orders/algo/WEBUI/" + id;
        final BlockingQueue<Map[]> tree = subscribe(session, treeTopic, Map[].class);
        // The first push holds the tree with only the root order, which was placed as MARKET so
        // that it is still open to be cancelled.
        assertThat(awaitSubscriptionPush(session, treeTopic, Map[].class, tree, orders -> orders.length == 1)).isNotNull();
        post("/api/ember/orders/cancel", List.of(Map.of("source", "WEBUI", "id", id)), Map[].class);
        // After the cancel, a later push of the tree shows the order CANCELLED.
        assertThat(await(tree, orders -> Arrays.stream(orders).anyMatch(o -> "CANCELLED".equals(o.get("status"))))).isNotNull();
        session.disconnect();
    }

    private static List<Object> ids(Map[] items, String field) {
        // Collects the given field of each item in order, with null where the field is absent.
        return Arrays.stream(items).map(item -> item.get(field)).collect(Collectors.toList());
    }
}
