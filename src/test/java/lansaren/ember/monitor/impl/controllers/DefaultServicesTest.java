/*
 * Runs against the shared default-profile context, so tests here undo what they change, such as
 * re-enabling SIM2. Each test drives REST endpoints and, where it checks pushes, also a STOMP
 * session opened with alice's token, then compares what both report.
 */
package lansaren.ember.monitor.impl.controllers;

import static lansaren.ember.monitor.impl.MonitorTestSupport.call;
import static lansaren.ember.monitor.impl.MonitorTestSupport.connect;
import static lansaren.ember.monitor.impl.MonitorTestSupport.subscribe;
import static lansaren.ember.monitor.impl.MonitorTestSupport.token;
import static org.assertj.core.api.Assertions.assertThat;

import lansaren.ember.monitor.impl.DefaultProfileTest;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;

/**
 * Profile default: services, sessions, risk tables, positions, counters and the flowchart on the engine stand-in.
 */
class DefaultServicesTest extends DefaultProfileTest {

    @Test
    @SuppressWarnings("unchecked")
    void disableAndEnableConnectorWithItsSession() throws Exception {
        final StompSession session = connect(port, token("alice"));
        final BlockingQueue<Map> sessions = subscribe(session, "/topic/session/status", Map.class);
        // SUBSCRIBE is sent without waiting for a receipt. The pause gives the server time to
        // register it before the status change is pushed.
        Thread.sleep(200);
        try {
            // The disable reply already reports the new state; the services table and the session
            // topic must agree with it.
            assertThat((Map<String, Object>) get("/api/v0/services/disable?name=SIM2", Map.class)).containsEntry("enabled", false);
            assertThat(service("SIM2")).containsEntry("enabled", false).containsEntry("status", "Disconnected");
            assertThat(await(sessions, s -> "SIM2".equals(s.get("destination")) && "DISCONNECTED".equals(s.get("status")))).isNotNull();
            assertThat(Arrays.asList(get("/api/ember/session/statuses", Map[].class)))
                    .contains(Map.of("destination", "SIM2", "status", "DISCONNECTED", "description", "Disabled"));
        } finally {
            get("/api/v0/services/enable?name=SIM2", Map.class);
        }
        assertThat(service("SIM2")).containsEntry("enabled", true).containsEntry("status", "Connected");
        // An unknown name returns an error body, read here as a Map with a message entry.
        assertThat((Map<String, Object>) get("/api/v0/services/enable?name=NOPE", Map.class)).containsEntry("message", "Can't find a service with the name: NOPE");
        session.disconnect();
    }

    @Test
    @SuppressWarnings("unchecked")
    void riskTablesAreUpdatedAndVetoOrders() {
        assertThat(Arrays.stream(get("/api/v0/risks/projections", Map[].class)).map(d -> d.get("keys")))
                .contains(List.of("Symbol"), List.of("Source", "Symbol"));
        final Map<String, Object> insert = Map.of("projection", "Symbol",
                "commands", List.of(Map.of("type", "INSERT", "row", Map.of("Symbol", "LTCUSD", "MaxOrderSize", "10"))));
        assertThat((List<Map<String, String>>) post("/api/v0/risks/update", insert, Map.class).get("rows"))
                .contains(Map.of("Symbol", "LTCUSD", "MaxOrderSize", "10"));
        // Exactly one row holds only while no other test in this context adds one to table Symbol.
        // The DOGEUSD insert in riskValueThatIsNotOfItsLimitsTypeIsRefused is refused and adds
        // none.
        assertThat((List<?>) get("/api/v0/risks/table?projection=Symbol", Map.class).get("rows")).hasSize(1);
        // The reply body carries the refusal for a key that is already present.
        assertThat(post("/api/v0/risks/update", insert, Map.class))
                .containsEntry("message", "Can't update risk table due to: Row already exists: LTCUSD");

        // With MaxOrderSize 10, quantity 11 is rejected, while quantity 10, equal to the limit,
        // passes and fills at once as a LIMIT order.
        assertThat(order(place("LTCUSD", "LIMIT", "11"))).containsEntry("status", "REJECTED")
                .containsEntry("reason", "Quantity is over the MaxOrderSize of risk table Symbol");
        assertThat(order(place("LTCUSD", "LIMIT", "10"))).containsEntry("status", "COMPLETELY_FILLED");
    }

