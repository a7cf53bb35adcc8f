// Stand-in for the maker's ErrorThrottlerManager: how often its throttlers log an error.
package lansaren.ember.util;

public class ErrorThrottlerManager {

    /** An error is logged at most once a minute by each throttler. */
    final long periodMs = 60_000;
}
