/*
 * Turns exceptions escaping HTTP controllers into responses. Spring's own request errors
 * (unsupported method or media type, unreadable body) get a bare status with no body and no log
 * entry. Access, argument, not-found and trader-cache errors are logged and answered with an
 * ApiError holding the exception message, and everything else reaches the Throwable handler as a
 * 500. Spring picks the handler declared for the closest exception type, so the catch-all only
 * sees exceptions that no other handler matches.
 */
package lansaren.ember.monitor.impl.error;

import lansaren.ember.monitor.impl.services.users.TradersCacheException;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.util.lang.NotFoundException;

import java.security.AccessControlException;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * Global Exception Handler for all HTTP endpoints
 */
@ControllerAdvice
public class GlobalExceptionHandler {
    private static final Log LOGGER = LogFactory.getLog(GlobalExceptionHandler.class);

    /**
     * Returns 405 with an empty body; the exception is neither logged nor echoed to the client.
     */
    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public ResponseEntity<?> handleException(HttpRequestMethodNotSupportedException e) {
        return new ResponseEntity<>(HttpStatus.METHOD_NOT_ALLOWED);
    }

    @ExceptionHandler(HttpMediaTypeNotSupportedException.class)
    public ResponseEntity<?> handleException(HttpMediaTypeNotSupportedException e) {
        return new ResponseEntity<>(HttpStatus.UNSUPPORTED_MEDIA_TYPE);
    }

    @ExceptionHandler(HttpMessageNotReadableException.class)
    public ResponseEntity<?> handleException(HttpMessageNotReadableException e) {
        return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
    }

    /**
     * Access control failures become 403, and the exception message is passed to the client in the
     * ApiError.
     */
    @ExceptionHandler(AccessControlException.class)
    public ResponseEntity<ApiError> handleException(AccessControlException e) {
        logError(e);
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ApiError(e.getMessage()));
    }

    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<ApiError> handleException(IllegalArgumentException e) {
        logError(e);
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ApiError(e.getMessage()));
    }

    @ExceptionHandler(NotFoundException.class)
    public ResponseEntity<ApiError> handleException(NotFoundException e) {
        logError(e);
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiError(e.getMessage()));
    }

    /**
     * Reported as 404 like NotFoundException, but logged as a warning with only the message, not
     * the exception object.
     */
    @ExceptionHandler(TradersCacheException.class)
    public ResponseEntity<ApiError> handleTradersCacheException(TradersCacheException e) {
        logWarning(e);
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiError(e.getMessage()));
    }

    /**
     * Handles any throwable without a narrower handler, Error types included, and the client still
     * receives its message in the body.
     */
    @ExceptionHandler(Throwable.class)
    public ResponseEntity<ApiError> handleException(Throwable e) {
        logError(e);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiError(e.getMessage()));
    }

    /**
     * Passes the exception object itself to the log, unlike logWarning, which logs only its
     * message.
     */
    private static void logError(Throwable e) {
        LOGGER.error().append("Exception occurred: ").append(e).commit();
    }

    private static void logWarning(Throwable e) {
        LOGGER.warn().append("Exception occurred: ").append(e.getMessage()).commit();
    }

}
