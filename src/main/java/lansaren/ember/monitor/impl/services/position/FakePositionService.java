/*
 * Serves random position and position-counter data under the "mockup" profile in place of a real
 * PositionService. Five fixed position projections and five counter projections each own a
 * copy-on-write list of consumers. Subscribing sends one random full snapshot to the consumer at
 * once and then adds it to the list, and incrementalUpdate pushes a random incremental record to
 * every listed consumer each second. Queries ignore their projection and resolveNames arguments,
 * and adjustPosition does nothing.
 */
package lansaren.ember.monitor.impl.services.position;

import lansaren.ember.message.risk.ProjectionKey;
import lansaren.ember.monitor.impl.models.dto.position.PositionDto;
import lansaren.ember.monitor.impl.models.dto.position.PositionSnapshotDto;
import lansaren.ember.monitor.impl.models.dto.position.PositionTableDescriptor;
import lansaren.ember.monitor.impl.models.dto.position.PositionsCounterDto;
import lansaren.ember.monitor.impl.models.dto.position.PositionsCounterSnapshotDto;
import lansaren.ember.monitor.impl.websockets.subscription.Subscription;
import lansaren.ember.service.oms.position.Projection;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Profile("mockup")
public class FakePositionService implements PositionService {
    /**
     * Only these projections are accepted by subscribe; the lookup relies on Projection's equals
     * and hashCode, since callers pass their own instances.
     */
    private static final Projection[] POSITION_PROJECTIONS = {
            new Projection(ProjectionKey.Symbol),
            new Projection(ProjectionKey.Destination, ProjectionKey.Currency),
            new Projection(ProjectionKey.Account, ProjectionKey.Symbol),
            new Projection(ProjectionKey.Trader, ProjectionKey.Currency),
            new Projection(ProjectionKey.Source, ProjectionKey.Exchange, ProjectionKey.Symbol)
    };
    /**
     * Built once from the projections and returned as is by getPositionDescriptors, so every
     * caller gets the same list instance.
     */
    private static final List<PositionTableDescriptor> POSITION_DESCRIPTORS = PositionTableDescriptor
            .buildPositionDescriptors(POSITION_PROJECTIONS);

    /**
     * The first counter projection has no keys at all; only these five are accepted by
     * subscribeToCounters.
     */
    private static final Projection[] COUNTER_PROJECTIONS = {
            new Projection(new ProjectionKey[0]),
            new Projection(ProjectionKey.Destination),
            new Projection(ProjectionKey.Account),
            new Projection(ProjectionKey.Trader),
            new Projection(ProjectionKey.Source, ProjectionKey.Exchange)
    };
    private static final List<PositionTableDescriptor> COUNTER_DESCRIPTORS = PositionTableDescriptor
            .buildPositionsCounterDescriptors(COUNTER_PROJECTIONS);

    /**
     * Keys are fixed in the constructor and never added later, so reads need no lock; the
     * copy-on-write lists let incrementalUpdate iterate while consumers are added or removed.
     */
    private final HashMap<Projection, CopyOnWriteArrayList<Consumer<PositionSnapshotDto>>> map;
    private final HashMap<Projection, CopyOnWriteArrayList<Consumer<PositionsCounterSnapshotDto>>> mapCounters;

    /**
     * Both maps are filled completely in locals before being assigned to the final fields.
     */
    public FakePositionService() {
        HashMap<Projection, CopyOnWriteArrayList<Consumer<PositionSnapshotDto>>> map = new HashMap<>();
        for (Projection projection : POSITION_PROJECTIONS)
            map.put(projection, new CopyOnWriteArrayList<>());
        this.map = map;

        HashMap<Projection, CopyOnWriteArrayList<Consumer<PositionsCounterSnapshotDto>>> mapCounters = new HashMap<>();
        for (Projection projection : COUNTER_PROJECTIONS)
            mapCounters.put(projection, new CopyOnWriteArrayList<>());
        this.mapCounters = mapCounters;
    }

    @Override
    public List<PositionTableDescriptor> getDescriptors() {
        // Sized for both lists, with position descriptors first and counter descriptors after
        // them.
        List<PositionTableDescriptor> descriptors = new ArrayList<>(POSITION_DESCRIPTORS.size() + COUNTER_DESCRIPTORS.size());
        descriptors.addAll(POSITION_DESCRIPTORS);
        descriptors.addAll(COUNTER_DESCRIPTORS);
        return descriptors;
    }

    @Override
    public List<PositionTableDescriptor> getPositionDescriptors() {
        return POSITION_DESCRIPTORS;
    }

