/*
 * Exercises the /api/ember order, fill, trading status and session endpoints of the monitor under
 * the mockup profile, together with the STOMP pushes that follow them. Most tests place a LIMIT
 * BUY order for BTCUSD through place() with a fixed form, then read it back over REST or wait for
 * it in a push. Where a push depends on the simulation moving on, the autowired FakeBackendService
 * is ticked directly with updateOrders. All tests share one running server and its order store, so
 * checks look for their own order ids instead of exact lists, unless a filter narrows the list
 * down.
 */
package lansaren.ember.monitor.impl.controllers;

import static lansaren.ember.monitor.impl.MonitorTestSupport.call;
import static lansaren.ember.monitor.impl.MonitorTestSupport.connect;
import static lansaren.ember.monitor.impl.MonitorTestSupport.subscribe;
import static lansaren.ember.monitor.impl.MonitorTestSupport.token;
import static org.assertj.core.api.Assertions.assertThat;

import lansaren.ember.monitor.EmberMonitorApp;
import lansaren.ember.monitor.impl.services.fake.FakeBackendService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.test.context.ActiveProfiles;

/**
 * The order, fill, trading status and session jobs of /api/ember and their STOMP pushes, on the
 * mockup's simulated backend.
 */
@SpringBootTest(classes = EmberMonitorApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("mockup")
@SuppressWarnings({"unchecked", "rawtypes"})
class TradingControllerTest {

    // Prefix joined to every path by get, post and retry.
    private static final String API = "/api/ember";

    @LocalServerPort
    private int port;

    @Autowired
    private TestRestTemplate rest;

    // The backend bean behind the server; calling updateOrders runs the simulation forward on
    // demand.
    @Autowired
    private FakeBackendService backend;

    @Test
    void activeOrdersWithAndWithoutFilters() {
        final String id = place("CAROL", "ACC7");
        assertThat(ids(get("/orders/active"))).contains(id);

        // Trader CAROL and account ACC7 are used by no other test here, so the four filters leave
        // exactly this order.
        final Map[] filtered = get("/orders/active?trader=CAROL&account=ACC7&source=WEBUI&destination=DMA");
        assertThat(ids(filtered)).containsExactly(id);
        // A from time in the far future matches no order.
        assertThat(get("/orders/active?from=2100-01-01T00:00:00Z")).isEmpty();
    }

    @Test
    void recentOrdersAndTheirPushes() throws Exception {
        final StompSession session = connect(port, token("alice"));
        final BlockingQueue<Map[]> pushes = subscribe(session, "/topic/orders/recent", Map[].class);
        // Gives the subscription time to take effect before the order is placed, so the push for
        // the order is not sent ahead of it.
        Thread.sleep(200);
        final String id = place("alice", "ACC1");

        assertThat(ids(get("/orders/recent"))).contains(id);
        // Pushes that lack the new id are skipped until one carries it.
        assertThat(await(pushes, orders -> ids(orders).contains(id))).isNotNull();
        session.disconnect();
    }

    @Test
    void findOrdersByIdsAndDates() {
        final String id = place("alice", "ACC1");

        assertThat(ids(get("/orders/findById?id=" + id))).containsExactly(id);
        assertThat(ids(get("/orders/findByDate?from=2000-01-01T00:00:00Z&to=2100-01-01T00:00:00Z"))).contains(id);
        // The mockup misses a known order half the time on purpose, so these are asked until found.
        assertThat(retry("/orders/find?source=WEBUI&id=" + id).get("correlationId")).isEqualTo(id);
        assertThat(retry("/orders/root?source=WEBUI&id=" + id).get("parentCorrelationId")).isNull();
        assertThat(retry("/orders/details?source=WEBUI&id=" + id)).containsKeys("orderDto", "history");

        // Single-order lookups answer 404 for an unknown id, while findById below returns an empty
        // array.
        for (String path : Arrays.asList("/orders/find", "/orders/root", "/orders/details"))
            assertThat(call(rest, HttpMethod.GET, API + path + "?source=WEBUI&id=unknown", null, Map.class).getStatusCode())
                    .isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(get("/orders/findById?id=unknown")).isEmpty();
    }

    @Test
    void placeModifyCancelDiscardAndCancelAll() {
        final String placed = place("dave", "ACC2");
        // The order echoes the form, with its numbers still as strings: 99.5 and 100.25.
        final Map order = get("/orders/findById?id=" + placed)[0];
        assertThat(order).containsEntry("trader", "dave").containsEntry("symbol", "BTCUSD").containsEntry("limitPrice", "99.5")
                .containsEntry("workingQuantity", "100.25").containsEntry("side", "BUY").containsEntry("type", "LIMIT");

        final Map<String, Object> form = form("dave", "ACC2");
        // Modify reuses the same form with orderId added, which is why form builds a mutable map.
        form.put("orderId", placed);
        assertThat(post("/orders/modify", form, Map.class).getBody()).containsEntry("id", placed);

        // The unknown identifier yields no entry, so two ids give one cancelled order.
        final Map[] cancelled = post("/orders/cancel", new Object[]{identifier(placed), identifier("unknown")}, Map[].class).getBody();
        assertThat(cancelled).hasSize(1);
        assertThat(cancelled[0]).containsEntry("status", "CANCELLED");

        final String discarded = place("dave", "ACC2");
        // Discard reports the FIX spelling CANCELED in fixOrderStatus, while cancel reports
        // CANCELLED in status.
        assertThat(post("/orders/discard", new Object[]{identifier(discarded)}, Map[].class).getBody()[0])
                .containsEntry("fixOrderStatus", "CANCELED");

        final String active = place("dave", "ACC2");
        // cancelAll takes no body, and the order placed just before must then be cancelled too.
        assertThat(post("/orders/cancelAll", null, Void.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(get("/orders/findById?id=" + active)[0]).containsEntry("status", "CANCELLED");
    }

    @Test
    void fillsAndTheirPushes() throws Exception {
        final StompSession session = connect(port, token("alice"));
        final BlockingQueue<Map[]> pushes = subscribe(session, "/topic/fills", Map[].class);

        // Waits past any empty pushes for the first list that has a fill.
        final Map[] fills = await(pushes, list -> list.length > 0);
        assertThat(fills).isNotNull();
        assertThat(fills[0]).containsEntry("source", "MOCKUP").containsKeys("fillQuantity", "fillPrice", "executionId");
        // A fill without commission has no commission currency, not eight blanks.
        assertThat(get("/fills")).allSatisfy(fill -> assertThat(fill.get("commissionCurrency")).isIn(null, "USD"));
        session.disconnect();
    }

    @Test
    void haltAndResumeTrading() throws Exception {
        final StompSession session = connect(port, token("alice"));
        final BlockingQueue<Map> pushes = subscribe(session, "/topic/trading/status", Map.class);
        Thread.sleep(200);
        assertThat(get("/trading/status", Map.class)).containsEntry("tradingStatus", "RESUMED");
        // The finally block resumes trading even when a check fails, so the halt does not outlast
        // this test on the shared server.
        try {
            // An empty projection path is the root level.
            assertThat(post("/trading/halt", Map.of("projectionPath", ""), Void.class).getStatusCode()).isEqualTo(HttpStatus.OK);
            assertThat(pushes.poll(5, TimeUnit.SECONDS)).containsEntry("tradingStatus", "HALTED")
                    .containsEntry("haltReason", "Trading halted by alice");
            assertThat(get("/trading/status", Map.class)).containsEntry("tradingStatus", "HALTED");
        } finally {
            post("/trading/resume", Map.of("projectionPath", ""), Void.class);
        }
        assertThat(pushes.poll(5, TimeUnit.SECONDS)).containsEntry("tradingStatus", "RESUMED");

        // A halt below the root level is kept for its path only and is not pushed.
        post("/trading/halt", Map.of("projectionPath", "Symbol[BTCUSD]"), Void.class);
        assertThat(get("/trading/status", Map.class)).containsEntry("tradingStatus", "RESUMED");
        // A one-second poll that comes back empty shows nothing was pushed for the symbol halt.
        assertThat(pushes.poll(1, TimeUnit.SECONDS)).isNull();
        session.disconnect();
    }

    @Test
    void sessionStatusesAndTheirPushes() throws Exception {
        final Map[] sessions = get("/session/statuses");
        assertThat(sessions).isNotEmpty().allSatisfy(s -> assertThat((String) s.get("destination")).startsWith("Connector "));

        final StompSession session = connect(port, token("alice"));
        final BlockingQueue<Map> pushes = subscribe(session, "/topic/session/status", Map.class);
        Thread.sleep(200);
        // The mockup flips a connector on about one tick in a hundred, so ticks are run here until it does.
        Map push = null;
        // poll without a timeout returns null at once, so each round runs one tick and then checks
        // for a push, for at most 5000 rounds.
        for (int i = 0; i < 5000 && push == null; i++) {
            backend.updateOrders();
            push = pushes.poll();
        }
        // A push caused by the last ticks may still be on its way, so a short wait follows.
        if (push == null)
            push = pushes.poll(2, TimeUnit.SECONDS);
        assertThat(push).isNotNull();
        // The pushed connector must be one of those listed at the start.
        assertThat(ids(sessions, "destination")).contains((String) push.get("destination"));
        session.disconnect();
    }

    @Test
    void algoOrderTreeAndItsUpdates() throws Exception {
        final String placed = place("alice", "ACC1");
        // The root of the placed order is looked up with retries, and its source and correlationId
        // name the algo topic.
        final Map root = retry("/orders/root?source=WEBUI&id=" + placed);

        final StompSession session = connect(port, token("alice"));
        // The topic path takes the form /user/topic/orders/algo/{source}/{correlationId}, built
        // from the root found above.
        final BlockingQueue<Map[]> pushes = subscribe(session, "/user/topic/orders/algo/" + root.get("source") + "/" + root.get("correlationId"), Map[].class);
        // The first push is the tree itself, holding both the root and the placed order.
        final Map[] tree = pushes.poll(5, TimeUnit.SECONDS);
        assertThat(ids(tree)).contains((String) root.get("correlationId"), placed);

        Map[] update = null;
        // Up to 50 ticks, each followed by a wait of up to 200 ms, bound the wait for an update at
        // about ten seconds.
        for (int i = 0; i < 50 && update == null; i++) {
            backend.updateOrders();
            update = pushes.poll(200, TimeUnit.MILLISECONDS);
        }
        // isNotEmpty also fails when no update came and update is still null.
        assertThat(update).isNotEmpty();
        session.disconnect();
    }

    @Test
    void badOrderFormsAreRefused() {
        // A place request without a body is refused with 400 and an empty body.
        final ResponseEntity<String> empty = post("/orders/place", null, String.class);
        assertThat(empty.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(empty.getBody()).isNull();
    }

    // Places the fixed form and returns the id from the response body.
    private String place(String trader, String account) {
        return (String) post("/orders/place", form(trader, account), Map.class).getBody().get("id");
    }

    // Builds a LIMIT DAY BUY order for 100.25 BTCUSD at 99.5, from WEBUI to DMA. A HashMap is used
    // so that callers can add fields such as orderId.
    private static Map<String, Object> form(String trader, String account) {
        final Map<String, Object> form = new HashMap<>();
        form.put("source", "WEBUI");
        form.put("destination", "DMA");
        form.put("quantity", "100.25");
        form.put("limitPrice", "99.5");
        form.put("orderType", "LIMIT");
        form.put("side", "BUY");
        form.put("timeInForce", "DAY");
        form.put("symbol", "BTCUSD");
        form.put("trader", trader);
        form.put("account", account);
        return form;
    }

    // The source and id pair that cancel and discard take as one element of their array body.
    private static Map<String, String> identifier(String id) {
        return Map.of("source", "WEBUI", "id", id);
    }

    // Asks up to 30 times, with no pause between tries, and returns the first body that comes with
    // a 200. After 30 misses it fails with the path in the message.
    private Map retry(String path) {
        for (int i = 0; i < 30; i++) {
            final ResponseEntity<Map> response = call(rest, HttpMethod.GET, API + path, null, Map.class);
            if (response.getStatusCode() == HttpStatus.OK)
                return response.getBody();
        }
        throw new AssertionError("not found: " + path);
    }

    private Map[] get(String path) {
        return get(path, Map[].class);
    }

    // Fails the test unless the answer is 200, so callers only ever get bodies of successful
    // calls.
    private <T> T get(String path, Class<T> type) {
        final ResponseEntity<T> response = call(rest, HttpMethod.GET, API + path, null, type);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        return response.getBody();
    }

    // Returns the whole response without checking its status, so callers can also assert on
    // refusals.
    private <T> ResponseEntity<T> post(String path, Object body, Class<T> type) {
        return call(rest, HttpMethod.POST, API + path, body, type);
    }

    // Polls in one-second steps until ten seconds have passed, dropping each item the predicate
    // rejects. Returns the first item that matches, or null on timeout, which callers check for.
    // The last poll can run up to a second past the deadline.
    private static <T> T await(BlockingQueue<T> queue, Predicate<T> wanted) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            final T item = queue.poll(1, TimeUnit.SECONDS);
            if (item != null && wanted.test(item))
                return item;
        }
        return null;
    }

    private static List<String> ids(Map[] items) {
        return ids(items, "correlationId");
    }

    // Collects one value per map under the given key, keeping their order; ids(items) uses
    // correlationId.
    private static List<String> ids(Map[] items, String key) {
        return Arrays.stream(items).map(item -> (String) item.get(key)).collect(java.util.stream.Collectors.toList());
    }
}
