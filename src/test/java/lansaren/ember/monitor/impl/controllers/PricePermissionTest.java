/*
 * Runs the default profile with SIMPLE authentication and user permissions read from the security
 * settings file, and checks that a price update is refused. The static block writes the file when
 * the class initializes, before the Spring context is built. @AfterAll deletes the file, and
 * @DirtiesContext drops the context so later tests do not reuse it.
 */
package lansaren.ember.monitor.impl.controllers;

import static lansaren.ember.monitor.impl.MonitorTestSupport.call;
import static org.assertj.core.api.Assertions.assertThat;

import lansaren.ember.monitor.EmberMonitorApp;
import lansaren.ember.monitor.impl.DefaultProfileTest;
import lansaren.ember.monitor.impl.security.authorization.SecurityControllerFactory;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.test.annotation.DirtiesContext;

/**
 * Profile default with permissions from security.conf: a price update without the permission.
 */
@SpringBootTest(classes = EmberMonitorApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "security.oauth2.authentication-type=SIMPLE")
@DirtiesContext
class PricePermissionTest extends DefaultProfileTest {

    static {
        // alice gets only ORDER_ENTRY, so she lacks CHANGE_INSTRUMENT_PRICES.
        try {
            Files.writeString(SecurityControllerFactory.SETTINGS_FILE, "users { alice { password = secret, permissions = [ORDER_ENTRY] } }");
        } catch (Exception e) {
            // A failed write stops class initialization, so no test runs without the file.
            throw new IllegalStateException(e);
        }
    }

    @AfterAll
    static void removeSettings() throws Exception {
        Files.deleteIfExists(SecurityControllerFactory.SETTINGS_FILE);
    }

    @Test
    void priceUpdateWithoutPermissionIsForbidden() {
        // Expects 403, not 401: the request should pass authentication and be refused at the
        // permission check.
        assertThat(call(rest, HttpMethod.POST, "/api/v0/instruments/update", Map.of("symbol", "BTCUSD", "bidPrice", "1"), Map.class)
                .getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
    }
}
