package lansaren.ember.monitor.impl.utils;

import org.springframework.http.HttpHeaders;

public final class HttpHeaderUtils {

    private HttpHeaderUtils() {
    }

    /**
     * The header's first value, or null when it is absent. Names are matched ignoring case.
     */
    public static String getHeader(HttpHeaders headers, String name) {
        return headers.getFirst(name);
    }
}
