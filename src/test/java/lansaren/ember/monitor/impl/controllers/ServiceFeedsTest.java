/*
 * Checks three parts of the monitor, running with the mockup profile on a random port: that
 * disabling and enabling a service over REST shows in the services table, that the flowchart is
 * served over REST and pushed on /topic/flowchart, and that the balances subscription keeps
 * delivering twelve-row lists. REST calls go through the shared call helper with the autowired
 * TestRestTemplate. Each STOMP test opens a session for alice, polls its queue with a five-second
 * timeout and disconnects at the end.
 */
package lansaren.ember.monitor.impl.controllers;

import static lansaren.ember.monitor.impl.MonitorTestSupport.call;
import static lansaren.ember.monitor.impl.MonitorTestSupport.connect;
import static lansaren.ember.monitor.impl.MonitorTestSupport.subscribe;
import static lansaren.ember.monitor.impl.MonitorTestSupport.token;
import static org.assertj.core.api.Assertions.assertThat;

import lansaren.ember.monitor.EmberMonitorApp;

import com.fasterxml.jackson.databind.ObjectMapper;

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
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.test.context.ActiveProfiles;

/**
 * The services table, the flowchart and the balances feed.
 */
@SpringBootTest(classes = EmberMonitorApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("mockup")
class ServiceFeedsTest {

    @LocalServerPort
    private int port;

    @Autowired
    private TestRestTemplate rest;

    @Test
    void disableAndEnableShowInTable() {
        // Disabling answers with the new state at once, and the table row read through service()
        // must then agree and still report TWAP as an Algorithm.
        assertThat(call(rest, HttpMethod.GET, "/api/v0/services/disable?name=TWAP", null, Map.class).getBody()).containsEntry("enabled", false);
        assertThat(service("TWAP")).containsEntry("enabled", false).containsEntry("type", "Algorithm");

        // Enabling TWAP again leaves it as other tests in the same cached application context
        // expect to find it.
        assertThat(call(rest, HttpMethod.GET, "/api/v0/services/enable?name=TWAP", null, Map.class).getBody()).containsEntry("enabled", true);
        assertThat(service("TWAP")).containsEntry("enabled", true);
    }

    @Test
    void chartAndItsPushes() throws Exception {
        assertThat(call(rest, HttpMethod.GET, "/api/ember/chart", null, Map.class).getBody()).containsEntry("name", "QuantServer");

        final StompSession session = connect(port, token("alice"));
        final BlockingQueue<String> pushes = subscribe(session, "/topic/flowchart", String.class);
        // A timeout makes poll return null, so a missing push fails the test here.
        final String push = pushes.poll(5, TimeUnit.SECONDS);
        assertThat(new ObjectMapper().readValue(push, Map.class)).containsEntry("name", "QuantServer").containsKey("nodes");
        // The quoted name is looked for in the raw text, wherever it sits among the nested nodes.
        assertThat(push).contains("\"Ember OMS\"");
        session.disconnect();
    }

    @Test
    void balancesFeed() throws Exception {
        final StompSession session = connect(port, token("alice"));
        final BlockingQueue<List> balances = subscribe(session, "/subscription/balances", List.class);
        // The subscription is typed as a raw List, so the rows are cast to maps before their keys
        // are checked.
        assertThat((List<Map<String, Object>>) balances.poll(5, TimeUnit.SECONDS)).hasSize(12)
                .allSatisfy(balance -> assertThat(balance).containsKeys("destination", "currency", "amount"));
        // A second push also has twelve rows, so the feed repeats rather than sending a single
        // snapshot.
        assertThat(balances.poll(5, TimeUnit.SECONDS)).hasSize(12);
        session.disconnect();
    }

    private Map<String, Object> service(String name) {
        // Fetches the whole table on each call and picks the first row whose name matches exactly;
        // orElseThrow fails the test when no row has that name.
        final List<Map<String, Object>> services = (List<Map<String, Object>>) call(rest, HttpMethod.GET, "/api/v0/services/table", null, Map.class).getBody().get("services");
        return services.stream().filter(service -> name.equals(service.get("name"))).findFirst().orElseThrow();
    }
}
