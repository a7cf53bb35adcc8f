/*
 * Holds the session id, destination and message headers that EventsServiceImpl.sendToSubscriber
 * uses to address one client; the constructor sets the values, and afterwards they are only read.
 */
package lansaren.ember.monitor.impl.services;

import org.springframework.messaging.MessageHeaders;

public abstract class MessageSubscriber {
    private String sessionId;
    private String destination;
    private MessageHeaders headers;

    public MessageSubscriber(String sessionId, String destination, MessageHeaders headers) {
        this.sessionId = sessionId;
        this.destination = destination;
        this.headers = headers;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getDestination() {
        return destination;
    }

    public MessageHeaders getHeaders() {
        return headers;
    }
}
