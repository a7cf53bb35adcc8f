package lansaren.ember.monitor.impl.websockets;

import lansaren.ember.monitor.impl.security.TokenService;
import lansaren.ember.monitor.impl.utils.WebSocketUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.jwt.JwtException;
import org.springframework.stereotype.Component;

/**
 * Authenticates a STOMP CONNECT by the token in its "authorization" header. Without a token the
 * session stays anonymous, and the STOMP security config refuses the CONNECT.
 */
@Component
public class AuthChannelInterceptorAdapter implements ChannelInterceptor {

    private final TokenService tokenService;

    @Autowired
    public AuthChannelInterceptorAdapter(TokenService tokenService) {
        this.tokenService = tokenService;
    }

    @Override
    public Message<?> preSend(Message<?> message, MessageChannel channel) {
        final StompHeaderAccessor accessor = MessageHeaderAccessor.getAccessor(message, StompHeaderAccessor.class);
        if (accessor != null && StompCommand.CONNECT.equals(accessor.getCommand())) {
            final String token = accessor.getFirstNativeHeader(WebSocketUtils.HEADER_TOKEN);
            if (token != null) {
                try {
                    accessor.setUser(tokenService.extract(token));
                } catch (JwtException | AuthenticationException e) {
                    // Refused as access denied (status 401), without the cause: the error frame's
                    // body takes the root cause's message, which is then this reason.
                    throw new AccessDeniedException(e.getMessage());
                }
            }
        }
        return message;
    }
}
