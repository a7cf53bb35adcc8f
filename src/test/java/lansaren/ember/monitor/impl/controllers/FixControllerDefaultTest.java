/*
 * Exercises the FIX REST endpoints under the default profile, where the gateways come from
 * configuration and the replies come from the FIX agent. Before each test, a poll waits until the
 * gateway list has three entries, because that list fills asynchronously after start. Each test
 * then posts JSON bodies through the fix helper, which prefixes /api/v0/fix, and checks the maps
 * that come back. The session-control test runs disable, enable, disconnect and reset in that
 * order on one session, checking the reported status after each step.
 */
package lansaren.ember.monitor.impl.controllers;

import static lansaren.ember.monitor.impl.MonitorTestSupport.call;
import static org.assertj.core.api.Assertions.assertThat;

import lansaren.ember.monitor.impl.DefaultProfileTest;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Profile default: the FIX gateways and sessions of ember.conf's fix.gateways, through the FIX agent.
 */
class FixControllerDefaultTest extends DefaultProfileTest {

    private static final Map<String, Object> GATEWAY = Map.of("gatewayName", "OE-GATE");

    /**
     * Waits at most 50 × 100 ms = 5 s for three or more gateways; if they never appear, the loop
     * just ends and the tests fail on their own assertions.
     */
    @BeforeEach
    void awaitGateways() throws InterruptedException {
        // The poller asks the agent on its first pass, right after start.
        for (int i = 0; i < 50 && gateways().length < 3; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void gatewaysAreListed() {
        assertThat(gateways()).extracting(gateway -> gateway.get("gatewayName") + ":" + gateway.get("gatewayType"))
                .containsExactlyInAnyOrder("OE-GATE:ORDER_ENTRY", "MD-GATE:MARKET_DATA", "BROKER:TRADE_CONNECTOR");
    }

    @Test
    void gatewayAndSessionInfo() {
        // Gateway info reports sessions as a count (2 for OE-GATE), while the sessions endpoint
        // lists them, CLIENT1 then CLIENT2 in that order.
        assertThat(fix("/gateway/info", GATEWAY).getBody()).containsEntry("gatewayType", "ORDER_ENTRY").containsEntry("sessions", 2);
        assertThat(post("/api/v0/fix/gateway/sessions", GATEWAY, Map[].class))
                .extracting(session -> session.get("sessionId")).containsExactly("CLIENT1", "CLIENT2");
        assertThat(fix("/gateway/session/info", Map.of("gatewayName", "BROKER", "sessionId", "BROKER")).getBody())
                .containsEntry("status", "CONNECTED").containsEntry("targetId", "BROKER").containsEntry("remotePort", 9101);
    }

    @Test
    void sessionControl() {
        final Map<String, Object> session = Map.of("gatewayName", "MD-GATE", "sessionId", "CLIENT1");
        assertThat(fix("/gateway/session/disable", session).getBody()).containsEntry("status", "DISABLED");
        assertThat(fix("/gateway/session/enable", session).getBody()).containsEntry("status", "CONNECTED");
        assertThat(fix("/gateway/session/disconnect", session).getBody()).containsEntry("status", "DISCONNECTED");
        // Reset takes both sequence numbers and echoes them back as set, 7 outbound and 3 inbound.
        assertThat(fix("/gateway/session/reset", Map.of("gatewayName", "MD-GATE", "sessionId", "CLIENT1", "outboundSequence", 7, "inboundSequence", 3))
                .getBody()).containsEntry("outboundSequence", 7).containsEntry("inboundSequence", 3);
    }

    @Test
    void unknownGatewayOrSession() {
        // An unknown gateway gives 400 with a message naming it; an unknown session on a known
        // gateway gets its own message naming the session.
        final ResponseEntity<Map> gateway = fix("/gateway/info", Map.of("gatewayName", "NO-GATE"));
        assertThat(gateway.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(gateway.getBody()).containsEntry("message", "Component is not found: NO-GATE");
        assertThat(fix("/gateway/session/enable", Map.of("gatewayName", "OE-GATE", "sessionId", "NOBODY")).getBody())
                .containsEntry("message", "Session is not found: NOBODY");
    }

    private Map<?, ?>[] gateways() {
        return get("/api/v0/fix/gateways", Map[].class);
    }

    /**
     * Every FIX call here is a POST with a JSON body, and the reply is read as a Map even on an
     * error status, so error bodies can be checked too.
     */
    private ResponseEntity<Map> fix(String path, Map<String, Object> body) {
        return call(rest, HttpMethod.POST, "/api/v0/fix" + path, body, Map.class);
    }
}
