// Stand-in for the maker's ThreadFactories.
package lansaren.ember.app;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class ThreadFactories {

    public static final ThreadFactory DEFAULT = Executors.defaultThreadFactory();

    private ThreadFactories() {
    }
}
