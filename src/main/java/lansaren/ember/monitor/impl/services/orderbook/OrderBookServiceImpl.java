/*
 * Pushes live order books and active-order counters to websocket sessions and passes
 * trading-status, symbol and order queries on to BackendService. When the "clob" custom feature
 * exists, the constructor gathers symbols and market-data streams from each configured algorithm
 * and builds a MarketDataWorker driven by a WorkerRunner thread. Without that feature the worker
 * and runner stay null and order-book pushes are skipped. Sessions register as order-book
 * subscribers per symbol or as working-order subscribers. Two scheduled methods read the worker's
 * books or the backend counters and send them through SimpMessagingTemplate, while open and close
 * start and stop the runner with the container.
 */
package lansaren.ember.monitor.impl.services.orderbook;

import com.typesafe.config.Config;

import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.concurrent.NamedThreadFactory;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.strategy.BackoffIdleStrategy;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.delay.Delay;
import lansaren.anvil.util.delay.LinearDelay;
import lansaren.cwui.dto.L2PackageDto;
import lansaren.ember.definition.DelayDef;
import lansaren.ember.message.risk.ProjectionKey;
import lansaren.ember.monitor.impl.models.dto.OrderDto;
import lansaren.ember.monitor.impl.models.dto.OrderTypeCounterDto;
import lansaren.ember.monitor.impl.models.dto.TradingStatus;
import lansaren.ember.monitor.impl.models.dto.orderbook.SymbolTradingStatusDto;
import lansaren.ember.monitor.impl.providers.ConfigProvider;
import lansaren.ember.monitor.impl.providers.TimebaseProvider;
import lansaren.ember.monitor.impl.services.BackendService;
import lansaren.ember.monitor.impl.settings.CustomFeatures;
import lansaren.ember.monitor.impl.settings.OrderBookSettings;
import lansaren.ember.util.ConfigUtil;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;

import java.security.Principal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Profile("default")
@Service
public class OrderBookServiceImpl implements OrderBookService, Disposable {
    /**
     * Milliseconds between the end of one scheduled push and the start of the next, shared by
     * sendOrderBooks and sendWorkingOrders.
     */
    private static final long UPDATE_PERIOD = 3000L;
    private static final Log LOGGER = LogFactory.getLog(OrderBookServiceImpl.class);

    private final SimpMessagingTemplate eventSender;
    private final OrderBookSettings settings;
    private final BackendService backendService;

    private final MarketDataWorker marketDataWorker;
    private final WorkerRunner runner;
    /**
     * Filled only by the constructor and only when the clob feature is on, so getSymbols and
     * getTradingStatus return empty lists otherwise.
     */
    private final HashSet<String> symbols = new HashSet<>();

    /**
     * Keyed by symbol and guarded by locking on the map itself; a key is dropped once its list
     * empties, so sendOrderBooks asks the worker only for watched symbols.
     */
    private final Map<String, List<OrderBookSubscriber>> orderBookSubscribers = new HashMap<>();
    /**
     * Guarded by locking on the list itself.
     */
    private final List<WorkingOrdersSubscriber> workingOrdersSubscribers = new ArrayList<>();

