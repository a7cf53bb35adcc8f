// Stand-in for the maker's EmberAppInfo: install and work folders from system properties.
package lansaren.ember.app;

import java.nio.file.Paths;

public final class EmberAppInfo {

    public static final String HOME_DIR = System.getProperty("ember.home", Paths.get("").toAbsolutePath().toString());
    public static final String WORK_DIR = System.getProperty("ember.work", Paths.get(HOME_DIR, "work").toString());
    public static final String VERSION = "stand-in";
    public static final String TIMEBASE_VERSION = "stand-in";
    public static final String COUNTER_FILE = Paths.get(WORK_DIR, "counters").toString();

    private EmberAppInfo() {
    }
}
