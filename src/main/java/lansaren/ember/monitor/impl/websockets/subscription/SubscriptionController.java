package lansaren.ember.monitor.impl.websockets.subscription;

import org.springframework.messaging.simp.SimpMessageHeaderAccessor;

/**
 * A controller which is invoked on new subscriptions.
 */
public interface SubscriptionController {

    /**
     * Invoked when new subscription is starting.
     * The controller must return the subscription instance.
     */
    Subscription onSubscribe(SimpMessageHeaderAccessor accessor, SubscriptionChannel channel);

}
