/*
 * Exposes balance updates under /balances through the subscription registry, but only if the
 * balance service reports itself available when this controller is constructed; otherwise it is
 * never registered and receives no subscriptions.
 */
package lansaren.ember.monitor.impl.controllers.websockets;

import lansaren.ember.monitor.impl.services.balance.BalanceService;
import lansaren.ember.monitor.impl.websockets.subscription.Subscription;
import lansaren.ember.monitor.impl.websockets.subscription.SubscriptionChannel;
import lansaren.ember.monitor.impl.websockets.subscription.SubscriptionController;
import lansaren.ember.monitor.impl.websockets.subscription.SubscriptionControllerRegistry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.stereotype.Controller;

@Controller
public class BalanceControllerWs implements SubscriptionController {
    private final BalanceService service;

    @Autowired
    public BalanceControllerWs(BalanceService service, SubscriptionControllerRegistry registry) {
        this.service = service;

        if (service.isAvailable())
            registry.register("/balances", this);
    }

    @Override
    public Subscription onSubscribe(SimpMessageHeaderAccessor header, SubscriptionChannel channel) {
        // Every message the service publishes goes straight to the subscriber's channel, and the
        // returned Subscription comes from the service.
        return this.service.subscribe(channel::sendMessage);
    }
}
