// Stand-in for the maker's EmberAppHelper. Logging is handed to SLF4J, which Spring Boot sets up.
package lansaren.ember.app;

import com.typesafe.config.Config;

import lansaren.anvil.util.counter.NoOpCounterFactory;
import lansaren.qsrv.hf.tickdb.file.FileTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;

import java.nio.file.Paths;
import java.util.concurrent.ThreadFactory;

public final class EmberAppHelper {

    private EmberAppHelper() {
    }

    public static void configureLogging(final String appName, final ThreadFactory threadFactory, final NoOpCounterFactory counters) {
        System.setProperty("ember.app", appName);
    }

    /** Opens the TimeBase stand-in on the folder `timebase.folder` (relative to the work folder). */
    public static DXTickDB createAndOpenTimeBase(final Config config, final boolean readOnly, final String applicationName) {
        return new FileTickDB(Paths.get(EmberAppInfo.WORK_DIR).resolve(config.getString("timebase.folder")));
    }

    public static boolean hasFixAgent(final Config config) {
        return config.hasPath("fix.agent");
    }
}