    @Override
    public PositionSnapshotDto getPositions(Projection projection, boolean resolveNames) {
        // Each call builds a new random one-row snapshot flagged as a full snapshot.
        return randomSnapshot(true);
    }

    @Override
    public Subscription subscribe(Projection projection, Consumer<PositionSnapshotDto> subscriber) {
        CopyOnWriteArrayList<Consumer<PositionSnapshotDto>> subscribers = map.get(projection);
        if (subscribers == null)
            throw new IllegalArgumentException("Unsupported projection: " + projection);
        // The snapshot is delivered before the consumer is added, so any increment from
        // incrementalUpdate reaches it only after this snapshot.
        PositionSnapshotDto snapshot = randomSnapshot(true);
        subscriber.accept(snapshot); // Send current snapshot

        subscribers.add(subscriber);
        // The returned Subscription removes this consumer from the projection's list.
        return () -> subscribers.remove(subscriber);
    }

    /**
     * Adjustments are accepted and ignored; no position changes.
     */
    @Override
    public void adjustPosition(Principal user, String projectionPath, String amount, boolean isRelativeAdjustment) {
    }

    /**
     * Runs 1000 ms after the previous run ends. Each projection gets one random increment shared
     * by all its consumers, flagged as not a snapshot, and a record is built even for a projection
     * with no consumers.
     */
    @Scheduled(fixedDelay = 1000)
    public void incrementalUpdate() {
        for (CopyOnWriteArrayList<Consumer<PositionSnapshotDto>> subscribers : map.values()) {
            PositionSnapshotDto increment = randomSnapshot(false);
            for (Consumer<PositionSnapshotDto> subscriber : subscribers) {
                subscriber.accept(increment);
            }
        }
        for (CopyOnWriteArrayList<Consumer<PositionsCounterSnapshotDto>> subscribers : mapCounters.values()) {
            PositionsCounterSnapshotDto increment = randomCounterSnapshot(false);
            for (Consumer<PositionsCounterSnapshotDto> subscriber : subscribers) {
                subscriber.accept(increment);
            }
        }
    }

    @Override
    public List<PositionTableDescriptor> getCounterDescriptors() {
        return COUNTER_DESCRIPTORS;
    }

    @Override
    public PositionsCounterSnapshotDto getPositionsCounters(Projection projection, boolean resolveNames) {
        // Same as getPositions: a new random counter snapshot flagged as full, whatever the
        // arguments.
        return randomCounterSnapshot(true);
    }

    @Override
    public Subscription subscribeToCounters(Projection projection, Consumer<PositionsCounterSnapshotDto> subscriber) {
        CopyOnWriteArrayList<Consumer<PositionsCounterSnapshotDto>> subscribers = mapCounters.get(projection);
        if (subscribers == null)
            throw new IllegalArgumentException("Unsupported projection: " + projection);
        // Same order as subscribe: snapshot first, then the consumer joins the list for
        // increments.
        PositionsCounterSnapshotDto snapshot = randomCounterSnapshot(true);
        subscriber.accept(snapshot); // Send current snapshot

        subscribers.add(subscriber);
        return () -> subscribers.remove(subscriber);
    }

    // region Utilities for random data
    private static final String[] ACCOUNTS = {"Platium", "Gold", "Silver", "Bronze", "Standard"};
    /**
     * Value pools sampled uniformly by the random builders below.
     */
    private static final String[] TRADERS = {"fbaggins", "fbaggins", "sgamgee", "ptook", "pbrandybuck"};
    private static final String[] SYMBOLS = "BCHUSD,BTCUSD,ETHUSD,LTCUSD,XRPUSD,ETHBTC,LTCBTC,LTCETH,BCHBTC,BCHETH,XRPBTC,XRPETH".split(",");
    private static final String[] CURRENCIES = "BCH,BTC,ETH,LTC,XRP,USD,EUR,JPY".split(",");
    private static final String[] EXCHANGES = "GDAX,BINANCE,BITSTAMP,GEMINI,BITFINEX,KRAKEN".split(",");

