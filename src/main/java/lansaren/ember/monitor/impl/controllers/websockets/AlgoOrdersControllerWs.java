/*
 * Handles STOMP subscriptions to one algo order's updates, identified by the source and id path
 * variables. On subscribe it registers a callback with the algo orders service that forwards each
 * package of order updates to this session. It then records an unsubscribe action with the
 * subscription service under the session and subscription ids, so the service subscription can be
 * torn down later. The handler returns void, so Spring sends no direct reply to the subscribe
 * frame.
 */
package lansaren.ember.monitor.impl.controllers.websockets;

import lansaren.ember.monitor.impl.services.AlgoOrdersService;
import lansaren.ember.monitor.impl.services.WebSocketSubscriptionService;
import lansaren.ember.monitor.impl.utils.WebSocketUtils;
import lansaren.ember.monitor.impl.websockets.WebSocketStompConfig;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.annotation.SubscribeMapping;
import org.springframework.stereotype.Controller;

@Controller
public class AlgoOrdersControllerWs {

    private static final Log LOGGER = LogFactory.getLog(AlgoOrdersControllerWs.class);

    private final WebSocketSubscriptionService subscriptionService;
    private final AlgoOrdersService algoOrdersService;

    @Autowired
    public AlgoOrdersControllerWs(WebSocketSubscriptionService subscriptionService, AlgoOrdersService algoOrdersService) {
        this.subscriptionService = subscriptionService;
        this.algoOrdersService = algoOrdersService;
    }

    @SubscribeMapping("/topic/orders/algo/{source}/{id}")
    public void subscribeAlgoOrder(SimpMessageHeaderAccessor headerAccessor, @DestinationVariable String source, @DestinationVariable String id) {
        String sessionId = headerAccessor.getSessionId();
        // The push destination comes from WebSocketStompConfig.getAlgoQueue rather than the path
        // as received; it is computed once and captured by the callback below.
        final String destination = WebSocketStompConfig.getAlgoQueue(source, id);
        // Headers are derived once from the subscribe frame and reused for every later send from
        // the callback.
        final MessageHeaders headers = WebSocketUtils.generateHeaders(headerAccessor);

        // The level check skips building the log entry when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug().append("Subscribing to algo order: ").append(source).append(":").append(id).append(": sub-").append(sessionId).commit();
        }

        // The lambda captures sessionId, destination and headers; each package's size is logged at
        // trace level before the package goes to sendToUser.
        this.algoOrdersService.subscribeAlgoOrders(sessionId, source, id, (ordersPackage) -> {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace().append("Sending ").append(ordersPackage.size()).append(" order updates for algo order: ").append(source).append(":").append(id).append(" (sub-").append(sessionId).append(")").commit();
            }
            algoOrdersService.sendToUser(sessionId, destination, ordersPackage, headers);
        });
        // The cleanup action repeats the same sessionId, source and id, so it undoes exactly this
        // subscription; it is stored only after subscribeAlgoOrders has returned.
        subscriptionService.add(sessionId, headerAccessor.getSubscriptionId(), () -> algoOrdersService.unsubscribeAlgoOrders(sessionId, source, id));

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug().append("Subscribed to algo order: ").append(source).append(":").append(id).append(": sub-").append(sessionId).commit();
        }
    }
}
