// Stand-in for the maker's anvil LoggingExceptionHandler: logs errors raised by a worker and lets it go on.
package lansaren.anvil.util;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

public class LoggingExceptionHandler {

    public static final LoggingExceptionHandler DEFAULT = new LoggingExceptionHandler();

    private static final Log LOG = LogFactory.getLog(LoggingExceptionHandler.class);

    public void onError(final Throwable error) {
        LOG.error().append("Worker error: ").append(error).commit();
    }
}
