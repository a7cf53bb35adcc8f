/*
 * Starts the monitor Spring Boot application, with a WebSocket message broker and scheduling,
 * while holding a lock file. Spring starts only after EmberReadinessProbe reports ready, or right
 * away when the "mockup" profile is active. Logging is configured first, and teardown happens in
 * finally in the order of context, then logging, then lock.
 */
package lansaren.ember.monitor;

import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.ShutdownSignal;
import lansaren.anvil.util.counter.NoOpCounterFactory;
import lansaren.anvil.util.io.LockFile;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.app.EmberAppInfo;
import lansaren.ember.app.EmberReadinessProbe;
import lansaren.ember.app.ThreadFactories;
import lansaren.gflog.LogConfigurator;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;

@SpringBootApplication
@EnableWebSocketMessageBroker
@EnableScheduling
public class EmberMonitorApp {

    public static final Path LOCK_FILE = Paths.get(EmberAppInfo.WORK_DIR, "ember-monitor.lock");

    public static void main(final String[] args) {
        try (final LockFile lock = new LockFile(LOCK_FILE)) {
            EmberAppHelper.configureLogging("ember-monitor", ThreadFactories.DEFAULT, NoOpCounterFactory.INSTANCE);
            ConfigurableApplicationContext context = null;
            try {
                final ShutdownSignal signal = new ShutdownSignal();
                // Because of short-circuit evaluation, the mockup profile skips the probe
                // altogether.
                final boolean ready = isMockup() || EmberReadinessProbe.awaitReadiness(signal);

                // When not ready, nothing is started, context stays null, and the finally block
                // still runs.
                if (ready) {
                    final SpringApplication application = new SpringApplication(EmberMonitorApp.class);
                    application.setBannerMode(Banner.Mode.LOG);
                    application.setBanner(new EmberMonitorBanner());
                    application.setRegisterShutdownHook(false);
                    context = application.run(args);

                    signal.await();
                }
            } finally {
                CloseHelper.close(context);
                LogConfigurator.unconfigure();
            }
        }
    }

    /**
     * Compares the whole spring.profiles.active system property with "mockup", so a list such as
     * "mockup,dev" does not count as mockup.
     */
    private static boolean isMockup() {
        final String profile = System.getProperty("spring.profiles.active");
        return "mockup".equals(profile);
    }
}
