// Stand-in for the maker's gflog LogFactory: logs through SLF4J.
package lansaren.gflog;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(final Class<?> type) {
        return new Log(org.slf4j.LoggerFactory.getLogger(type));
    }

    public static Log getLog(final String name) {
        return new Log(org.slf4j.LoggerFactory.getLogger(name));
    }
}
