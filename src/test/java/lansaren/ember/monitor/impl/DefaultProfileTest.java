package lansaren.ember.monitor.impl;

import static lansaren.ember.monitor.impl.MonitorTestSupport.call;
import static lansaren.ember.monitor.impl.MonitorTestSupport.subscribe;

import lansaren.anvil.util.ShutdownSignal;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.app.EmberReadinessProbe;
import lansaren.ember.monitor.EmberMonitorApp;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpMethod;
import org.springframework.messaging.simp.stomp.StompSession;

/**
 * The application tests of profile default share this one configuration (and so one context). As
 * the monitor's main does, the engine is started before the context.
 */
@SpringBootTest(classes = EmberMonitorApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class DefaultProfileTest {

    static {
        // Blocks until the engine reports ready. This static block runs before Spring builds the
        // context.
        EmberReadinessProbe.awaitReadiness(new ShutdownSignal());
        // The balance publisher's stream: the monitor follows it only if it is there at start.
        EmberAppHelper.createAndOpenTimeBase(EmberConfig.load(), false, "Tests").createStream("balances");
    }

    @LocalServerPort
    protected int port;

    @Autowired
    protected TestRestTemplate rest;

    protected <T> T get(String url, Class<T> type) {
        return call(rest, HttpMethod.GET, url, null, type).getBody();
    }

    protected <T> T post(String url, Object body, Class<T> type) {
        return call(rest, HttpMethod.POST, url, body, type).getBody();
    }

    /**
     * Places an order from WEBUI to SIM1 and returns its id. LIMIT orders fill at once.
     */
    protected String place(String symbol, String type, String quantity) {
        // Always a BUY from WEBUI to SIM1 with limit price 10, whatever the order type.
        final Map<?, ?> id = post("/api/ember/orders/place", Map.of("source", "WEBUI", "destination", "SIM1", "symbol", symbol,
                "orderType", type, "side", "BUY", "quantity", quantity, "limitPrice", "10"), Map.class);
        return (String) id.get("id");
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> order(String id) {
        // Callers expect a null body for an id that the monitor no longer finds, such as a
        // replaced order.
        return get("/api/ember/orders/find?source=WEBUI&id=" + id, Map.class);
    }

    /**
     * Waits on a subscription's queue for the push sent once on subscribing. That push may go out
     * before the broker has the subscription (the two run on separate threads); a second subscriber
     * of the same session is then served through the first one's subscription.
     */
    protected static <T> T awaitSubscriptionPush(StompSession session, String destination, Class<T> type,
                                                 BlockingQueue<T> queue, Predicate<T> wanted) throws InterruptedException {
        // The first wait can take up to 10 seconds.
        final T push = await(queue, wanted);
        if (push != null)
            return push;
        // The queue of this second subscription is not kept. Subscribing again makes the server
        // send the push again, and it arrives in the first subscriber's queue.
        subscribe(session, destination, type);
        return await(queue, wanted);
    }

    protected static <T> T await(BlockingQueue<T> queue, Predicate<T> wanted) throws InterruptedException {
        // Items that do not match are taken off the queue and dropped. Polls in 1-second steps, so
        // the wait can run up to about a second past 10 seconds.
        final long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            final T item = queue.poll(1, TimeUnit.SECONDS);
            if (item != null && wanted.test(item))
                return item;
        }
        // Returns null on timeout instead of throwing; callers assert on the result.
        return null;
    }
}
