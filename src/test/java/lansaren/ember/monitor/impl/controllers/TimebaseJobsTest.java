/*
 * Exercises, under the default profile set up by DefaultProfileTest, the instrument price and
 * symbol endpoints, the order-book endpoints with their per-user book feed, and a balances feed
 * that reads records from a JSON-lines file under the work directory. Prices posted over REST come
 * back both from the price query and as book levels over STOMP. Balances appended to the file
 * reach subscribers as new snapshots. The port and the get, post and await helpers are inherited
 * from the base class, and each STOMP test connects as alice and disconnects at the end.
 */
package lansaren.ember.monitor.impl.controllers;

import static lansaren.ember.monitor.impl.MonitorTestSupport.connect;
import static lansaren.ember.monitor.impl.MonitorTestSupport.subscribe;
import static lansaren.ember.monitor.impl.MonitorTestSupport.token;
import static org.assertj.core.api.Assertions.assertThat;

import lansaren.ember.app.EmberAppInfo;
import lansaren.ember.monitor.impl.DefaultProfileTest;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.messaging.simp.stomp.StompSession;

/**
 * Profile default: instrument prices, order books and balances through the TimeBase stand-in.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
class TimebaseJobsTest extends DefaultProfileTest {

    @Test
    void updatedPricesAndSymbols() {
        assertThat(get("/api/v0/instruments/symbols", List.class)).contains("BTCUSD", "ETHUSD", "LTCUSD");
        // A partial symbol filters the list, so ETH picks ETHUSD alone.
        assertThat(get("/api/v0/instruments/symbols?select=ETH", List.class)).containsExactly("ETHUSD");

        final Map<String, Object> price = Map.of("symbol", "ETHUSD", "bidPrice", "1999.5", "askPrice", "2000.5",
                "tradePrice", "2000", "settlementPrice", "1990");
        // Prices are posted as strings and read back unchanged, so the row equals the posted map,
        // with 2000 and not 2000.0.
        post("/api/v0/instruments/update", price, Void.class);
        assertThat(get("/api/v0/instruments/prices?select=ETHUSD", List.class)).singleElement().isEqualTo(price);

        // LTCUSD has no prices, so it is skipped by default; with skipEmpty=false its row appears
        // with NaN in each of the four price fields.
        assertThat(get("/api/v0/instruments/prices?select=LTC", List.class)).isEmpty();
        assertThat(get("/api/v0/instruments/prices?select=LTC&skipEmpty=false", List.class)).singleElement()
                .isEqualTo(Map.of("symbol", "LTCUSD", "bidPrice", "NaN", "askPrice", "NaN", "tradePrice", "NaN", "settlementPrice", "NaN"));
    }

    @Test
    void priceUpdatesFeedTheOrderBook() throws Exception {
        final StompSession session = connect(port, token("alice"));
        // A /user destination is resolved by Spring to this user's sessions, so the book arrives
        // on this session.
        final BlockingQueue<List> books = subscribe(session, "/user/topic/market-data/BTCUSD", List.class);

        post("/api/v0/instruments/update", Map.of("symbol", "BTCUSD", "bidPrice", "100", "askPrice", "101"), Void.class);
        // Earlier pushes are skipped until a book holds exactly one bid at 100 and one ask at 101.
        assertThat(await(books, book -> levels(book).equals(List.of("BUY 100", "SELL 101")))).isNotNull();

        post("/api/v0/instruments/update", Map.of("symbol", "BTCUSD", "bidPrice", "100.5", "askPrice", "101.5"), Void.class);
        // The second update replaces both levels rather than adding to them, so the book again has
        // exactly two entries.
        assertThat(await(books, book -> levels(book).equals(List.of("BUY 100.5", "SELL 101.5")))).isNotNull();
        session.disconnect();
    }

    @Test
    void orderBookListsHaltsAndWorkingOrders() throws Exception {
        assertThat(get("/api/v0/order-book/symbols", List.class)).containsExactlyInAnyOrder("BTCUSD", "ETHUSD");
        assertThat(get("/api/v0/order-book/algorithms", List.class)).containsExactly("QUOTER");

        post("/api/v0/order-book/update", Map.of("symbol", "ETHUSD", "status", "HALTED"), Void.class);
        assertThat(get("/api/v0/order-book/status", List.class)).contains(Map.of("symbol", "ETHUSD", "status", "HALTED"));
        post("/api/v0/order-book/update", Map.of("symbol", "ETHUSD", "status", "RESUMED"), Void.class);
        assertThat(get("/api/v0/order-book/status", List.class)).contains(Map.of("symbol", "ETHUSD", "status", "RESUMED"));

        final StompSession session = connect(port, token("alice"));
        final BlockingQueue<List> workingOrders = subscribe(session, "/user/topic/working-orders", List.class);
        // The order goes to the QUOTER algorithm listed above, and its id is later matched against
        // correlationId.
        final String id = (String) post("/api/ember/orders/place", Map.of("source", "WEBUI", "destination", "QUOTER",
                "symbol", "BTCUSD", "orderType", "MARKET", "side", "BUY", "quantity", "2"), Map.class).get("id");
        assertThat(await(workingOrders, counters -> counters.stream().anyMatch(c -> "BTCUSD".equals(((Map) c).get("type"))))).isNotNull();
        assertThat(get("/api/v0/order-book/orders", List.class)).anyMatch(order -> id.equals(((Map) order).get("correlationId")));
        post("/api/ember/orders/cancel", List.of(Map.of("source", "WEBUI", "id", id)), List.class);
        session.disconnect();
    }

    @Test
    void balancesAppendedToTheStreamArriveInSnapshotAndUpdates() throws Exception {
        // A currency unique to this run keeps rows from earlier appends to the shared file out of
        // the checks; a nanoTime of 123456789 gives 56789 and so T56789.
        final String currency = "T" + System.nanoTime() % 100_000;
        // The balance is appended before subscribing, so the first list the feed sends must
        // already carry it.
        appendBalance("ACC1", currency, 10.5);

        final StompSession session = connect(port, token("alice"));
        final BlockingQueue<List> balances = subscribe(session, "/subscription/balances", List.class);
        // The account is not part of a row: the exchange id becomes destination, and the amount
        // 10.5 is shown as 10.5.
        final Map<String, Object> balance = Map.of("destination", "KRAKEN", "currency", currency, "amount", "10.5");
        assertThat(await(balances, list -> list.contains(balance))).isNotNull();
        // A second subscription on the same session gets a fresh snapshot that already includes
        // the balance.
        assertThat(subscribe(session, "/subscription/balances", List.class).poll(5, TimeUnit.SECONDS)).contains(balance);

        // The double 12 is written to the file as 12.0 but must be shown as 12.
        appendBalance("ACC1", currency, 12);
        final Map<String, Object> updated = Map.of("destination", "KRAKEN", "currency", currency, "amount", "12");
        assertThat(await(balances, list -> list.contains(updated))).isNotNull();

        // Another account's balance at the same exchange and currency is a row of its own.
        appendBalance("ACC2", currency, 3);
        assertThat(await(balances, list -> list.contains(Map.of("destination", "KRAKEN", "currency", currency, "amount", "3")))).isNotNull();
        // The ACC2 row leaves the ACC1 amount of 12 in the snapshot, so rows are kept apart by
        // account.
        assertThat(subscribe(session, "/subscription/balances", List.class).poll(5, TimeUnit.SECONDS)).contains(updated);
        session.disconnect();
    }

    // Adds one JSON line to balances.jsonl. APPEND without CREATE makes the write fail if the file
    // does not exist yet. The amount goes in through double-to-string concatenation, so 10.5 stays
    // 10.5 and 12 becomes 12.0.
    private static void appendBalance(String account, String currency, double amount) throws Exception {
        Files.writeString(Paths.get(EmberAppInfo.WORK_DIR, "timebase", "balances.jsonl"),
                "{\"$type\":\"lansaren.samples.uhf.balance.BalanceMessage\",\"symbol\":\"" + currency
                        + "\",\"account\":\"" + account + "\",\"exchangeId\":\"KRAKEN\",\"amount\":" + amount + "}\n", StandardOpenOption.APPEND);
    }

    // Flattens each exchange's entries, in order, into side-and-price strings, so a book with one
    // exchange holding BUY at 100 and SELL at 101 gives [BUY 100, SELL 101].
    private static List<String> levels(List<Map<String, Object>> book) {
        return book.stream().flatMap(exchange -> ((List<Map<String, Object>>) exchange.get("entries")).stream())
                .map(entry -> entry.get("side") + " " + entry.get("price")).collect(Collectors.toList());
    }
}
