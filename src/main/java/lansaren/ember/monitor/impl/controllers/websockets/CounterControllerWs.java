/*
 * Serves counter history subscriptions under /counters through the subscription registry. Each
 * subscribe frame must carry exactly one ids header, a comma-separated list of unsigned integers,
 * and exactly one resolution header naming a CounterResolution constant. Both are parsed before
 * the service subscription is created, and the service then pushes CounterHistoryDto values to the
 * channel.
 */
package lansaren.ember.monitor.impl.controllers.websockets;

import lansaren.ember.monitor.impl.models.dto.counter.CounterHistoryDto;
import lansaren.ember.monitor.impl.models.dto.counter.CounterResolution;
import lansaren.ember.monitor.impl.services.counter.CounterService;
import lansaren.ember.monitor.impl.websockets.subscription.Subscription;
import lansaren.ember.monitor.impl.websockets.subscription.SubscriptionChannel;
import lansaren.ember.monitor.impl.websockets.subscription.SubscriptionController;
import lansaren.ember.monitor.impl.websockets.subscription.SubscriptionControllerRegistry;

import java.util.List;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.stereotype.Controller;

@Controller
public final class CounterControllerWs implements SubscriptionController {

    private static final String IDS_HEADER = "ids";
    private static final String RESOLUTION_HEADER = "resolution";

    private final CounterService service;

    @Autowired
    public CounterControllerWs(SubscriptionControllerRegistry registry, CounterService service) {
        this.service = service;
        registry.register("/counters", this);
    }

    @Override
    public Subscription onSubscribe(SimpMessageHeaderAccessor header, SubscriptionChannel channel) {
        // Parsing runs first and throws on bad input, so a malformed frame never reaches
        // service.subscribe and leaves nothing to unsubscribe.
        int[] ids = getIds(header);
        CounterResolution resolution = getResolution(header);

        Consumer<CounterHistoryDto> sendCallback = channel::sendMessage;
        return service.subscribe(ids, resolution, sendCallback);
    }

    private int[] getIds(SimpMessageHeaderAccessor headerAccessor) {
        List<String> header = headerAccessor.getNativeHeader(IDS_HEADER);
        // A missing header is rejected, and so is one sent more than once; "ids:1,2" is accepted,
        // but two separate ids headers are not.
        if (header == null || header.size() != 1)
            throw new IllegalArgumentException("header is not specified or duplicated");

        // For example, "3,17,42" yields {3, 17, 42}. Spaces are not trimmed, so "3, 17" makes
        // parseUnsignedInt throw NumberFormatException, as does an empty value. "4294967295" is
        // accepted and stored as -1.
        String[] values = header.get(0).split(",");

        int[] ids = new int[values.length];
        for (int i = 0; i < ids.length; i++)
            ids[i] = Integer.parseUnsignedInt(values[i]);

        return ids;
    }

    private CounterResolution getResolution(SimpMessageHeaderAccessor headerAccessor) {
        List<String> header = headerAccessor.getNativeHeader(RESOLUTION_HEADER);
        if (header == null || header.size() != 1)
            throw new IllegalArgumentException("resolution is not specified or duplicated");

        // valueOf is case-sensitive and throws IllegalArgumentException for a name that matches no
        // constant.
        return CounterResolution.valueOf(header.get(0));
    }
}
