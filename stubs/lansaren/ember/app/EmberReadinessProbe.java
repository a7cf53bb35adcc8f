// Stand-in for the maker's EmberReadinessProbe. The engine stand-in is in-process and ready at once.
package lansaren.ember.app;

import lansaren.anvil.util.ShutdownSignal;

public final class EmberReadinessProbe {

    private EmberReadinessProbe() {
    }

    public static boolean awaitReadiness(final ShutdownSignal signal) {
        return !signal.isSignalled();
    }
}
