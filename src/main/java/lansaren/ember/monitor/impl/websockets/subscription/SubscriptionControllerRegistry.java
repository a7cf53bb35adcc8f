package lansaren.ember.monitor.impl.websockets.subscription;

/**
 * A registry for {@link SubscriptionController}.
 */
public interface SubscriptionControllerRegistry {

    /**
     * Registers a subscription controller for the given path.
     */
    void register(String path, SubscriptionController controller);
}