    @Autowired
    public OrderBookServiceImpl(SimpMessagingTemplate eventSender, OrderBookSettings settings,
                                CustomFeatures customFeatures, ConfigProvider configProvider,
                                TimebaseProvider timebaseProvider, BackendService backendService) {
        this.eventSender = eventSender;
        this.settings = settings;
        this.backendService = backendService;

        Config config = configProvider.get();
        DXTickDB timebase = timebaseProvider.get();

        Delay reconnectDelay = null;
        // Copying into a set lets algorithm streams be added without touching the settings list,
        // and a stream named in both places appears once.
        HashSet<String> mdStreams = new HashSet<>(settings.getMarketDataStreams());

        // Any non-null value for the feature turns market data on.
        if (customFeatures.getFeature("clob") != null) {
            Config algorithmsConfig = config.getConfig("algorithms");
            for (String algorithm : settings.getAlgorithms()) {
                Config algoConfig = algorithmsConfig.getConfig(algorithm);
                // Two config layouts are read: a "subscription" block with symbol and stream lists
                // plus a reconnect delay, or a flat comma-separated "settings.symbols" string with
                // a single "settings.feedStreamKey".
                if (algoConfig.hasPath("subscription")) {
                    // Reassigned for every algorithm that has a subscription block, so the one
                    // processed last in settings order sets the delay handed to the worker.
                    reconnectDelay = (Delay) ConfigUtil.createBySpecifiedFactory(algoConfig, "reconnectDelay", DelayDef.class);
                    List<String> algoSymbols = ConfigUtil.getStringList(algoConfig, "subscription.symbols");
                    if (algoSymbols != null)
                        symbols.addAll(algoSymbols);
                    List<String> algoStreams = ConfigUtil.getStringList(algoConfig, "subscription.streams");
                    if (algoStreams != null)
                        mdStreams.addAll(algoStreams);
                } else {
                    String algoSymbols = ConfigUtil.getString(algoConfig, "settings.symbols");
                    if (algoSymbols != null)
                        symbols.addAll(Arrays.asList(algoSymbols.split("\\s*,\\s*")));
                    String algoStream = ConfigUtil.getString(algoConfig, "settings.feedStreamKey");
                    if (algoStream != null)
                        mdStreams.add(algoStream);
                }
            }

            // Default used when no algorithm config produced a delay.
            if (reconnectDelay == null)
                reconnectDelay = new LinearDelay(1000, 100000, 1000);

            // The worker gets list copies of the deduplicated streams and symbols gathered above.
            marketDataWorker = new MarketDataWorker(timebase, new ArrayList<>(mdStreams), new ArrayList<>(symbols), reconnectDelay);

            // 500 ms expressed in nanoseconds: 500 × 1000 × 1000 = 500,000,000.
            long intervalNs = 500L * 1000 * 1000;
            IdleStrategy idleStrategy = new BackoffIdleStrategy(0, 0, intervalNs, intervalNs);

            // The runner owns the worker's thread, named "Market Data Worker"; it is built here
            // but not started until open.
            runner = new WorkerRunner(new NamedThreadFactory("Market Data Worker"), marketDataWorker, idleStrategy);
        } else {
            marketDataWorker = null;
            runner = null;
        }
    }

    /**
     * Called by the container after construction; with the clob feature off the runner is null and
     * this does nothing.
     */
    @PostConstruct
    public void open() {
        if (runner != null)
            runner.open();
    }

    /**
     * Called by the container on shutdown to stop the worker thread; a null runner makes it a
     * no-op.
     */
    @PreDestroy
    public void close() {
        if (runner != null)
            runner.close();
    }

    @Override
    public void subscribe(OrderBookSubscriber subscriber) {
        // Holding the lock during the update keeps sendOrderBooks from iterating a list while it
        // changes.
        synchronized (orderBookSubscribers) {
            orderBookSubscribers.computeIfAbsent(subscriber.getSymbol(), s -> new ArrayList<>()).add(subscriber);
            LOGGER.debug().append("Added Order Book subscriber for ").append(subscriber.getSymbol()).commit();
        }
    }

    @Override
    public void unsubscribe(OrderBookSubscriber subscriber) {
        synchronized (orderBookSubscribers) {
            List<OrderBookSubscriber> subscribers = orderBookSubscribers.get(subscriber.getSymbol());
            // A symbol with no list means nothing to remove, and nothing is logged.
            if (subscribers != null) {
                subscribers.remove(subscriber);
                // Removing the empty list keeps the map limited to symbols that still have
                // subscribers.
                if (subscribers.isEmpty())
                    orderBookSubscribers.remove(subscriber.getSymbol());
                LOGGER.debug().append("Removed Order Book subscriber for ").append(subscriber.getSymbol()).commit();
            }
        }
    }

