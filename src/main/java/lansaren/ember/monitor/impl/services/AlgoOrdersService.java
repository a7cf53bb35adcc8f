/*
 * Contract for per-session subscriptions to an algo order hierarchy identified by source and root
 * id. It also feeds order updates into those subscriptions and sends a message to a single user's
 * destination.
 */
package lansaren.ember.monitor.impl.services;

import lansaren.ember.backend.BackendOrder;
import lansaren.ember.monitor.impl.models.dto.OrderDto;

import java.util.List;
import java.util.function.Consumer;

import org.springframework.messaging.MessageHeaders;

public interface AlgoOrdersService {
    void subscribeAlgoOrders(String sessionId, String source, String root, Consumer<List<OrderDto>> consumer);

    void unsubscribeAlgoOrders(String sessionId, String source, String root);

    void orderStateChanged(final BackendOrder order);

    void orderStateChanged(String source, String id, OrderDto order);

    <T> void sendToUser(String userName, String destination, T message, MessageHeaders headers);
}
