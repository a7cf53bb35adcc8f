/*
 * Serves position and position-counter data from the backend's position observer as table
 * descriptors, on-demand snapshots and periodic subscriptions. The constructor reads the observer
 * once. If the observer is present, the constructor builds the descriptor lists and one
 * PositionServiceWorker per data kind, each holding its own visitor that turns observer callbacks
 * into DTO rows. Spring calls open after construction and close before destruction, which start
 * and stop both workers. On-demand snapshot calls build a fresh visitor each time, while
 * subscriptions are handed to the matching worker, which feeds consumers from its own loop.
 */
package lansaren.ember.monitor.impl.services.position;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.CachedFactory;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.OpenHelper;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.ember.monitor.impl.models.dto.position.PositionDto;
import lansaren.ember.monitor.impl.models.dto.position.PositionSnapshotDto;
import lansaren.ember.monitor.impl.models.dto.position.PositionTableDescriptor;
import lansaren.ember.monitor.impl.models.dto.position.PositionsCounterDto;
import lansaren.ember.monitor.impl.models.dto.position.PositionsCounterSnapshotDto;
import lansaren.ember.monitor.impl.services.BackendService;
import lansaren.ember.monitor.impl.services.users.EmptyTraderNameResolver;
import lansaren.ember.monitor.impl.services.users.TraderNameResolver;
import lansaren.ember.monitor.impl.websockets.subscription.Subscription;
import lansaren.ember.service.oms.position.Projection;
import lansaren.ember.service.oms.position.ProjectionPath;
import lansaren.ember.service.oms.position.observer.PositionObserver;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("default")
public class PositionServiceImpl
        implements PositionService, Disposable
{
    /**
     * Position descriptors followed by counter descriptors. This stays an empty list when the
     * backend has no position observer.
     */
    private List<PositionTableDescriptor> descriptors = Collections.emptyList();

    private List<PositionTableDescriptor> positionDescriptors = Collections.emptyList();
    /**
     * Stays null when the backend has no position observer. The same holds for counterWorker.
     */
    private PositionServiceWorker<PositionSnapshotDto> positionWorker;

    private List<PositionTableDescriptor> counterDescriptors = Collections.emptyList();
    private PositionServiceWorker<PositionsCounterSnapshotDto> counterWorker;

    private final BackendService service;
    private final PositionObserver observer;
    private final TraderNameResolver traderNameResolver;

    @Autowired
    public PositionServiceImpl(BackendService service, TraderNameResolver traderNameResolver) {
        this.service = service;
        this.traderNameResolver = traderNameResolver;

        // The observer may be null. The constructor then skips the whole block, leaving empty
        // descriptor lists and null workers.
        this.observer = service.getPositionObserver();
        if (observer != null) {

            positionDescriptors = PositionTableDescriptor.buildPositionDescriptors(observer.getProjections());
            // The worker is built from the same projections as the descriptors, so only those
            // projections can be subscribed to. The worker rejects any other projection with an
            // IllegalArgumentException.
            positionWorker = new PositionServiceWorker<>(observer.getProjections(),
                new PositionVisitor(observer, traderNameResolver));

            counterDescriptors = PositionTableDescriptor.buildPositionsCounterDescriptors(observer.getPositionsCounterProjections());
            counterWorker = new PositionServiceWorker<>(observer.getPositionsCounterProjections(),
                new PositionsCounterVisitor(observer, traderNameResolver));

            // Sized to the exact combined count; position descriptors come first, counter
            // descriptors after.
            descriptors = new ArrayList<>(positionDescriptors.size() + counterDescriptors.size());
            descriptors.addAll(positionDescriptors);
            descriptors.addAll(counterDescriptors);

        }
    }

    @PostConstruct
    public void open() {
        // Runs after the constructor has built the workers, so both are known at this point.
        OpenHelper.open(positionWorker, counterWorker);
    }

    @PreDestroy
    public void close() {
        CloseHelper.close(positionWorker, counterWorker);
    }

    @Override
    public List<PositionTableDescriptor> getDescriptors() {
        return descriptors;
    }

    //
    // Position Provider
    //

    @Override
    public List<PositionTableDescriptor> getPositionDescriptors() {
        return positionDescriptors;
    }

    @Override
    public PositionSnapshotDto getPositions(Projection projection, boolean resolveNames) {
        if (observer == null) {
            // Returns null rather than an empty snapshot when there is no observer, so callers
            // must handle null.
            return null;
        }

        // When names are not wanted, an EmptyTraderNameResolver is given to each DTO's
        // setProjection instead of the injected resolver.
        TraderNameResolver resolver = resolveNames ? traderNameResolver : new EmptyTraderNameResolver();

        // A new visitor per call means this snapshot, its row list and its DTO factory are not
        // shared with the worker's visitor. That visitor refills its own buffers on every timed
        // pass.
        return new PositionVisitor(observer, resolver).visitAll(projection);
    }

    @Override
    public Subscription subscribe(Projection projection, Consumer<PositionSnapshotDto> subscriber) {
        // The subscription is only queued here. Its first full snapshot arrives after the worker
        // loop drains the command queue.
        return positionWorker.subscribe(projection, subscriber);
    }

    @Override
    public void adjustPosition(Principal user, String projectionPath, String amount, boolean isRelativeAdjustment) {
        // The amount text is parsed into a decimal64 long before it is passed to the backend,
        // together with the relative/absolute flag.
        service.adjustPosition(user, projectionPath, Decimal64Utils.parse(amount), isRelativeAdjustment);
    }

    //
    // Position Counter Provider
    //

    @Override
    public List<PositionTableDescriptor> getCounterDescriptors() {
        return counterDescriptors;
    }

    @Override
    public PositionsCounterSnapshotDto getPositionsCounters(Projection projection, boolean resolveNames) {
        if (observer == null) {
            return null;
        }

        TraderNameResolver resolver = resolveNames ? traderNameResolver : new EmptyTraderNameResolver();

        return new PositionsCounterVisitor(observer, resolver).visitAll(projection);
    }

    @Override
    public Subscription subscribeToCounters(Projection projection, Consumer<PositionsCounterSnapshotDto> subscriber) {
        return counterWorker.subscribe(projection, subscriber);
    }

    //
    // Position Visitor
    //

    private static final class PositionVisitor extends PositionServiceWorker.SnapshotVisitor<PositionSnapshotDto>
            implements PositionObserver.PositionVisitor
    {
        private final PositionObserver positionObserver;
        private final TraderNameResolver traderNameResolver;

        /**
         * Refilled on every visitAll; the same list object backs every snapshot this visitor
         * returns.
         */
        private final ArrayList<PositionDto> positionList = new ArrayList<>(64);
        private final CachedFactory<PositionDto> positionFactory = new CachedFactory<>(PositionDto::new);
        /**
         * The same snapshot object is returned from every visitAll on this visitor. A consumer
         * that keeps it sees it rewritten on the next pass.
         */
        private final PositionSnapshotDto snapshot = new PositionSnapshotDto();

        public PositionVisitor(PositionObserver positionObserver, TraderNameResolver traderNameResolver) {
            this.positionObserver = positionObserver;
            this.traderNameResolver = traderNameResolver;
        }

        @Override
        public PositionSnapshotDto visitAll(Projection projection) {
            // Clearing the list and resetting the factory first keeps rows from the previous pass
            // out of this one.
            positionList.clear();
            positionFactory.reuse();

            // Each accept callback the observer makes during this call appends one DTO to
            // positionList.
            positionObserver.visitAll(projection, this);

            snapshot.setPositions(positionList);
            // Always flagged as a snapshot, even when reached through visitUpdated.
            snapshot.setSnapshot(true);

            return snapshot;

        }

        @Override
        public PositionSnapshotDto visitUpdated(Projection projection) {
            // There is no delta tracking, so every periodic update is a full rescan carrying all
            // rows.
            return visitAll(projection);
        }

        @Override
        public void accept(
                int id,
                ProjectionPath path,
                String tradingHaltReason,
                @Decimal long size,
                @Decimal long openBuySize,
                @Decimal long openSellSize,
                @Decimal long avgCost,
                @Decimal long realizedPnL,
                @Decimal long unrealizedPnL,
                @Decimal long marketValue,
                @Decimal long dailySize,
                @Decimal long dailyAvgCost,
                @Decimal long dailyRealizedPnL,
                @Decimal long dailyUnrealizedPnL,
                @Decimal long dailyMarketValue,
                @Decimal long longExposure,
                @Decimal long shortExposure,
                long activeOrders,
                @Timestamp long createTime,
                @Timestamp long updateTime,
                @Decimal long maxLongSize,
                @Decimal long maxShortSize,
                @Decimal long maxNetSize)
        {
            // Rows come from the cached factory, which is reset at the start of each visitAll,
            // rather than from a new allocation per callback.
            PositionDto position = positionFactory.create();

            position.setProjection(path, traderNameResolver);
            position.setId(id);
            position.setTradingHaltReason(tradingHaltReason);
            position.setSize(formatPositionValue(size));
            position.setOpenBuySize(formatPositionValue(openBuySize));
            position.setOpenSellSize(formatPositionValue(openSellSize));
            // Net size is |size + openBuySize − openSellSize|. For example, size 10, open buy 5
            // and open sell 20 give |10 + 5 − 20| = 5. The sign is dropped, so a net long and a
            // net short of the same magnitude look alike.
            position.setNetSize(
                    formatPositionValue(
                            Decimal64Utils.abs(
                                    Decimal64Utils.add(size, openBuySize, Decimal64Utils.negate(openSellSize))
                            )
                    )
            );
            position.setAvgCost(formatPositionValue(avgCost));
            position.setRealizedPnL(formatPositionValue(realizedPnL));
            position.setUnrealizedPnL(formatPositionValue(unrealizedPnL));
            position.setMarketValue(formatPositionValue(marketValue));
            position.setDailySize(formatPositionValue(dailySize));
            position.setDailyAvgCost(formatPositionValue(dailyAvgCost));
            position.setDailyRealizedPnL(formatPositionValue(dailyRealizedPnL));
            position.setDailyUnrealizedPnL(formatPositionValue(dailyUnrealizedPnL));
            position.setDailyMarketValue(formatPositionValue(dailyMarketValue));
            position.setLongExposure(formatPositionValue(longExposure));
            position.setShortExposure(formatPositionValue(shortExposure));
            // Active orders and both timestamps are copied as raw longs without decimal
            // formatting.
            position.setActiveOrders(activeOrders);
            position.setCreateTime(createTime);
            position.setUpdateTime(updateTime);

            // Limits go through formatPositionLimit. A negative value such as −1 becomes null,
            // meaning no limit, while zero and positive values are formatted.
            position.setMaxLongSize(formatPositionLimit(maxLongSize));
            position.setMaxShortSize(formatPositionLimit(maxShortSize));
            position.setMaxNetSize(formatPositionLimit(maxNetSize));

            positionList.add(position);
        }
    }

    //
    // PositionsCounter Visitor
    //

    private static final class PositionsCounterVisitor extends PositionServiceWorker.SnapshotVisitor<PositionsCounterSnapshotDto>
            implements PositionObserver.PositionsCounterVisitor
    {
        private final PositionObserver positionObserver;
        private final TraderNameResolver traderNameResolver;

        private final ArrayList<PositionsCounterDto> positionsCounterList = new ArrayList<>(64);
        private final CachedFactory<PositionsCounterDto> positionsCounterFactory = new CachedFactory<>(PositionsCounterDto::new);
        private final PositionsCounterSnapshotDto snapshot = new PositionsCounterSnapshotDto();

        public PositionsCounterVisitor(PositionObserver positionObserver, TraderNameResolver traderNameResolver) {
            this.positionObserver = positionObserver;
            this.traderNameResolver = traderNameResolver;
        }

        @Override
        public PositionsCounterSnapshotDto visitAll(Projection projection) {
            positionsCounterList.clear();
            positionsCounterFactory.reuse();

            // Counters come from visitCounters rather than visitAll on the observer. The
            // clear/reset-then-fill pattern is the same as in PositionVisitor.
            positionObserver.visitCounters(projection, this);

            snapshot.setPositionsCounters(positionsCounterList);
            snapshot.setSnapshot(true);
            return snapshot;
        }

        @Override
        public PositionsCounterSnapshotDto visitUpdated(Projection projection) {
            return visitAll(projection);
        }

        @Override
        public void accept(
                int id,
                ProjectionPath path,
                String tradingHaltReason,
                int openCurrencyPositions,
                int openInstrumentPositions,
                @Decimal long longExposure,
                @Decimal long shortExposure)
        {
            // Unlike PositionVisitor, this method allocates a new DTO for every row.
            PositionsCounterDto position = new PositionsCounterDto();
            position.setProjection(path, traderNameResolver);
            position.setId(id);
            position.setTradingHaltReason(tradingHaltReason);
            position.setOpenInstrumentPositions(openInstrumentPositions);
            position.setOpenCurrencyPositions(openCurrencyPositions);
            position.setLongExposure(formatPositionValue(longExposure));
            position.setShortExposure(formatPositionValue(shortExposure));
            positionsCounterList.add(position);
        }
    }
}
