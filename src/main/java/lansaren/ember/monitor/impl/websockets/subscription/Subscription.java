/*
 * Contract for a subscription; its one method is an argument-free unsubscribe hook.
 */
package lansaren.ember.monitor.impl.websockets.subscription;

/**
 * Represents subscription.
 */
public interface Subscription {

    void onUnsubscribe();

}
