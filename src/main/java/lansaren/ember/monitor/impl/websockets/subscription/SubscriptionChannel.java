package lansaren.ember.monitor.impl.websockets.subscription;

/**
 * Represents a channel where events are forwarded to.
 */
public interface SubscriptionChannel {

    /**
     * Sends a message to this channel.
     */
    void sendMessage(Object message);

    /**
     * Sends an error to this channel.
     */
    void sendError(Object message);
}
