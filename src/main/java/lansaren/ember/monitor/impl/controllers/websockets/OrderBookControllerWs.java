/*
 * Accepts STOMP subscriptions for three feeds: the order book of one symbol, working orders, and
 * notifications. Each handler builds a subscriber holding the session id, the destination to push
 * to and headers derived from the subscribe frame. It hands that subscriber to the owning service:
 * the order book service for the first two feeds, the backend service for notifications. It then
 * records with the subscription service an action that unsubscribes that same subscriber instance.
 * Handlers return void, so no data is sent in direct reply to the subscribe frame.
 */
package lansaren.ember.monitor.impl.controllers.websockets;

import lansaren.ember.monitor.impl.services.BackendService;
import lansaren.ember.monitor.impl.services.NotificationsSubscriber;
import lansaren.ember.monitor.impl.services.WebSocketSubscriptionService;
import lansaren.ember.monitor.impl.services.orderbook.OrderBookService;
import lansaren.ember.monitor.impl.services.orderbook.OrderBookSubscriber;
import lansaren.ember.monitor.impl.services.orderbook.WorkingOrdersSubscriber;
import lansaren.ember.monitor.impl.utils.WebSocketUtils;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.annotation.SubscribeMapping;
import org.springframework.stereotype.Controller;

@Controller
public class OrderBookControllerWs {

    private static final Log LOGGER = LogFactory.getLog(OrderBookControllerWs.class);

    private final WebSocketSubscriptionService subscriptionService;
    private final OrderBookService orderBookService;
    private final BackendService backendService;

    @Autowired
    public OrderBookControllerWs(WebSocketSubscriptionService subscriptionService, OrderBookService orderBookService, BackendService backendService) {
        this.subscriptionService = subscriptionService;
        this.orderBookService = orderBookService;
        this.backendService = backendService;
    }

    /**
     * Restores a URL-encoded value, e.g. "EUR%2FUSD" becomes "EUR/USD" and '+' becomes a space.
     * The catch is reached only if the UTF-8 charset name is unsupported, which the Java platform
     * guarantees it is not. Malformed escapes such as "%zz" throw IllegalArgumentException, which
     * is not caught here.
     */
    private String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    @SubscribeMapping("/topic/market-data/{symbol}")
    public void subscribeOrderBook(SimpMessageHeaderAccessor headerAccessor, @DestinationVariable String symbol) {
        String sessionId = headerAccessor.getSessionId();
        String decodedSymbol = decode(symbol);
        // The service receives the decoded symbol, while the push destination keeps the path
        // variable exactly as it arrived, so pushes target the same text the client subscribed
        // with.
        final String destination = "/topic/market-data/" + symbol;
        final MessageHeaders headers = WebSocketUtils.generateHeaders(headerAccessor);

        // This instance is the handle used to unsubscribe, so the cleanup lambda below must
        // capture the same object rather than build a new one.
        OrderBookSubscriber subscriber = new OrderBookSubscriber(decodedSymbol, sessionId, destination, headers);
        this.orderBookService.subscribe(subscriber);
        // The action is keyed by session and subscription id and calls unsubscribe with this
        // subscriber whenever the subscription service runs it.
        subscriptionService.add(sessionId, headerAccessor.getSubscriptionId(), () -> orderBookService.unsubscribe(subscriber));

        LOGGER.debug().append("Subscribed to Order Book: ").append(decodedSymbol).append(": sub-").append(sessionId).commit();
    }

    @SubscribeMapping("/topic/working-orders")
    public void subscribeWorkingOrders(SimpMessageHeaderAccessor headerAccessor) {
        String sessionId = headerAccessor.getSessionId();
        // Fixed destination with no path variables; the subscriber still carries the session id
        // next to it.
        final String destination = "/topic/working-orders";
        final MessageHeaders headers = WebSocketUtils.generateHeaders(headerAccessor);

        WorkingOrdersSubscriber subscriber = new WorkingOrdersSubscriber(sessionId, destination, headers);
        this.orderBookService.subscribe(subscriber);
        subscriptionService.add(sessionId, headerAccessor.getSubscriptionId(), () -> orderBookService.unsubscribe(subscriber));

        LOGGER.debug().append("Subscribed to Working Orders: ").append(sessionId).commit();
    }

    @SubscribeMapping("/topic/notifications")
    public void subscribeNotifications(SimpMessageHeaderAccessor headerAccessor) {
        String sessionId = headerAccessor.getSessionId();
        final String destination = "/topic/notifications";
        final MessageHeaders headers = WebSocketUtils.generateHeaders(headerAccessor);

        NotificationsSubscriber subscriber = new NotificationsSubscriber(sessionId, destination, headers);
        // Notifications are registered with the backend service rather than the order book
        // service, and the cleanup lambda unsubscribes from that same backend service.
        this.backendService.subscribe(subscriber);
        subscriptionService.add(sessionId, headerAccessor.getSubscriptionId(), () -> backendService.unsubscribe(subscriber));

        LOGGER.debug().append("Subscribed to Notifications: ").append(sessionId).commit();
    }
}
