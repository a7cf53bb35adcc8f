// Stand-in for the maker's EmberAppHelper. Logging is handed to SLF4J, which Spring Boot sets up.
package lansaren.ember.app;

import com.typesafe.config.Config;

import lansaren.anvil.util.counter.NoOpCounterFactory;

import java.util.concurrent.ThreadFactory;

public final class EmberAppHelper {

    private EmberAppHelper() {
    }

    public static void configureLogging(final String appName, final ThreadFactory threadFactory, final NoOpCounterFactory counters) {
        System.setProperty("ember.app", appName);
    }

    public static boolean hasFixAgent(final Config config) {
        return config.hasPath("fix.agent");
    }
}
