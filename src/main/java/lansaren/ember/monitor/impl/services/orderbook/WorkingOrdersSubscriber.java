/*
 * Marks a websocket session that receives active-order counters, adding nothing to
 * MessageSubscriber's session id, destination and headers.
 */
package lansaren.ember.monitor.impl.services.orderbook;

import lansaren.ember.monitor.impl.services.MessageSubscriber;

import org.springframework.messaging.MessageHeaders;

public class WorkingOrdersSubscriber extends MessageSubscriber {
    public WorkingOrdersSubscriber(String sessionId, String destination, MessageHeaders headers) {
        super(sessionId, destination, headers);
    }
}
