package lansaren.ember.monitor.impl.error;

import org.springframework.core.convert.ConversionFailedException;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;

/**
 * Generates HttpStatus for the specific
 * exception
 */
public class ExceptionToHttpStatusConverter {
    /**
     * Falls back to 500 whenever neither the exception nor any of its causes maps to a known status.
     */
    public static HttpStatus getStatus(Throwable ex) {
        HttpStatus ret = getStatusOrNull(ex);
        if (ret == null) {
            return HttpStatus.INTERNAL_SERVER_ERROR;
        }
        return ret;
    }

    private static HttpStatus getStatusOrNull(Throwable ex) {
        // Access denied maps to 401 here, not 403.
        if (ex instanceof AccessDeniedException) {
            return HttpStatus.UNAUTHORIZED;
        }

        if (ex instanceof ConversionFailedException) {
            return HttpStatus.BAD_REQUEST;
        }

        // Only then walks down the causes, so a wrapping exception's own type comes first; the
        // self-check stops a cause that points back to itself.
        Throwable cause = ex.getCause();
        if (cause != null && cause != ex) {
            return getStatusOrNull(cause);
        }

        return null;
    }
}
