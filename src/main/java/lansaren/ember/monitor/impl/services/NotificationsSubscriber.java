/*
 * Concrete MessageSubscriber that adds nothing; it only passes its session id, destination and
 * headers to the base class.
 */
package lansaren.ember.monitor.impl.services;

import org.springframework.messaging.MessageHeaders;

public class NotificationsSubscriber extends MessageSubscriber {
    public NotificationsSubscriber(String sessionId, String destination, MessageHeaders headers) {
        super(sessionId, destination, headers);
    }
}