    /**
     * Builds a snapshot holding exactly one random position; ids come from nextInt(0, 9), which
     * excludes 9, so rows reuse ids 0 to 8.
     */
    private static PositionSnapshotDto randomSnapshot(boolean isSnapshot) {
        ThreadLocalRandom random = ThreadLocalRandom.current();

        PositionDto position = new PositionDto();
        position.setId(random.nextInt(0, 9));
        position.setProjectionValue(ProjectionKey.Account, ACCOUNTS[random.nextInt(ACCOUNTS.length)]);
        position.setProjectionValue(ProjectionKey.Trader, TRADERS[random.nextInt(TRADERS.length)]);
        position.setProjectionValue(ProjectionKey.UserData, "UserData");
        position.setProjectionValue(ProjectionKey.Source, "GATEWAY");
        position.setProjectionValue(ProjectionKey.Destination, "KRAKEN");
        position.setProjectionValue(ProjectionKey.Exchange, EXCHANGES[random.nextInt(EXCHANGES.length)]);
        position.setProjectionValue(ProjectionKey.Symbol, SYMBOLS[random.nextInt(SYMBOLS.length)]);
        position.setProjectionValue(ProjectionKey.Currency, CURRENCIES[random.nextInt(CURRENCIES.length)]);
        position.setProjectionValue(ProjectionKey.RootSymbol, SYMBOLS[random.nextInt(SYMBOLS.length)]);
        // nextDouble(10, 1000) yields values from 10 up to but not including 1000; numbers are
        // sent as strings through concatenation.
        double size = random.nextDouble(10, 1000);
        position.setSize(size + "");
        double openBuySize = random.nextDouble(10, 1000);
        position.setOpenBuySize(openBuySize + "");
        double openSellSize = random.nextDouble(10, 1000);
        position.setOpenSellSize(openSellSize + "");
        // Absolute value keeps it non-negative: 500 + 200 − 900 = −200 becomes 200.
        double netSize = Math.abs(size + openBuySize - openSellSize);
        position.setNetSize(netSize + "");
        position.setRealizedPnL(random.nextDouble(10, 10_000_000) + "");
        position.setAvgCost(random.nextDouble(10, 100) + "");
        position.setActiveOrders(random.nextInt(10, 1_000));
        position.setMaxLongSize(random.nextDouble(10, 1000) + "");
        position.setMaxShortSize(random.nextDouble(10, 1000) + "");
        position.setLongExposure(random.nextDouble(10, 1000) + "");
        position.setShortExposure(random.nextDouble(10, 1000) + "");

        // A fixed-size single-element list.
        List<PositionDto> positions = Arrays.asList(position);

        PositionSnapshotDto snapshot = new PositionSnapshotDto();
        snapshot.setSnapshot(isSnapshot);
        snapshot.setPositions(positions);
        return snapshot;
    }

    /**
     * Counter analogue of randomSnapshot, again one row with an id from 0 to 8.
     */
    private static PositionsCounterSnapshotDto randomCounterSnapshot(boolean isSnapshot) {
        ThreadLocalRandom random = ThreadLocalRandom.current();

        PositionsCounterDto position = new PositionsCounterDto();
        position.setId(random.nextInt(0, 9));
        position.setProjectionValue(ProjectionKey.Account, ACCOUNTS[random.nextInt(ACCOUNTS.length)]);
        position.setProjectionValue(ProjectionKey.Trader, TRADERS[random.nextInt(TRADERS.length)]);
        position.setProjectionValue(ProjectionKey.UserData, "UserData");
        position.setProjectionValue(ProjectionKey.Source, "GATEWAY");
        position.setProjectionValue(ProjectionKey.Destination, "KRAKEN");
        position.setProjectionValue(ProjectionKey.Exchange, EXCHANGES[random.nextInt(EXCHANGES.length)]);
        position.setProjectionValue(ProjectionKey.Symbol, SYMBOLS[random.nextInt(SYMBOLS.length)]);
        position.setProjectionValue(ProjectionKey.Currency, CURRENCIES[random.nextInt(CURRENCIES.length)]);
        position.setProjectionValue(ProjectionKey.RootSymbol, SYMBOLS[random.nextInt(SYMBOLS.length)]);
        // nextInt(1, 100) gives counts from 1 to 99.
        int openCurrencyPositions = random.nextInt(1, 100);
        position.setOpenCurrencyPositions(openCurrencyPositions);
        int openInstrumentPositions = random.nextInt(1, 100);
        position.setOpenInstrumentPositions(openInstrumentPositions);
        position.setLongExposure(random.nextDouble(10, 1000) + "");
        position.setShortExposure(random.nextDouble(10, 1000) + "");

        List<PositionsCounterDto> positions = Arrays.asList(position);

        PositionsCounterSnapshotDto snapshot = new PositionsCounterSnapshotDto();
        snapshot.setSnapshot(isSnapshot);
        snapshot.setPositionsCounters(positions);
        return snapshot;
    }
    // endregion
}
