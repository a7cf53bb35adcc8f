/*
 * Starts the whole application on a random port with profile mockup and checks that the context
 * holds the application bean, so any bean or configuration that fails at startup fails the test.
 */
package lansaren.ember.monitor;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest(classes = EmberMonitorApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("mockup")
class EmberMonitorAppTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void contextStartsInMockupProfile() {
        assertThat(context.getBean(EmberMonitorApp.class)).isNotNull();
    }
}
