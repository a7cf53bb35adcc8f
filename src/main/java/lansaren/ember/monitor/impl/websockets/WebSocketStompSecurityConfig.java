/*
 * Sets access rules for inbound STOMP frames, checked in order, where the first match decides.
 */
package lansaren.ember.monitor.impl.websockets;

import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.SimpMessageType;
import org.springframework.security.config.annotation.web.messaging.MessageSecurityMetadataSourceRegistry;
import org.springframework.security.config.annotation.web.socket.AbstractSecurityWebSocketMessageBrokerConfigurer;

@SuppressWarnings("unused")
@Configuration
public class WebSocketStompSecurityConfig extends AbstractSecurityWebSocketMessageBrokerConfigurer {

    @Override
    protected void configureInbound(MessageSecurityMetadataSourceRegistry messages) {
        // For example, SUBSCRIBE to /topic/orders passes at the destination rule, but SUBSCRIBE to
        // /queue/x falls through to denyAll; CONNECT alone needs authentication.
        messages.simpTypeMatchers(SimpMessageType.CONNECT).authenticated()
                .simpTypeMatchers(SimpMessageType.HEARTBEAT, SimpMessageType.UNSUBSCRIBE, SimpMessageType.DISCONNECT).permitAll()
                .simpDestMatchers("/topic/**", "/user/**", "/subscription/**").permitAll()
                .simpTypeMatchers(SimpMessageType.MESSAGE, SimpMessageType.SUBSCRIBE).denyAll()
                .anyMessage().denyAll();
    }

    /**
     * Returning true drops the CSRF token Spring Security would otherwise require on CONNECT.
     */
    @Override
    protected boolean sameOriginDisabled() {
        return true;
    }

}
