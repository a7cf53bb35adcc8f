/*
 * Sets up STOMP over WebSocket at /websocket, with an in-memory broker for /topic and /responses,
 * and defines the destination names the rest of the program publishes to. Client frames pass the
 * auth interceptor, then the subscription service's inbound interceptor; frames going back to
 * clients pass the service's outbound interceptor. A dedicated scheduler drives broker heartbeats,
 * and a configurable limit caps inbound message size.
 */
package lansaren.ember.monitor.impl.websockets;

import lansaren.ember.monitor.impl.websockets.subscription.SubscriptionService;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketTransportRegistration;

/**
 * The near-highest precedence puts this configurer ahead of lower-ranked broker configurers, so
 * its channel interceptors are added before theirs.
 */
@SuppressWarnings("unused")
@Configuration
@EnableWebSocketMessageBroker
@Order(Ordered.HIGHEST_PRECEDENCE + 99)
public class WebSocketStompConfig implements WebSocketMessageBrokerConfigurer {
    public static final String  WEB_SOCKET_ENDPOINT         = "/websocket";

    /**
     * Serves both as a broker prefix and as an application prefix below.
     */
    public static final String  TOPIC                       = "/topic";

    public static final String  STATISTICS_TOPIC            = "/topic/statistics";
    public static final String  STATISTICS_SNAPSHOT_TOPIC   = "/topic/statistics/snapshot";

    public static final String  STATISTICS_ORDERS_TYPE_TOPIC = "/topic/statistics/orders/type";

    public static final String  ORDERS_TOPIC                = "/topic/orders";
    public static final String  ORDER_DETAILS_TOPIC         = "/topic/orders/details";
    public static final String  ORDERS_RECENT_TOPIC         = "/topic/orders/recent";
    public static final String  ORDERS_ALGO_TOPIC           = "/topic/orders/algo";

    public static final String  POSITIONS_TOPIC             = "/positions";
    public static final String  BALANCES_TOPIC              = "/balances";
    public static final String  COUNTERS_TOPIC              = "/counters";

    public static final String  RESPONSE_FEED               = "/responses";

    public static final String  MARKET_DATA_TOPIC           = "/topic/market-data";
    public static final String  WORKING_ORDERS_TOPIC        = "/topic/working-orders";

    public static final String  NOTIFICATIONS_TOPIC         = "/topic/notifications";
    public static final String  FILLS_TOPIC                 = "/topic/fills";
    public static final String  FLOWCHART_TOPIC             = "/topic/flowchart";
    public static final String  TRADING_STATUS_TOPIC        = "/topic/trading/status";
    public static final String  SESSION_STATUS_TOPIC        = "/topic/session/status";

    /**
     * Builds a per-source, per-id algo-order destination; for example source "src" and id "42"
     * give "/topic/orders/algo/src/42", and a null argument becomes the text "null".
     */
    public static String getAlgoQueue(String source, String id) {
        return ORDERS_ALGO_TOPIC + "/" + source + "/" + id;
    }

    /**
     * The default of 524288 bytes is 512 KiB; it is read at startup and handed to the transport
     * registration below.
     */
    @Value("${websocket.messageSizeLimit:524288}")
    @NotNull
    private Integer messageSizeLimit;

    private final AuthChannelInterceptorAdapter authChannelInterceptorAdapter;
    private final SubscriptionService service;
    private final StompErrorHandler stompErrorHandler;

    @Autowired
    public WebSocketStompConfig(AuthChannelInterceptorAdapter authChannelInterceptorAdapter,
                                SubscriptionService service,
                                StompErrorHandler stompErrorHandler) {
        this.authChannelInterceptorAdapter = authChannelInterceptorAdapter;
        this.service = service;
        this.stompErrorHandler = stompErrorHandler;
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry config) {
        // Frames aimed at /topic or /user go to annotated application handlers, and the broker
        // also claims /topic, so one /topic frame can reach both.
        config.setApplicationDestinationPrefixes("/topic", "/user");
        // Not "/user/...": a broker taking that raw SUBSCRIBE keeps it under the subscription id, and
        // then drops the resolved per-session one that arrives with the same id.
        config.enableSimpleBroker(TOPIC, RESPONSE_FEED).setTaskScheduler(heartBeatScheduler());
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        registry.addEndpoint(WEB_SOCKET_ENDPOINT).setAllowedOrigins("*");
        // Client-side STOMP errors pass to this handler, which shapes the ERROR frame sent back.
        registry.setErrorHandler(stompErrorHandler);
    }

    @Override
    public void configureWebSocketTransport(WebSocketTransportRegistration registration) {
        // Caps one inbound STOMP message, even one rebuilt from several WebSocket frames.
        registration.setMessageSizeLimit(messageSizeLimit);
    }

    @Override
    public void configureClientInboundChannel(ChannelRegistration registration) {
        // Interceptors run in array order, so the subscription service sees each frame only after
        // the auth adapter.
        registration.interceptors(new ChannelInterceptor[]{authChannelInterceptorAdapter, service.inboundChannelInterceptor()});
    }

    @Override
    public void configureClientOutboundChannel(ChannelRegistration registration) {
        registration.interceptors(new ChannelInterceptor[]{service.outboundChannelInterceptor()});
    }

    /**
     * The simple broker needs this scheduler to send and check heartbeats; inside this
     * configuration class, the call above returns the container's single instance.
     */
    @Bean
    public TaskScheduler heartBeatScheduler() {
        return new ThreadPoolTaskScheduler();
    }

}
