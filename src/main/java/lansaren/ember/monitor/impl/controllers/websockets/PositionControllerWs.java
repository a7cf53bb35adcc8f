/*
 * Serves position subscriptions under /positions through the subscription registry. The optional
 * projection header chooses the feed. A projection that reports isPositionProjection gets position
 * snapshots; any other projection gets position counter snapshots. In both cases only the list
 * inside each snapshot is forwarded to the channel, not the snapshot object.
 */
package lansaren.ember.monitor.impl.controllers.websockets;

import lansaren.ember.message.risk.ProjectionKey;
import lansaren.ember.monitor.impl.models.dto.position.PositionSnapshotDto;
import lansaren.ember.monitor.impl.models.dto.position.PositionsCounterSnapshotDto;
import lansaren.ember.monitor.impl.services.position.PositionService;
import lansaren.ember.monitor.impl.websockets.subscription.Subscription;
import lansaren.ember.monitor.impl.websockets.subscription.SubscriptionChannel;
import lansaren.ember.monitor.impl.websockets.subscription.SubscriptionController;
import lansaren.ember.monitor.impl.websockets.subscription.SubscriptionControllerRegistry;
import lansaren.ember.service.oms.position.Projection;

import java.util.List;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.stereotype.Controller;

@Controller
public class PositionControllerWs implements SubscriptionController {

    private static final String PROJECTION_HEADER = "projection";

    private final PositionService service;

    @Autowired
    public PositionControllerWs(SubscriptionControllerRegistry registry, PositionService service) {
        this.service = service;
        registry.register("/positions", this);
    }

    @Override
    public Subscription onSubscribe(SimpMessageHeaderAccessor header, SubscriptionChannel channel) {
        // With no projection header, this is a projection built from an empty key array, and it is
        // routed by isPositionProjection like any other.
        Projection projection = getProjection(header);

        if (projection.isPositionProjection()) {
            // Only getPositions() is sent, so clients receive the bare positions list.
            Consumer<PositionSnapshotDto> sendCallback = snapshot -> channel.sendMessage(snapshot.getPositions());
            return service.subscribe(projection, sendCallback);
        } else {
            Consumer<PositionsCounterSnapshotDto> sendCallback =
                    snapshot -> channel.sendMessage(snapshot.getPositionsCounters());
            return service.subscribeToCounters(projection, sendCallback);
        }
    }

    private Projection getProjection(SimpMessageHeaderAccessor headerAccessor) {
        List<String> projectionStrings = headerAccessor.getNativeHeader(PROJECTION_HEADER);
        // A null header list and an empty one both fall back to the empty-key projection; when
        // several values are sent, only the first is used.
        if (projectionStrings == null || projectionStrings.size() <= 0)
            return new Projection(new ProjectionKey[0]);

        // Turning the header text into keys is left to the Projection string constructor.
        return new Projection(projectionStrings.get(0));
    }
}
