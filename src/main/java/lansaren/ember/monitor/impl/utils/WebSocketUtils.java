/*
 * Builds headers for a reply message that goes back to the requesting session and carries an HTTP
 * status code.
 */
package lansaren.ember.monitor.impl.utils;

import org.springframework.http.HttpStatus;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessageType;

public class WebSocketUtils {

    public static final String HEADER_TOKEN = "authorization";
    public static final String HEADER_STATUS = "status";

    /**
     * Shortcut for a successful reply, using status OK.
     */
    public static MessageHeaders generateHeaders(final SimpMessageHeaderAccessor requestHeaderAccessor) {
        return generateHeaders(requestHeaderAccessor, HttpStatus.OK);
    }

    public static MessageHeaders generateHeaders(final SimpMessageHeaderAccessor requestHeaderAccessor,
                                                 final HttpStatus responseStatus) {
        final SimpMessageHeaderAccessor headerAccessor = SimpMessageHeaderAccessor.create(SimpMessageType.MESSAGE);
        headerAccessor.setSessionId(requestHeaderAccessor.getSessionId());
        // The status travels as a native header holding the numeric code as text, so OK gives
        // "200".
        headerAccessor.setNativeHeader(HEADER_STATUS, String.valueOf(responseStatus.value()));
        return headerAccessor.getMessageHeaders();
    }
}