    @Test
    @SuppressWarnings("unchecked")
    void riskValueThatIsNotOfItsLimitsTypeIsRefused() {
        final Map<String, Object> insert = Map.of("projection", "Symbol",
                "commands", List.of(Map.of("type", "INSERT", "row", Map.of("Symbol", "DOGEUSD", "MaxOrderSize", "abc"))));
        final ResponseEntity<Map> response = call(rest, HttpMethod.POST, "/api/v0/risks/update", insert, Map.class);
        // A value that does not parse as the column's type, such as abc for a DOUBLE limit, is
        // answered with status 400 and adds no row.
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(response.getBody()).containsEntry("message", "Can't update risk table due to: MaxOrderSize is not a DOUBLE: abc");
        assertThat((List<Map<String, String>>) get("/api/v0/risks/table?projection=Symbol", Map.class).get("rows"))
                .noneMatch(row -> "DOGEUSD".equals(row.get("Symbol")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void positionsFollowFillsAndAdjustments() throws Exception {
        assertThat(get("/api/v0/positions/projections", Map[].class)[0]).containsEntry("keys", List.of("Source", "Symbol"));
        final Map<String, Object> query = Map.of("projection", "Source/Symbol");
        // The SOLUSD total is read first, since earlier tests in the shared context may already
        // have moved it.
        final double before = positions(query);
        place("SOLUSD", "LIMIT", "2");
        // E.g. with before at 3, the filled buy of 2 makes the total 5.
        assertThat(positions(query)).isEqualTo(before + 2);

        final StompSession session = connect(port, token("alice"));
        final StompHeaders headers = new StompHeaders();
        headers.setDestination("/subscription/positions");
        headers.add("projection", "Source/Symbol");
        final BlockingQueue<Map[]> pushes = subscribe(session, headers, Map[].class);
        // The subscription's first push is the current projection, so it already includes the
        // fill.
        assertThat(size(pushes.poll(5, TimeUnit.SECONDS))).isEqualTo(before + 2);

        post("/api/v0/positions/adjust", Map.of("projectionPath", "Source[WEBUI]/Symbol[SOLUSD]", "amount", "0.5",
                "isRelativeAdjustment", true), Void.class);
        // A relative adjustment adds 0.5 to the WEBUI SOLUSD row, so a later push shows a total of
        // before + 2.5.
        assertThat(await(pushes, snapshot -> size(snapshot) == before + 2.5)).isNotNull();
        post("/api/v0/positions/adjust", Map.of("projectionPath", "Source[WEBUI]/Symbol[SOLUSD]", "amount", "7",
                "isRelativeAdjustment", false), Void.class);
        // An absolute adjustment sets the row to 7. The total equals 7 only while WEBUI holds the
        // only SOLUSD position in this projection.
        assertThat(positions(query)).isEqualTo(7);
        session.disconnect();
    }

    @Test
    @SuppressWarnings("unchecked")
    void countersMoveAndShowAsMetricsAndInTheFlowchart() throws Exception {
        final Map[] descriptors = get("/api/v0/counters/descriptors", Map[].class);
        // The counter id is looked up by label and then sent as the ids header.
        final Object received = Arrays.stream(descriptors)
                .filter(d -> "MessageBus.Transp.MessagesReceived".equals(d.get("label"))).findFirst().orElseThrow().get("id");
        assertThat(Arrays.stream(descriptors).map(d -> d.get("label")))
                .contains("Ember.Role", "TradeConnector.SIM1.Status", "Algorithm.TWAP.Enabled");

        final StompSession session = connect(port, token("alice"));
        final StompHeaders headers = new StompHeaders();
        headers.setDestination("/subscription/counters");
        headers.add("ids", String.valueOf(received));
        headers.add("resolution", "ONE_MINUTE");
        final BlockingQueue<Map> history = subscribe(session, headers, Map.class);
        final List<Number> first = (List<Number>) history.poll(5, TimeUnit.SECONDS).get("avg");
        place("BTCUSD", "LIMIT", "1");
        // Waits for an update whose first avg value exceeds the last value of the history, which
        // shows that the placed order moved this counter.
        assertThat(await(history, update -> ((List<Number>) update.get("avg")).get(0).longValue() > first.get(first.size() - 1).longValue()))
                .isNotNull();

        final Map<String, Object> metric = get("/actuator/metrics/TradeConnector.Enabled?tag=connector:SIM1", Map.class);
        // Expects exactly one measurement, with value 1.0 for the enabled connector SIM1.
        assertThat((List<Map<String, Object>>) metric.get("measurements")).singleElement().satisfies(m -> assertThat(m).containsEntry("value", 1.0));

        assertThat(get("/api/ember/chart", String.class)).contains("\"SIM1\"", "\"TWAP\"");
        final BlockingQueue<String> chart = subscribe(session, "/topic/flowchart", String.class);
        // The topic's first push is text, delivered as a String through the client's
        // StringMessageConverter.
        assertThat(chart.poll(5, TimeUnit.SECONDS)).contains("active orders", "\"SIM2\"");
        session.disconnect();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> service(String name) {
        // Fails with NoSuchElementException if the table has no service of that name.
        return ((List<Map<String, Object>>) get("/api/v0/services/table", Map.class).get("services")).stream()
                .filter(s -> name.equals(s.get("name"))).findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    private double positions(Map<String, Object> query) {
        // Converts the positions list to an array so that REST replies and pushes are summed by
        // the same size method.
        return size(((List<Map<String, Object>>) post("/api/v0/positions", query, Map.class).get("positions")).toArray(new Map[0]));
    }

    private static double size(Map[] positions) {
        // Sums the size strings of SOLUSD rows and ignores other symbols; e.g. rows of 2 and 0.5
        // give 2.5, and no rows give 0.0.
        return Arrays.stream(positions).filter(p -> "SOLUSD".equals(p.get("Symbol")))
                .mapToDouble(p -> Double.parseDouble((String) p.get("size"))).sum();
    }
}
