/*
 * Checks the FIX endpoints under the mockup profile, where the data is generated, so it mostly
 * asserts keys and shapes rather than exact values. Listing, gateway info, session lists and
 * session info go through call with GET or POST, and the session actions share one helper that
 * appends the action name to the session path.
 */
package lansaren.ember.monitor.impl.controllers;

import static lansaren.ember.monitor.impl.MonitorTestSupport.call;
import static org.assertj.core.api.Assertions.assertThat;

import lansaren.ember.monitor.EmberMonitorApp;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest(classes = EmberMonitorApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("mockup")
class FixControllerTest {

    /**
     * One gateway and session target, shared by the info test and the control test.
     */
    private static final Map<String, Object> SESSION = Map.of("gatewayName", "OE-GATE-1", "sessionId", "SESSION-3");

    @Autowired
    private TestRestTemplate rest;

    @Test
    void gatewaysAndSessions() {
        assertThat(call(rest, HttpMethod.GET, "/api/v0/fix/gateways", null, Map[].class).getBody())
                .allSatisfy(gateway -> assertThat(gateway).containsKeys("gatewayName", "gatewayType", "updateTimestamp"));

        final Map<String, Object> gateway = Map.of("gatewayName", "OE-GATE-1");
        assertThat(call(rest, HttpMethod.POST, "/api/v0/fix/gateway/info", gateway, Map.class).getBody())
                .containsEntry("gatewayName", "OE-GATE-1").containsEntry("gatewayType", "ORDER_ENTRY").containsKey("sessions");
        assertThat(call(rest, HttpMethod.POST, "/api/v0/fix/gateway/sessions", gateway, Map[].class).getBody())
                .allSatisfy(session -> assertThat(session).containsEntry("gatewayName", "OE-GATE-1").containsKeys("sessionId", "status"));
        assertThat(call(rest, HttpMethod.POST, "/api/v0/fix/gateway/session/info", SESSION, Map.class).getBody())
                .containsEntry("sessionId", "SESSION-3").containsEntry("targetId", "SESSION-3").containsKey("localIp");
    }

    @Test
    void sessionControl() {
        // Each reply carries the session's new status, so the enable, disable, disconnect sequence
        // is checked step by step.
        assertThat(control("enable", SESSION)).containsEntry("status", "CONNECTED");
        assertThat(control("disable", SESSION)).containsEntry("status", "DISABLED");
        assertThat(control("disconnect", SESSION)).containsEntry("status", "DISCONNECTED");
        // Only outboundSequence is sent, and the reply shows inboundSequence as 0, so a sequence
        // left out comes back as zero.
        assertThat(control("reset", Map.of("gatewayName", "OE-GATE-1", "sessionId", "SESSION-3", "outboundSequence", 7)))
                .containsEntry("outboundSequence", 7).containsEntry("inboundSequence", 0);
    }

    /**
     * Returns only the body, so a failed call shows up as a missing entry in the assertion rather
     * than as a status mismatch.
     */
    private Map<String, Object> control(String action, Map<String, Object> request) {
        return call(rest, HttpMethod.POST, "/api/v0/fix/gateway/session/" + action, request, Map.class).getBody();
    }
}
