/*
 * Defines access to position tables and position-counter tables: descriptors of the available
 * tables, one-off snapshots per projection, subscriptions that feed snapshots to a consumer until
 * the returned Subscription is cancelled, and manual position adjustment along a projection path.
 * FakePositionService implements it with random data.
 */
package lansaren.ember.monitor.impl.services.position;

import lansaren.ember.monitor.impl.models.dto.position.PositionSnapshotDto;
import lansaren.ember.monitor.impl.models.dto.position.PositionTableDescriptor;
import lansaren.ember.monitor.impl.models.dto.position.PositionsCounterSnapshotDto;
import lansaren.ember.monitor.impl.websockets.subscription.Subscription;
import lansaren.ember.service.oms.position.Projection;

import java.security.Principal;
import java.util.List;
import java.util.function.Consumer;

public interface PositionService {
    List<PositionTableDescriptor> getDescriptors();

    List<PositionTableDescriptor> getPositionDescriptors();

    PositionSnapshotDto getPositions(Projection projection, boolean resolveNames);

    Subscription subscribe(Projection projection, Consumer<PositionSnapshotDto> subscriber);

    void adjustPosition(Principal user, String projectionPath, String amount, boolean isRelativeAdjustment);

    List<PositionTableDescriptor> getCounterDescriptors();

    PositionsCounterSnapshotDto getPositionsCounters(Projection projection, boolean resolveNames);

    Subscription subscribeToCounters(Projection projection, Consumer<PositionsCounterSnapshotDto> subscriber);
}
