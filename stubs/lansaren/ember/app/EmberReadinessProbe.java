// Stand-in for the maker's EmberReadinessProbe. The engine stand-in is in-process: this starts it
// (with its counters), and it is ready at once.
package lansaren.ember.app;

import lansaren.anvil.util.ShutdownSignal;

import engine.Engine;

public final class EmberReadinessProbe {

    private EmberReadinessProbe() {
    }

    public static boolean awaitReadiness(final ShutdownSignal signal) {
        Engine.get();
        return !signal.isSignalled();
    }
}
