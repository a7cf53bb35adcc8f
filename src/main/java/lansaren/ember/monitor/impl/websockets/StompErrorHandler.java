/*
 * Maps a failure in handling a client frame to the reply frame. The HTTP status is chosen from the
 * exception as thrown, while the text shown to the client is that of its innermost cause. The
 * built headers and JSON body are passed to the base class's handleInternal, which returns the
 * final message.
 */
package lansaren.ember.monitor.impl.websockets;

import lansaren.ember.monitor.impl.error.ApiError;
import lansaren.ember.monitor.impl.error.ExceptionToHttpStatusConverter;
import lansaren.ember.monitor.impl.utils.WebSocketUtils;

import java.nio.charset.StandardCharsets;

import org.springframework.http.HttpStatus;
import org.springframework.messaging.Message;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.stereotype.Component;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.socket.messaging.StompSubProtocolErrorHandler;

/**
 * Turns an error in a client's frame, such as a refused CONNECT, into an ERROR frame with the
 * HTTP status in its "status" header and an ApiError body.
 */
@Component
public class StompErrorHandler extends StompSubProtocolErrorHandler {

    @Override
    public Message<byte[]> handleClientMessageProcessingError(Message<byte[]> clientMessage, Throwable ex) {
        final HttpStatus status = ExceptionToHttpStatusConverter.getStatus(ex);
        // Walks to the root of the cause chain: for ex wrapping A, which wraps B, the body carries
        // B's message while the status still comes from ex. The self-reference check ends the loop
        // on a cause that returns itself.
        Throwable cause = ex;
        while (cause.getCause() != null && cause.getCause() != cause)
            cause = cause.getCause();

        final StompHeaderAccessor accessor = StompHeaderAccessor.create(StompCommand.ERROR);
        accessor.setMessage(status.getReasonPhrase());
        accessor.setNativeHeader(WebSocketUtils.HEADER_STATUS, String.valueOf(status.value()));
        accessor.setContentType(MimeTypeUtils.APPLICATION_JSON);
        // Keeps the headers writable so that handleInternal, which receives this accessor, can
        // still change them after the body is attached.
        accessor.setLeaveMutable(true);
        final byte[] body = new ApiError(cause.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        return handleInternal(accessor, body, cause, clientMessage == null ? null : StompHeaderAccessor.wrap(clientMessage));
    }
}
