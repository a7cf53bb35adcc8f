/*
 * Runs the application in the mockup profile and checks the counter descriptors over REST and the
 * /subscription/counters feed. On that feed, the ids and resolution native headers select the
 * data, and each subscription first gets a history snapshot, then single-point updates.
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
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.test.context.ActiveProfiles;

/**
 * Counter descriptors and the counter history feed.
 */
@SpringBootTest(classes = EmberMonitorApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("mockup")
class CounterControllerTest {

    @LocalServerPort
    private int port;

    @Autowired
    private TestRestTemplate rest;

    @Test
    void descriptors() {
        // The first two labels, in this order, are the order counters.
        assertThat(call(rest, HttpMethod.GET, "/api/v0/counters/descriptors", null, Map[].class).getBody())
                .extracting(descriptor -> descriptor.get("label")).startsWith("Ember.TotalOrders", "Ember.ActiveOrders");
    }

    @Test
    void historyThenUpdates() throws Exception {
        final StompSession session = connect(port, token("alice"));
        final BlockingQueue<Map> history = subscribe(session, counters("5", "ONE_MINUTE"), Map.class);
        // Same session but no ids header; its error arrives on this subscription's own queue, not
        // on the history one.
        final BlockingQueue<Map> missing = subscribe(session, counters(null, "ONE_MINUTE"), Map.class);

        final Map<String, Object> snapshot = history.poll(5, TimeUnit.SECONDS);
        assertThat(snapshot).containsEntry("id", 5).containsEntry("label", "Ember.RunTime").doesNotContainKey("min");
        // A snapshot has one timestamp per avg value and more than one point; the push that
        // follows carries exactly one timestamp.
        assertThat((List<?>) snapshot.get("timestamps")).hasSize(((List<?>) snapshot.get("avg")).size()).hasSizeGreaterThan(1);
        assertThat((List<?>) history.poll(5, TimeUnit.SECONDS).get("timestamps")).hasSize(1);
        assertThat(missing.poll(5, TimeUnit.SECONDS)).containsEntry("message", "header is not specified or duplicated");
        // Disconnecting ends both subscriptions on the server.
        session.disconnect();
    }

    @Test
    void unknownIdStopsNoUpdates() throws Exception {
        final StompSession session = connect(port, token("alice"));
        // Id 99 yields an error on its own subscription. The next subscription in the same session
        // still gets its snapshot and an update, so one failed subscribe does not stop the feed.
        assertThat(subscribe(session, counters("99", "ONE_MINUTE"), Map.class).poll(5, TimeUnit.SECONDS)).containsKey("message");
        final BlockingQueue<Map> history = subscribe(session, counters("5", "ONE_MINUTE"), Map.class);
        assertThat(history.poll(5, TimeUnit.SECONDS)).containsEntry("id", 5);
        assertThat((List<?>) history.poll(5, TimeUnit.SECONDS).get("timestamps")).hasSize(1);
        session.disconnect();
    }

    /**
     * Passing null for ids omits that header, as the error case in historyThenUpdates needs.
     */
    private static StompHeaders counters(String ids, String resolution) {
        final StompHeaders headers = new StompHeaders();
        headers.setDestination("/subscription/counters");
        if (ids != null)
            headers.add("ids", ids);
        headers.add("resolution", resolution);
        return headers;
    }
}
