/*
 * Registers the gateway controller as a plain WebSocket handler at /api/v1, apart from the STOMP
 * endpoint; Spring creates the whole configuration only when web.gateway.enabled is "true" or not
 * set.
 */
package lansaren.ember.monitor.impl.websockets;

import lansaren.ember.monitor.impl.controllers.gateway.v1.ws.GatewayWsController;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

@SuppressWarnings("RawTypeCanBeGeneric")
@Configuration
@EnableWebSocket
@ConditionalOnProperty(value = "web.gateway.enabled", havingValue = "true", matchIfMissing = true)
public class WebSocketConfig implements WebSocketConfigurer {

    private final GatewayWsController gatewayWsController;

    public WebSocketConfig(GatewayWsController gatewayWsController) {
        this.gatewayWsController = gatewayWsController;
    }

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry config) {
        // Frames on /api/v1 go straight to the controller, with no STOMP parsing, broker routing
        // or STOMP channel interceptors.
        config.addHandler(gatewayWsController, "/api/v1");
    }
}