    @Override
    public void subscribe(WorkingOrdersSubscriber subscriber) {
        synchronized (workingOrdersSubscribers) {
            // There is no duplicate check, so a subscriber added twice is sent counters twice per
            // cycle and one unsubscribe removes only one entry.
            workingOrdersSubscribers.add(subscriber);
            LOGGER.debug().append("Added Working Orders subscriber ").append(subscriber.getSessionId()).commit();
        }
    }

    @Override
    public void unsubscribe(WorkingOrdersSubscriber subscriber) {
        synchronized (workingOrdersSubscribers) {
            workingOrdersSubscribers.remove(subscriber);
            LOGGER.debug().append("Removed Working Orders subscriber ").append(subscriber.getSessionId()).commit();
        }
    }

    /**
     * Runs 3000 ms after the previous run finishes and returns at once when market data is off.
     */
    @Scheduled(fixedDelay = UPDATE_PERIOD)
    public void sendOrderBooks() {
        if (marketDataWorker == null)
            return;

        // The lock is held for the whole send, so subscribe and unsubscribe calls wait until every
        // book in this cycle has gone out.
        synchronized (orderBookSubscribers) {
            for (Map.Entry<String, List<OrderBookSubscriber>> entry : orderBookSubscribers.entrySet()) {
                String symbol = entry.getKey();
                List<L2PackageDto> orderBook = marketDataWorker.getOrderBook(symbol);
                // A symbol the worker has no book for yet is skipped this cycle, and its
                // subscribers receive nothing until data arrives.
                if (orderBook != null) {
                    for (OrderBookSubscriber subscriber : entry.getValue())
                        eventSender.convertAndSendToUser(
                                subscriber.getSessionId(),
                                subscriber.getDestination(),
                                orderBook,
                                subscriber.getHeaders()
                        );
                }
            }
        }
    }

    @Scheduled(fixedDelay = UPDATE_PERIOD)
    public void sendWorkingOrders() {
        // The backend is queried only when at least one subscriber exists.
        if (!workingOrdersSubscribers.isEmpty()) {
            // Getting value instance out of cycle to promise that the same data is send to all subscribers
            List<OrderTypeCounterDto> counters = backendService.getActiveOrdersCounters(settings.getAlgorithms());
            synchronized (workingOrdersSubscribers) {
                for (WorkingOrdersSubscriber subscriber : workingOrdersSubscribers)
                    eventSender.convertAndSendToUser(
                            subscriber.getSessionId(),
                            subscriber.getDestination(),
                            counters,
                            subscriber.getHeaders()
                    );
            }
        }
    }

    @Override
    public List<String> getSymbols() {
        // Returns a copy, so callers cannot change the service's set.
        return new ArrayList<>(symbols);
    }

    @Override
    public List<String> getAlgorithms() {
        return new ArrayList<>(settings.getAlgorithms());
    }

    @Override
    public List<SymbolTradingStatusDto> getTradingStatus() {
        List<SymbolTradingStatusDto> status = new ArrayList<>();
        for (String symbol : symbols) {
            // Path is the Symbol key's string form followed by the symbol in brackets, the same
            // format updateTradingStatus builds.
            String projectionPath = ProjectionKey.Symbol + "[" + symbol + "]";
            // One backend call per configured symbol, in set iteration order.
            TradingStatus tradingStatus = backendService.getTradingStatus(projectionPath).getTradingStatus();
            status.add(new SymbolTradingStatusDto(symbol, tradingStatus));
        }
        return status;
    }

    @Override
    public List<OrderDto> getOrders(String id, Instant from, Instant to) {
        return backendService.getOrders(settings.getAlgorithms(), id, from, to);
    }

    @Override
    public void updateTradingStatus(Principal user, SymbolTradingStatusDto status) {
        String projectionPath = ProjectionKey.Symbol + "[" + status.getSymbol() + "]";
        // Only HALTED halts; every other status value resumes trading on the path.
        if (status.getStatus() == TradingStatus.HALTED)
            backendService.haltTrading(user, projectionPath);
        else
            backendService.resumeTrading(user, projectionPath);
    }
}
