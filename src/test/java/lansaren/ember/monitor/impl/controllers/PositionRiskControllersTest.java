/*
 * Tests positions by projection, position adjustments and the risk tables under the mockup
 * profile. A projection is a slash-joined list of key names, such as Account/Symbol. It travels in
 * a POST body for snapshots, in a STOMP subscription header for feeds, and in a query parameter or
 * body for risk tables. The risk test inserts, updates and deletes one row through the table and
 * update helpers, checking the table after each step.
 */
package lansaren.ember.monitor.impl.controllers;

import static lansaren.ember.monitor.impl.MonitorTestSupport.call;
import static lansaren.ember.monitor.impl.MonitorTestSupport.connect;
import static lansaren.ember.monitor.impl.MonitorTestSupport.subscribe;
import static lansaren.ember.monitor.impl.MonitorTestSupport.token;
import static org.assertj.core.api.Assertions.assertThat;

import lansaren.ember.monitor.EmberMonitorApp;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.test.context.ActiveProfiles;

/**
 * Positions by projection, position adjustments, and the risk tables.
 */
@SpringBootTest(classes = EmberMonitorApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("mockup")
class PositionRiskControllersTest {

    /**
     * Two keys joined by a slash; used for the snapshot, the first feed and the risk table.
     */
    private static final String ACCOUNT_SYMBOL = "Account/Symbol";

    @LocalServerPort
    private int port;

    @Autowired
    private TestRestTemplate rest;

    @Test
    void positionProjectionsAndSnapshot() {
        // Ten projections are listed, and one of them has the keys Account then Symbol.
        assertThat(call(rest, HttpMethod.GET, "/api/v0/positions/projections", null, Map[].class).getBody())
                .hasSize(10).anySatisfy(descriptor -> assertThat(descriptor.get("keys")).isEqualTo(List.of("Account", "Symbol")));

        // The reply is flagged snapshot true and here holds one row, with a column per key plus
        // size.
        final Map<String, Object> snapshot = call(rest, HttpMethod.POST, "/api/v0/positions", Map.of("projection", ACCOUNT_SYMBOL), Map.class).getBody();
        assertThat(snapshot).containsEntry("snapshot", true);
        assertThat((List<Map<String, Object>>) snapshot.get("positions")).singleElement().satisfies(position -> assertThat(position).containsKeys("Account", "Symbol", "size"));
    }

    @Test
    void unknownProjectionKeyIsBadRequest() {
        // Planet is not a known key, so the whole projection is rejected with 400 and a message.
        final ResponseEntity<Map> response = call(rest, HttpMethod.POST, "/api/v0/positions", Map.of("projection", "Account/Planet"), Map.class);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(response.getBody()).containsKey("message");
    }

    @Test
    void adjustNeedsValidPath() {
        // A projection path names each key with its value in brackets; the amount is sent as a
        // string.
        final Map<String, Object> adjustment = Map.of("projectionPath", "Symbol[BTCUSD]/Trader[T1]", "amount", "5", "isRelativeAdjustment", true);
        assertThat(call(rest, HttpMethod.POST, "/api/v0/positions/adjust", adjustment, Void.class).getStatusCode()).isEqualTo(HttpStatus.OK);

        // A path missing its closing bracket fails with 500 rather than 400, carrying the message
        // Invalid projection path.
        final ResponseEntity<Map> invalid = call(rest, HttpMethod.POST, "/api/v0/positions/adjust", Map.of("projectionPath", "Symbol[BTCUSD", "amount", "5"), Map.class);
        assertThat(invalid.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(invalid.getBody()).containsEntry("message", "Invalid projection path");
    }

    @Test
    void positionFeedsByProjection() throws Exception {
        final StompSession session = connect(port, token("alice"));
        // Every subscription goes to the same destination with its own projection header, so one
        // session holds three separate feeds.
        final BlockingQueue<List> positions = subscribe(session, projection(ACCOUNT_SYMBOL), List.class);
        final BlockingQueue<List> counters = subscribe(session, projection("Trader"), List.class);
        final BlockingQueue<Map> unsupported = subscribe(session, projection("Trader/Symbol"), Map.class);

        // The first two messages on the Account/Symbol feed each hold one row, and the first
        // carries size and netSize.
        assertThat((List<Map<String, Object>>) positions.poll(5, TimeUnit.SECONDS)).singleElement().satisfies(row -> assertThat(row).containsKeys("size", "netSize"));
        assertThat((List<Map<String, Object>>) positions.poll(5, TimeUnit.SECONDS)).hasSize(1);
        // The single-key Trader feed carries rows with openCurrencyPositions.
        assertThat((List<Map<String, Object>>) counters.poll(5, TimeUnit.SECONDS)).singleElement().satisfies(row -> assertThat(row).containsKey("openCurrencyPositions"));
        // An unsupported projection gets a single map with an error message on its own
        // subscription.
        assertThat(unsupported.poll(5, TimeUnit.SECONDS)).containsEntry("message", "Unsupported projection: Trader/Symbol");
        session.disconnect();
    }

    @Test
    void riskTableInsertUpdateDelete() {
        // Exactly three risk projections, in this order.
        assertThat(call(rest, HttpMethod.GET, "/api/v0/risks/projections", null, Map[].class).getBody())
                .extracting(descriptor -> descriptor.get("keys"))
                .containsExactly(List.of("Symbol"), List.of("Account", "Symbol"), List.of("Trader", "Exchange", "Symbol"));

        final Map<String, Object> row = Map.of("Account", "Zinc", "Symbol", "BTCUSD", "MaxOrderSize", "42");
        // INSERT replies with the table rows after the change, which include the new row; reading
        // the table confirms it.
        assertThat(update("INSERT", row)).contains(row);
        assertThat(table()).contains(row);

        final Map<String, Object> changed = Map.of("Account", "Zinc", "Symbol", "BTCUSD", "MaxOrderSize", "43");
        // UPDATE with the same Account and Symbol replaces MaxOrderSize, so the old row is gone.
        update("UPDATE", changed);
        assertThat(table()).contains(changed).doesNotContain(row);

        // DELETE needs only the key columns to find the row.
        update("DELETE", Map.of("Account", "Zinc", "Symbol", "BTCUSD"));
        assertThat(table()).noneMatch(stored -> "Zinc".equals(stored.get("Account")));
    }

    @Test
    void unknownRiskTableIsBadRequest() {
        final ResponseEntity<Map> response = call(rest, HttpMethod.GET, "/api/v0/risks/table?projection=Planet", null, Map.class);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(response.getBody()).containsEntry("message", "Can't find table by projection: Planet");
    }

    /**
     * Reads the rows array of the Account/Symbol table; the cast fails only if rows is not a list.
     */
    private List<Map<String, Object>> table() {
        return (List<Map<String, Object>>) call(rest, HttpMethod.GET, "/api/v0/risks/table?projection=" + ACCOUNT_SYMBOL, null, Map.class).getBody().get("rows");
    }

    /**
     * Wraps one command as projection plus a one-element commands list of type and row, and
     * returns the rows from the reply.
     */
    private List<Map<String, Object>> update(String type, Map<String, Object> row) {
        final Map<String, Object> update = Map.of("projection", ACCOUNT_SYMBOL, "commands", List.of(Map.of("type", type, "row", row)));
        return (List<Map<String, Object>>) call(rest, HttpMethod.POST, "/api/v0/risks/update", update, Map.class).getBody().get("rows");
    }

    /**
     * Uses the destination /subscription/positions with a custom projection header that picks
     * which positions to stream.
     */
    private static StompHeaders projection(String projection) {
        final StompHeaders headers = new StompHeaders();
        headers.setDestination("/subscription/positions");
        headers.add("projection", projection);
        return headers;
    }
}
