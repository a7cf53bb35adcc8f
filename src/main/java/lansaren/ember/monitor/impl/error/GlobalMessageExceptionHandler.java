/*
 * Reports exceptions thrown by message-mapping methods back over the messaging channel instead of
 * as HTTP responses. Each handler logs the exception, then sends an ApiError with its message to
 * the "/responses" user destination of the session that sent the failing message. The headers come
 * from WebSocketUtils.generateHeaders, built from the incoming header accessor and a status: 403,
 * 400 or 404, or 500 for any other Exception. Spring chooses the most specific matching handler,
 * so the Exception handler only covers the remaining cases.
 */
package lansaren.ember.monitor.impl.error;

import lansaren.ember.monitor.impl.utils.WebSocketUtils;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.util.lang.NotFoundException;

import java.security.AccessControlException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.handler.annotation.MessageExceptionHandler;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.web.bind.annotation.ControllerAdvice;

/**
 * Global Exception Handler for all Message Endpoints
 */
@ControllerAdvice
public class GlobalMessageExceptionHandler {
    private static final Log LOGGER = LogFactory.getLog(GlobalExceptionHandler.class);

    /**
     * Injected through the constructor and used by every handler to push the error reply.
     */
    private final SimpMessagingTemplate messagingTemplate;

    @Autowired
    public GlobalMessageExceptionHandler(SimpMessagingTemplate messagingTemplate) {
        this.messagingTemplate = messagingTemplate;
    }

    @MessageExceptionHandler(AccessControlException.class)
    public void handleException(AccessControlException e, SimpMessageHeaderAccessor headerAccessor) {
        logException(e);

        // The session id of the failing message is passed as the user, so the reply is addressed
        // by that session id.
        messagingTemplate.convertAndSendToUser(headerAccessor.getSessionId(), "/responses", new ApiError(e.getMessage()),
                WebSocketUtils.generateHeaders(headerAccessor, HttpStatus.FORBIDDEN));
    }

    @MessageExceptionHandler(IllegalArgumentException.class)
    public void handleException(IllegalArgumentException e, SimpMessageHeaderAccessor headerAccessor) {
        logException(e);

        messagingTemplate.convertAndSendToUser(headerAccessor.getSessionId(), "/responses", new ApiError(e.getMessage()),
                WebSocketUtils.generateHeaders(headerAccessor, HttpStatus.BAD_REQUEST));
    }

    @MessageExceptionHandler(NotFoundException.class)
    public void handleException(NotFoundException e, SimpMessageHeaderAccessor headerAccessor) {
        logException(e);

        messagingTemplate.convertAndSendToUser(headerAccessor.getSessionId(), "/responses", new ApiError(e.getMessage()),
                WebSocketUtils.generateHeaders(headerAccessor, HttpStatus.NOT_FOUND));
    }

    /**
     * Catches every other Exception from message endpoints and reports 500.
     */
    @MessageExceptionHandler(Exception.class)
    public void handleException(Exception e, SimpMessageHeaderAccessor headerAccessor) {
        logException(e);

        messagingTemplate.convertAndSendToUser(headerAccessor.getSessionId(), "/responses", new ApiError(e.getMessage()),
                WebSocketUtils.generateHeaders(headerAccessor, HttpStatus.INTERNAL_SERVER_ERROR));
    }

    /**
     * Writes the exception's simple class name directly before the exception itself, with no
     * separator between them.
     */
    private void logException(Exception e) {
        LOGGER.error().append("Exception handled: ").append(e.getClass().getSimpleName()).append(e).commit();
    }
}
