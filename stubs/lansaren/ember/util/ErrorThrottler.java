// Stand-in for the maker's ErrorThrottler: logs a repeating error once per period, counting the ones left out.
package lansaren.ember.util;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

public class ErrorThrottler {

    private static final Log LOG = LogFactory.getLog(ErrorThrottler.class);

    private final ErrorThrottlerManager manager;
    private long nextLogTime = Long.MIN_VALUE;
    private int skipped;

    public ErrorThrottler(final ErrorThrottlerManager manager) {
        this.manager = manager;
    }

    public void onError(final long now, final String text, final Throwable error) {
        if (now < nextLogTime) {
            skipped++;
            return;
        }
        LOG.warn("%s (%s more since the last report): %s").with(text).with(skipped).with(error);
        skipped = 0;
        nextLogTime = now + manager.periodMs;
    }
}
