/*
 * Tests instrument prices and symbols, the order-book endpoints and two STOMP feeds under the
 * mockup profile. REST calls go through call against the random port. The feed test opens a STOMP
 * session with a token for alice, subscribes to user destinations and polls the queues that
 * subscribe fills. The price test changes LTCUSD prices and the halt test sets ETHBTC to HALTED,
 * both in the application context the class shares.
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
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.test.context.ActiveProfiles;

/**
 * Instrument prices and symbols; the order book's symbols, status, trading halts and feeds.
 */
@SpringBootTest(classes = EmberMonitorApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("mockup")
class MarketControllersTest {

    @LocalServerPort
    private int port;

    @Autowired
    private TestRestTemplate rest;

    @Test
    void symbolsWithAndWithoutSelect() {
        // Without select, all 12 symbols come back; select=ETH keeps the five whose names contain
        // ETH, in this order, including ones where ETH is the second currency, such as LTCETH.
        assertThat(call(rest, HttpMethod.GET, "/api/v0/instruments/symbols", null, String[].class).getBody()).hasSize(12).contains("BTCUSD");
        assertThat(call(rest, HttpMethod.GET, "/api/v0/instruments/symbols?select=ETH", null, String[].class).getBody())
                .containsExactly("ETHUSD", "ETHBTC", "LTCETH", "BCHETH", "XRPETH");
    }

    @Test
    void updatedPriceShowsInPrices() {
        // One price row per symbol, 12 in all.
        assertThat(call(rest, HttpMethod.GET, "/api/v0/instruments/prices", null, Map[].class).getBody()).hasSize(12);

        // Prices are sent as strings, and the stored row must contain each entry verbatim, so they
        // come back as the same strings.
        final Map<String, Object> price = Map.of("symbol", "LTCUSD", "tradePrice", "71.5", "bidPrice", "71.4", "askPrice", "71.6");
        assertThat(call(rest, HttpMethod.POST, "/api/v0/instruments/update", price, Void.class).getStatusCode()).isEqualTo(HttpStatus.OK);

        // select=LTCUSD narrows the list to exactly that one row.
        assertThat(call(rest, HttpMethod.GET, "/api/v0/instruments/prices?select=LTCUSD", null, Map[].class).getBody())
                .hasSize(1).allSatisfy(stored -> assertThat(stored).containsAllEntriesOf(price));
    }

    @Test
    void marketDataAndWorkingOrderFeeds() throws Exception {
        final StompSession session = connect(port, token("alice"));
        final BlockingQueue<List> books = subscribe(session, "/user/topic/market-data/BTCUSD", List.class);
        final BlockingQueue<List> workingOrders = subscribe(session, "/user/topic/working-orders", List.class);

        // The first message on the per-symbol book topic is a list holding one book for BTCUSD;
        // poll returns null after 5 s, which fails the assertion.
        assertThat((List<Map<String, Object>>) books.poll(5, TimeUnit.SECONDS)).singleElement()
                .satisfies(book -> assertThat(book).containsEntry("securityId", "BTCUSD").containsKey("entries"));
        // The first push on the working-orders topic holds six orders in the mockup data.
        assertThat((List<Map<String, Object>>) workingOrders.poll(5, TimeUnit.SECONDS)).hasSize(6);
        session.disconnect();
    }

    @Test
    void orderBookListsAndHalts() {
        assertThat(call(rest, HttpMethod.GET, "/api/v0/order-book/symbols", null, String[].class).getBody()).contains("BTCUSD", "EURUSD");
        // Only the NOR algorithm is listed, and the order list starts out empty.
        assertThat(call(rest, HttpMethod.GET, "/api/v0/order-book/algorithms", null, String[].class).getBody()).containsExactly("NOR");
        assertThat(call(rest, HttpMethod.GET, "/api/v0/order-book/orders", null, Map[].class).getBody()).isEmpty();

        final Map<String, Object> halt = Map.of("symbol", "ETHBTC", "status", "HALTED");
        // The update answers 200 with no body, and the status list then contains the halt map
        // exactly as sent.
        assertThat(call(rest, HttpMethod.POST, "/api/v0/order-book/update", halt, Void.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(call(rest, HttpMethod.GET, "/api/v0/order-book/status", null, Map[].class).getBody()).contains(halt);

        // An unknown symbol is rejected with 400 and a message naming it.
        final ResponseEntity<Map> unknown = call(rest, HttpMethod.POST, "/api/v0/order-book/update", Map.of("symbol", "NOPE", "status", "HALTED"), Map.class);
        assertThat(unknown.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(unknown.getBody()).containsEntry("message", "Unexpected trading status instrument: NOPE");
    }
}
