/*
 * Simulates an order-management backend for the "mockup" Spring profile. It invents orders, state
 * changes, trade reports and connector flaps from a shared Random instead of talking to a real
 * engine. Two scheduled jobs drive it: updateOrders either creates a batch of orders or advances
 * random live ones, and flushOrders pushes orders marked modified to the events service. Orders
 * live in a correlation-id map, in a tree built through FakeOrderDto parent/child links, in an
 * intrusive most-recently-updated list headed by lastOrder, and in a ring of finished orders that
 * evicts old entries from the map. Most methods touching this state hold the instance monitor,
 * since scheduler and request threads share it.
 */
package lansaren.ember.monitor.impl.services.fake;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.backend.RiskTableObserver;
import lansaren.ember.backend.ServiceObserver;
import lansaren.ember.message.risk.RiskUpdateRequest;
import lansaren.ember.message.service.ServiceKillSwitchRequest;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.trade.AggressorIndicator;
import lansaren.ember.message.trade.MutableOrderCancelEvent;
import lansaren.ember.message.trade.MutableOrderCancelRequest;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.message.trade.MutableOrderReplaceRequest;
import lansaren.ember.message.trade.MutableOrderTradeReportEvent;
import lansaren.ember.message.trade.OrderStatus;
import lansaren.ember.message.trade.OrderTradeReportEvent;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.SessionStatus;
import lansaren.ember.message.trade.Side;
import lansaren.ember.message.trade.TimeInForce;
import lansaren.ember.monitor.impl.models.converters.Converters;
import lansaren.ember.monitor.impl.models.converters.OrderDtoConverter;
import lansaren.ember.monitor.impl.models.dto.OrderDetailsDto;
import lansaren.ember.monitor.impl.models.dto.OrderDto;
import lansaren.ember.monitor.impl.models.dto.OrderIdentifierDto;
import lansaren.ember.monitor.impl.models.dto.OrderTypeCounterDto;
import lansaren.ember.monitor.impl.models.dto.PlaceOrderDto;
import lansaren.ember.monitor.impl.models.dto.SessionStatusDto;
import lansaren.ember.monitor.impl.models.dto.TradeDto;
import lansaren.ember.monitor.impl.models.dto.TradingStatus;
import lansaren.ember.monitor.impl.models.dto.TradingStatusDto;
import lansaren.ember.monitor.impl.services.AlgoOrdersService;
import lansaren.ember.monitor.impl.services.BackendService;
import lansaren.ember.monitor.impl.services.EventsService;
import lansaren.ember.monitor.impl.services.NotificationsSubscriber;
import lansaren.ember.monitor.impl.services.StatisticsService;
import lansaren.ember.monitor.impl.services.TradesService;
import lansaren.ember.service.data.OrderEvt;
import lansaren.ember.service.data.OrderState;
import lansaren.ember.service.engine.EngineSecurityMetadataService;
import lansaren.ember.service.oms.position.observer.PositionObserver;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.util.collections.CharSequenceToObjectMap;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.math.BigDecimal;
import java.security.Principal;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Active only under the "mockup" profile, so it stands in for the BackendService bean there; the
 * FindBugs suppression covers the ++ and -- on the volatile counters below.
 */
@Service
@Profile("mockup")
@SuppressFBWarnings(value = "VO_VOLATILE_INCREMENT", justification = "Mock version of ES monitor (not critical)")
public class FakeBackendService implements BackendService {
    private static final Log                        LOGGER                  = LogFactory.getLog(FakeBackendService.class);

    /**
     * Seeded from the wall clock when the bean is built and incremented for each generated trade
     * entry, giving each one a distinct event id.
     */
    private final AtomicLong                        TRADE_ID                = new AtomicLong(System.currentTimeMillis());


    /**
     * Fixed delay in milliseconds shared by both scheduled jobs; the next run starts this long
     * after the previous one ends.
     */
    private static final long                       FLUSH_MS                = 1000L;
    /**
     * Number of orders created in one NEW_ORDERS pass of updateOrders.
     */
    private static final int                        NEW_ORDERS_COUNT        = 10;
    /**
     * History size bound: newOrderHistory makes nextInt(10) + 3 entries, so between 3 and 12.
     */
    private static final int                        MAX_HISTORY_UPDATE_COUNT= 10;
    /**
     * Capacity of the deadOrders ring; finished orders stay in the orders map until their slot
     * comes round again.
     */
    private static final int                        DEAD_ORDERS_COUNT       = 5000;
    /**
     * getParent starts a new tree only while fewer than this many roots are listed in rootOrders.
     */
    private static final int                        MAX_ROOT_ORDERS         = 3;
    /**
     * Fan-out limits per tree level: a root takes 1 child, that child up to 10, and each of those
     * up to 50; third-level orders never get children, so a full tree holds 1 + 10 + 500 = 511
     * descendants.
     */
    private static final int                        LEVEL1_CHILDREN_COUNT   = 1;
    private static final int                        LEVEL2_CHILDREN_COUNT   = 10;
    private static final int                        LEVEL3_CHILDREN_COUNT   = 50;
    @Autowired
    private  EventsService                          eventsService;
    @Autowired
    private  AlgoOrdersService                      algoOrdersService;
    @Autowired
    private  StatisticsService                      statisticsService;
    @Autowired
    private  TradesService                          tradesService;
    /**
     * Guarded by its own monitor in subscribe and unsubscribe rather than by the instance lock.
     */
    private  List<NotificationsSubscriber>          notificationsSubscribers= new ArrayList<>();


    /**
     * Head of the doubly linked MRU list threaded through FakeOrderDto.prev/next; the most
     * recently updated order sits here and next leads to older ones.
     */
    private FakeOrderDto                                    lastOrder;                  //-- MRU list (NOT thread safe)
    /**
     * Trees still accepting children; getParent drops a root from here once every slot below it is
     * full.
     */
    private final List<FakeOrderDto>                        rootOrders              = new ArrayList<>();
    /**
     * Orders visible to lookups, keyed by correlation id; an entry leaves only when removeOrder
     * evicts it from the dead ring.
     */
    private final CharSequenceToObjectMap<OrderDetailsDto>  orders                  = new CharSequenceToObjectMap<>();
    /**
     * Ring of finished orders; removeOrder writes at deadOrdersPos and then advances the position.
     */
    private final OrderDetailsDto[]                         deadOrders              = new OrderDetailsDto[DEAD_ORDERS_COUNT];
    private int                                             deadOrdersPos           = 0;

    /**
     * Global trading status: updateOrders generates nothing while it is HALTED, and
     * getTradingStatus returns this very object for a null or empty path so that halt and resume
     * reach it.
     */
    private final TradingStatusDto                                       tradingStatusDto        = new TradingStatusDto (TradingStatus.RESUMED, null);
    /**
     * Per-projection statuses created lazily by getTradingStatus; they have no effect on order
     * generation.
     */
    private final Map<String, TradingStatusDto> tradingStatuses          = new HashMap<>();
    /**
     * Simulated connector sessions keyed by name, filled once by open().
     */
    private final Map<String, SessionStatusDto> connectors               = new HashMap<>();

    private final Random                            rand                    = new Random();

    private final AtomicLong                        nextOrderId             = new AtomicLong();
    private final AtomicLong                        nextEventId             = new AtomicLong();

    /**
     * Count of state changes since the last flush; flushOrders does nothing while this is zero and
     * resets it after sending.
     */
    private volatile        long                    ordersCount;

    /**
     * Statistics counters, changed inside synchronized paths through onNewOrder and onOrderRemoved
     * and read without locking by the getters.
     */
    volatile long                                   totalOrders;
    volatile long                                   activeOrders;
    volatile long                                   rejectsCount;

    /**
     * One of these is picked with equal odds on each run of updateOrders.
     */
    private enum Operation {
        NEW_ORDERS,
        MODIFY_ORDERS
    }

    /**
     * The constant names double as random order destinations in getDestination.
     */
    private enum AlgoOrderType {
        TWAP,
        ICEBERG,
        DMA,
        COBRA;
    }

    public long getTotalOrders() {
        return totalOrders;
    }

    public long getActiveOrders() {
        return activeOrders;
    }

    public long getRejectsCount() {
        return rejectsCount;
    }

    /**
     * No engine observers exist here; this getter and the three below it return null, so callers
     * get null rather than a service.
     */
    @Override
    public EngineSecurityMetadataService getSecurityMetadataService() {
        return null;
    }

    @Override
    public RiskTableObserver getRiskObserver() {
        return null;
    }

    @Override
    public PositionObserver getPositionObserver() {
        return null;
    }

    @Override
    public ServiceObserver getServiceObserver() {
        return null;
    }

    /**
     * Runs once after injection, building the connector set before any scheduled job reads it.
     */
    @PostConstruct
    @SuppressWarnings({"WeakerAccess"})
    public void open() {
        initConnectors();
    }

    /**
     * Scheduled job that performs one generation step per run.
     */
    @Scheduled(fixedDelay = FLUSH_MS)
    public   void updateOrders() {
        // Filled while holding the lock but reported to algoOrdersService only after the lock is
        // released.
        List<OrderDto> updatedOrders = new ArrayList<>();
        synchronized (this) {
            // While halted no order changes, connectors don't flap and the algo service gets no
            // callbacks for this run.
            if (tradingStatusDto.getTradingStatus() == TradingStatus.HALTED) {
                return;
            }

            Operation operation = Operation.NEW_ORDERS;
            // nextInt(100) < 50 splits the runs evenly between creating and modifying.
            int n = rand.nextInt(100);
            if (n < 50) {
                operation = Operation.MODIFY_ORDERS;
            }

            switch (operation) {
                case NEW_ORDERS:
                    for (int i = 0; i < NEW_ORDERS_COUNT; i++) {
                        OrderDetailsDto newOrderDetails = newOrder();
                        // Putting the order in the map before the callbacks lets lookups find it
                        // at once; onOrderStateChanged moves it to the MRU head and flags it for
                        // the next flush.
                        orders.put(newOrderDetails.getOrderDto().getCorrelationId(), newOrderDetails);
                        onOrderStateChanged(newOrderDetails.getOrderDto());
                        onOrderDetailsChanged(newOrderDetails);
                        onNewOrder(newOrderDetails);
                        updatedOrders.add(newOrderDetails.getOrderDto());
                    }
                    break;
                case MODIFY_ORDERS:
                    // With no orders to modify, the run ends early and also skips
                    // modifyConnectors.
                    if (orders.size() == 0) {
                        return;
                    }

                    // Copying and shuffling the map's values gives a random sample; only the first
                    // 100 are visited, so 2500 held orders still yield 100 picks.
                    List<OrderDetailsDto> ordersList = new ArrayList<>(orders.values());
                    Collections.shuffle(ordersList, rand); // be careful here with performance

                    for (int i = 0;  i < Math.min(ordersList.size(), 100); i++) {
                        OrderDetailsDto orderDetails = ordersList.get(i);
                        // Finished orders waiting in the dead ring are still in the map and are
                        // skipped by the status check; the map lookup skips any entry no longer
                        // held.
                        if (!orderDetails.getOrderDto().getStatus().isFinal() && orders.get(orderDetails.getOrderDto().getCorrelationId()) != null) {
                            modifyOrder(orderDetails);
                            onOrderStateChanged(orderDetails.getOrderDto());
                            onOrderDetailsChanged(orderDetails);

                            // Reaching a final state decrements activeOrders, counts rejects and
                            // hands the order to the dead ring.
                            if (orderDetails.getOrderDto().getStatus().isFinal()) {
                                onOrderRemoved(orderDetails);
                                removeOrder(orderDetails);
                            }

                            updatedOrders.add(orderDetails.getOrderDto());
                        }
                    }
                    break;
            }

            // Connector flapping uses the same lock and timer as order generation.
            modifyConnectors();
        }
        // Each update is reported under its tree's root source and id, so the algo service groups
        // descendants with their root.
        updatedOrders.forEach(order -> {
            OrderDto rootOrder = getRoot(order);
            algoOrdersService.orderStateChanged(rootOrder.getSource().toString(), rootOrder.getCorrelationId(), order);
        });
    }

    /**
     * Scheduled job that sends up to RECENT_ORDERS_COUNT modified orders, newest first, clearing
     * their modified flags as it goes.
     */
    @Scheduled(fixedDelay = FLUSH_MS)
    public   void flushOrders() {
        synchronized (this) {
            // With no state change since the last run there is nothing new to send.
            if (ordersCount == 0) {
                return;
            }
            List<OrderDto> orders = listRecentOrders(true, RECENT_ORDERS_COUNT, null);

            eventsService.sendRecentOrders(orders);

            // Reset only after sending; changes made after this wait for the next run.
            ordersCount = 0;
        }
    }

    @PreDestroy
    @SuppressWarnings({"WeakerAccess"})
    public void close() {
    }


    /**
     * Builds an order with random prices and quantities, starting it ACKNOWLEDGED with FIX status
     * PENDING_NEW, hangs it in a tree and attaches a random history. It neither puts the order in
     * the map nor fires callbacks; updateOrders and placeOrder do that.
     */
    private OrderDetailsDto newOrder() {
        FakeOrderDto order = new FakeOrderDto();

        // Ids are consecutive numbers starting at 1, kept as strings; they double as the map keys.
        order.setCorrelationId(String.valueOf(nextOrderId.incrementAndGet()));
        order.setType(getOrderType());
        order.setLimitPrice(genRandomNumber());
        order.setAvgExecutedPrice(genRandomNumber());
        order.setWorkingQuantity(genRandomNumber());
        order.setTotalExecutedQuantity(genRandomNumber());
        order.setMaxPendingOrderQuantity(genRandomNumber());
        order.setRemainingQuantity(genRandomNumber());
        order.setInstrumentType(InstrumentType.BOND);
        order.setSymbol("2_YEAR");
        order.setStatus(OrderState.ACKNOWLEDGED);
        order.setSubmissionTime(System.currentTimeMillis());
        order.setUpdateTime(System.currentTimeMillis());
        order.setSource("MOCKUP");
        order.setSide(rand.nextBoolean() ? Side.BUY : Side.SELL);
        order.setFixOrderStatus(OrderStatus.PENDING_NEW);
        order.setExchange("EXCH" + (rand.nextBoolean() ? "1" : "2"));
        order.setCurrency("CCY");
        order.setDestination(getDestination());
        order.setAccount("FAKE_ACCOUNT" + (rand.nextBoolean() ? "1" : "2"));
        order.setTrader("FAKE_TRADER" + (rand.nextBoolean() ? "1" : "2"));

        // Null means the order starts a new tree; otherwise it is linked both ways to the chosen
        // parent.
        FakeOrderDto parent = getParent();
        if (parent != null) {
            order.setParent(parent);
            order.setParentCorrelationId(parent.getCorrelationId());
            order.setParentSource("MOCKUP");
            parent.addChild(order);
        } else {
            LOGGER.info().append("New root order: ").append(order.getCorrelationId()).commit();
            rootOrders.add(order);
        }

        // History is built from the fields set so far, so later overrides made by placeOrder don't
        // appear in it.
        return newDetails(order);

    }

    /**
     * Picks where the next order goes. A new root is chosen on a 1-in-20 roll or when no tree
     * exists, but only while fewer than MAX_ROOT_ORDERS are listed. Otherwise a random root is
     * taken: an empty root takes its first child; else one random level-1 child is tried, then all
     * of them in order. If every slot is full the root is dropped from rootOrders and null is
     * returned, so the new order becomes a root.
     */
    private FakeOrderDto getParent() {
        if ((rand.nextInt(20) == 0 || rootOrders.size() == 0) && rootOrders.size() < MAX_ROOT_ORDERS) {
            return null;
        }
        FakeOrderDto rootOrder = rootOrders.get(rand.nextInt(rootOrders.size()));
        if (rootOrder.getChildren().size() < LEVEL1_CHILDREN_COUNT) {
            return rootOrder;
        }
        List<FakeOrderDto> children = rootOrder.getChildren();
        FakeOrderDto child = children.get(rand.nextInt(children.size()));
        if (child.getChildren().size() < LEVEL2_CHILDREN_COUNT) {
            FakeOrderDto nxChild = getChild(child);
            if (nxChild != null) {
                return nxChild;
            }
        }
        // Fallback scan in list order; the child tried at random above is visited again here.
        for (FakeOrderDto child2 : children) {
            FakeOrderDto nxChild = getChild(child2);
            if (nxChild != null) {
                return nxChild;
            }
        }
        LOGGER.info().append("Root order removed: ").append(rootOrder.getCorrelationId()).commit();
        rootOrders.remove(rootOrder);

        return null;
    }

    /**
     * Returns the level-1 order itself if it has fewer than LEVEL2_CHILDREN_COUNT children;
     * otherwise it looks for a level-2 child below LEVEL3_CHILDREN_COUNT, first one at random and
     * then scanning in order. Returns null when all of them are full.
     */
    private FakeOrderDto getChild(FakeOrderDto child) {
        if (child.getChildren().size() < LEVEL2_CHILDREN_COUNT) {
            return child;
        }
        List<FakeOrderDto> children = child.getChildren();
        FakeOrderDto nextLevelChild = children.get(rand.nextInt(children.size()));
        if (nextLevelChild.getChildren().size() < LEVEL3_CHILDREN_COUNT) {
            return nextLevelChild;
        }
        for (FakeOrderDto nextLevelChild2 : children) {
            if (nextLevelChild2.getChildren().size() < LEVEL3_CHILDREN_COUNT) {
                return nextLevelChild2;
            }
        }
        return null;
    }

    /**
     * A random value in [0, 100) converted to Decimal64 and formatted by Converters into the
     * string form the DTO setters take.
     */
    private String genRandomNumber() {
        return Converters.format(Decimal64Utils.fromDouble(rand.nextDouble() * 100));
    }

    /**
     * Same range, but kept as a raw Decimal64 long for the message fields in history entries.
     */
    private long getRandomDecimal() {
        return Decimal64Utils.fromDouble(rand.nextDouble() * 100);
    }

    /**
     * Widens the choice of order types as activity grows, each threshold allowing more constants
     * from the start of OrderType; for example 600 active orders draw from all but the last eight,
     * and above 2000 every constant is possible.
     */
    private OrderType getOrderType() {
        if (activeOrders > 2000) {
            return OrderType.values()[rand.nextInt(OrderType.values().length)];
        }
        if (activeOrders > 1500) {
            return OrderType.values()[rand.nextInt(OrderType.values().length - 5)];
        }
        if (activeOrders > 500) {
            return OrderType.values()[rand.nextInt(OrderType.values().length - 8)];
        }
        return OrderType.values()[rand.nextInt(OrderType.values().length - 10)];

    }

    /**
     * Advances the order one random step. ACKNOWLEDGED moves to OPEN, and OPEN to
     * OPEN_PARTIALLY_FILLED, each on a coin flip. A partly filled order always finishes, with odds
     * 1/2 filled, 1/4 cancelled and 1/4 rejected. Other states keep their value. The FIX status
     * then follows the new state, and quantities, update time and history are refreshed.
     */
    private OrderDetailsDto modifyOrder(OrderDetailsDto orderDetails) {

        OrderDto order = orderDetails.getOrderDto();
        if (order.getStatus() == OrderState.ACKNOWLEDGED) {
            if (rand.nextBoolean()) {
                order.setStatus(OrderState.OPEN);
            }
        } else if (order.getStatus() == OrderState.OPEN) {
            if (rand.nextBoolean()) {
                order.setStatus(OrderState.OPEN_PARTIALLY_FILLED);
            }
        } else if (order.getStatus() == OrderState.OPEN_PARTIALLY_FILLED) {
            if (rand.nextBoolean()) {
                order.setStatus(OrderState.COMPLETELY_FILLED);
            } else {
                if (rand.nextBoolean()) {
                    order.setStatus(OrderState.CANCELLED);
                    order.setReason("Cancelled by fake backend service.");
                } else {
                    order.setStatus(OrderState.REJECTED);
                    order.setReason("Rejected by fake backend service.");
                }
            }
        }

        // Still ACKNOWLEDGED only when the coin flip above kept it there; OPEN and partial fills
        // leave the FIX status unchanged.
        if (order.getStatus() == OrderState.ACKNOWLEDGED) {
            order.setFixOrderStatus(OrderStatus.NEW);
        }
        if (order.getStatus() == OrderState.COMPLETELY_FILLED) {
            order.setFixOrderStatus(OrderStatus.COMPLETELY_FILLED);
        }
        if (order.getStatus() == OrderState.CANCELLED) {
            order.setFixOrderStatus(OrderStatus.CANCELED);
        }
        if (order.getStatus() == OrderState.REJECTED) {
            order.setFixOrderStatus(OrderStatus.REJECTED);
        }

        order.setWorkingQuantity(genRandomNumber());
        // Adds a whole number from 0 to 9 to the executed quantity through BigDecimal, so "12.5"
        // plus 3 becomes "15.5".
        order.setTotalExecutedQuantity(new BigDecimal(order.getTotalExecutedQuantity()).add(BigDecimal.valueOf(rand.nextInt(10))).toPlainString());
        order.setUpdateTime(System.currentTimeMillis());

        // The whole history is regenerated rather than appended to.
        return generateHistory(order, orderDetails);
    }

    /**
     * Wraps a new order together with its first random history.
     */
    private OrderDetailsDto newDetails(OrderDto orderDto) {

        OrderDetailsDto detailsDto = new OrderDetailsDto();
        detailsDto.setOrderDto(orderDto);

        return generateHistory(orderDto, detailsDto);
    }

    /**
     * Uniform pick among the AlgoOrderType names.
     */
    private String getDestination() {
        return AlgoOrderType.values()[rand.nextInt(AlgoOrderType.values().length)].toString();
    }

    /**
     * Replaces the details' history string with a freshly formatted random one; the second
     * argument to formatHistory is the larger of the entry count and a random number below 100.
     * Generating the entries can publish trades.
     */
    private OrderDetailsDto generateHistory(OrderDto orderDto, OrderDetailsDto detailsDto) {
        Deque<AppendableEntryBuilder> fakeHistory = newOrderHistory(orderDto);
        detailsDto.setHistory(OrderDtoConverter.formatHistory(fakeHistory, Math.max(fakeHistory.size(), rand.nextInt(100))).toString());
        return detailsDto;
    }

    /**
     * Pushes a finished order into the ring and evicts the order in the slot after it, the oldest
     * one, from both the orders map and the MRU list. Trace: at position 4999 the order goes to
     * slot 4999, the position wraps to 0, and slot 0's order is evicted. An evicted order stays in
     * the array until its slot is overwritten on the next call.
     */
    private void removeOrder(OrderDetailsDto orderDetails) {
        int insertPos = deadOrdersPos;
        ++deadOrdersPos;
        if (deadOrdersPos >= deadOrders.length) {
            deadOrdersPos = 0;
        }

        OrderDetailsDto deadOrder = deadOrders[deadOrdersPos];
        if (deadOrder != null) {
            FakeOrderDto order = (FakeOrderDto) deadOrder.getOrderDto();
            orders.remove(order.getCorrelationId());
            order.removeFromMRU();
        }

        deadOrders[insertPos] = orderDetails;
    }

    /**
     * Builds between 3 and 12 random entries in insertion order.
     */
    private Deque<AppendableEntryBuilder> newOrderHistory(OrderDto orderDto) {
        Deque<AppendableEntryBuilder>   entries                     = new ArrayDeque<>();
        int                             entryCount                  = rand.nextInt(MAX_HISTORY_UPDATE_COUNT) + 3;

        for (int i = 0; i < entryCount; i++) {
            entries.add(newOrderHistoryEntry(orderDto));
        }

        return entries;
    }

    /**
     * Appends one randomly typed message to a new builder. The five EntryType constants are drawn
     * uniformly; StateUpdate has no branch of its own and falls into the final branch, which
     * writes a cancel event.
     */
    private AppendableEntryBuilder newOrderHistoryEntry(OrderDto orderDto) {
        AppendableEntryBuilder result = new AppendableEntryBuilder();
        EntryType      entryType = newEntryType();
        if (entryType == EntryType.CancelRequest) {
            MutableOrderCancelRequest request = new MutableOrderCancelRequest();
            request.setOrderId(orderDto.getCorrelationId());
            request.setRequestId("REQUEST_ID");
            request.setReason("Canceled by MOCKUP");

            request.appendTo(result);
        } else if (entryType == EntryType.ReplaceRequest) {
            MutableOrderReplaceRequest request = new MutableOrderReplaceRequest();
            request.setOrderId(orderDto.getCorrelationId());
            request.setTimestamp(System.currentTimeMillis());
            request.setQuantity(getRandomDecimal());
            request.setDisplayQuantity(getRandomDecimal());
            request.setMinQuantity(getRandomDecimal());
            request.setLimitPrice(getRandomDecimal());
            request.setStopPrice(getRandomDecimal());
            request.setTimeInForce(TimeInForce.DAY);
            request.setOrderType(OrderType.LIMIT);
            request.setSourceId(AlphanumericCodec.encode(orderDto.getSource()));
            request.setExchangeId(AlphanumericCodec.encode(orderDto.getExchange()));
            request.setTraderId(orderDto.getTrader());
            request.setExpireTime(System.currentTimeMillis());
            request.setFlags(1);
            request.setSide(orderDto.getSide());
            request.setCurrency(AlphanumericCodec.encode(orderDto.getCurrency()));
            request.setDestinationId(AlphanumericCodec.encode(orderDto.getDestination()));
            request.setAccount(orderDto.getAccount());
            request.setExternalOrderId("EXTERNAL_ID");

            request.appendTo(result);
        } else if (entryType == EntryType.SubmitRequest) {
            MutableOrderNewRequest request = new MutableOrderNewRequest();
            request.setOrderId(orderDto.getCorrelationId());
            request.setTimestamp(System.currentTimeMillis());
            request.setQuantity(getRandomDecimal());
            request.setDisplayQuantity(getRandomDecimal());
            request.setMinQuantity(getRandomDecimal());
            request.setLimitPrice(getRandomDecimal());
            request.setStopPrice(getRandomDecimal());
            request.setTimeInForce(TimeInForce.DAY);
            request.setOrderType(OrderType.LIMIT);
            request.setSourceId(AlphanumericCodec.encode(orderDto.getSource()));
            request.setExchangeId(AlphanumericCodec.encode(orderDto.getExchange()));
            request.setTraderId(orderDto.getTrader());
            request.setExpireTime(System.currentTimeMillis());
            request.setFlags(1);
            request.setSide(orderDto.getSide());
            request.setCurrency(AlphanumericCodec.encode(orderDto.getCurrency()));
            request.setDestinationId(AlphanumericCodec.encode(orderDto.getDestination()));
            request.setAccount(orderDto.getAccount());

            request.appendTo(result);
        } else if (entryType == EntryType.Trade) {
            MutableOrderTradeReportEvent trade = new MutableOrderTradeReportEvent();
            trade.setSymbol("SYMBOL");
            trade.setEventId("EVENT " + TRADE_ID.incrementAndGet());
            trade.setSettlementDate(System.currentTimeMillis());
            trade.setOrderId(orderDto.getCorrelationId());
            trade.setTimestamp(System.currentTimeMillis());
            trade.setQuantity(getRandomDecimal());
            trade.setDisplayQuantity(getRandomDecimal());
            trade.setMinQuantity(getRandomDecimal());
            trade.setLimitPrice(getRandomDecimal());
            trade.setStopPrice(getRandomDecimal());
            trade.setTimeInForce(TimeInForce.DAY);
            trade.setOrderType(OrderType.LIMIT);
            trade.setSourceId(AlphanumericCodec.encode(orderDto.getSource()));
            trade.setExchangeId(AlphanumericCodec.encode(orderDto.getExchange()));
            trade.setTraderId(orderDto.getTrader());
            trade.setExpireTime(System.currentTimeMillis());
            trade.setSide(orderDto.getSide());
            trade.setCurrency(AlphanumericCodec.encode(orderDto.getCurrency()));
            trade.setDestinationId(AlphanumericCodec.encode(orderDto.getDestination()));
            trade.setAccount(orderDto.getAccount());
            trade.setTradePrice(getRandomDecimal());
            trade.setTradeQuantity(getRandomDecimal());
            trade.setTradeDate(System.currentTimeMillis());
            trade.setAggressorSide(rand.nextBoolean() ? AggressorIndicator.ORDER_INITIATOR_IS_AGGRESSOR :
                    AggressorIndicator.ORDER_INITIATOR_IS_PASSIVE);

            // Half of the trades carry a commission, a value below 0.01.
            if (rand.nextBoolean()) {
                trade.setCommission(Decimal64Utils.fromDouble(rand.nextDouble() / 100));
                trade.setCommissionCurrency(AlphanumericCodec.encode("USD"));
            }

            trade.setCounterPartySourceId(AlphanumericCodec.encode(orderDto.getSource()));
            trade.setCounterPartyOrderId(orderDto.getCorrelationId());

            trade.appendTo(result);

            // Reported under the order's own id, source and side; createTradeDto maps the
            // remaining fields.
            tradesService.newTradeEvent(createTradeDto(trade, orderDto.getCorrelationId(), orderDto.getSource(), orderDto.getSide()));
        } else {
            MutableOrderCancelEvent event = new MutableOrderCancelEvent();
            event.setOrderId(orderDto.getCorrelationId());
            event.setTimestamp(System.currentTimeMillis());
            event.setSequenceNumber(111);
            event.setReason("Canceled by MOCKUP");

            event.appendTo(result);
        }

        return result;
    }


    private String newEventType() {
        return OrderEvt.EventType.values()[rand.nextInt(OrderEvt.EventType.values().length)].toString();
    }

    /**
     * Each constant has equal odds.
     */
    private EntryType newEntryType() {
        return EntryType.values()[rand.nextInt(EntryType.values().length)];
    }


    /**
     * Creates 2 to 6 connectors named from "Connector 0" upward, each starting connected or
     * disconnected on a coin flip.
     */
    private
    synchronized
    void            initConnectors() {
        int count = rand.nextInt(5) + 2;
        for (int i = 0; i < count; i++) {
            String name = "Connector " + i;
            connectors.put(name, newSessionStatus(name));
        }
    }

    /**
     * On about 1 run in 100, flips 0 to 2 randomly picked connectors, possibly the same one twice,
     * and sends each new state; a flip back to connected clears the description.
     */
    private void modifyConnectors() {
        if (rand.nextInt(100) < 1) {
            List<SessionStatusDto> sessions = new ArrayList<>(connectors.values());
            int count = rand.nextInt(3);
            for (int i = 0; i < count; i++) {
                SessionStatusDto sessionStatusDto = sessions.get(rand.nextInt(sessions.size()));
                sessionStatusDto.setStatus(sessionStatusDto.getStatus() == SessionStatus.CONNECTED ?
                        SessionStatus.DISCONNECTED :
                        SessionStatus.CONNECTED);
                if (sessionStatusDto.getStatus() == SessionStatus.DISCONNECTED) {
                    sessionStatusDto.setDescription("Disconnected by fake service");
                } else {
                    sessionStatusDto.setDescription("");
                }
                eventsService.sendSessionStatus(sessionStatusDto);
            }
        }
    }

    /**
     * Disconnected sessions carry a failure description, connected ones a null description.
     */
    private SessionStatusDto newSessionStatus(String destination) {
        SessionStatus status = rand.nextBoolean() ? SessionStatus.CONNECTED : SessionStatus.DISCONNECTED;
        return new SessionStatusDto(destination,
                status,
                status == SessionStatus.DISCONNECTED ? "connections failed" : null);
    }

    /**
     * Counts per symbol every order in the map whose destination is in the given list, or all
     * orders for a null list. No status check is made, so finished orders still held in the map
     * are counted.
     */
    @Override
    public  synchronized  List<OrderTypeCounterDto> getActiveOrdersCounters(List<String> destinations) {
        Map<String, OrderTypeCounterDto> counters = new HashMap<>();

        for (OrderDetailsDto orderDetails : orders.values()) {
            OrderDto order = orderDetails.getOrderDto();
            if (destinations != null && !destinations.contains(order.getDestination())) {
                continue;
            }
            String symbol = order.getSymbol();

            OrderTypeCounterDto counter = counters.get(symbol);
            if (counter == null) {
                counter = new OrderTypeCounterDto(symbol, 0);
                counters.put(symbol, counter);
            }
            counter.increment();
        }

        return new ArrayList<>(counters.values());
    }

    /**
     * Returns the orders in the map that pass every filter built by getFilters; null arguments add
     * no restriction.
     */
    @Override
    public  synchronized  List<OrderDto>
    getActiveOrders(
            Instant                 from,
            Instant                 to,
            String                  symbol,
            String                  exchange,
            String                  trader,
            String                  account,
            String                  source,
            String                  destination
    ) {

        List<OrderDto> orderDtos = new ArrayList<>();
        List<Predicate<OrderDto>> filters = getFilters(from, to, symbol, exchange, trader, account, source, destination);

        for (OrderDetailsDto orderDetailsDto : orders.values()) {
            boolean accept = true;
            // Filters apply in order with AND logic and stop at the first failure; the
            // active-status check always comes first.
            for (int i = 0; i < filters.size(); i++) {
                if (!filters.get(i).test(orderDetailsDto.getOrderDto())) {
                    accept = false;
                    break;
                }
            }
            if (accept) {
                orderDtos.add(orderDetailsDto.getOrderDto());
            }
        }

        return orderDtos;
    }

    /**
     * Time bounds compare the update time in epoch milliseconds and are inclusive at both ends;
     * text fields are matched with CharSequenceUtil.equals.
     */
    private List<Predicate<OrderDto>> getFilters(Instant from, Instant to, String symbol, String exchange, String trader, String account, String source, String destination) {
        List<Predicate<OrderDto>> filters = new ArrayList<>();

        filters.add(order -> order.getStatus().isActive());
        if (from != null) {
            final long fromMs = from.toEpochMilli();
            filters.add(order -> order.getUpdateTime() >= fromMs);
        }

        if (to != null) {
            final long toMS = to.toEpochMilli();
            filters.add(order -> order.getUpdateTime() <= toMS);
        }

        if (symbol != null) {
            filters.add(order -> CharSequenceUtil.equals(order.getSymbol(), symbol));
        }

        if (exchange != null) {
            filters.add(order -> CharSequenceUtil.equals(order.getExchange(), exchange));
        }

        if (trader != null) {
            filters.add(order -> CharSequenceUtil.equals(order.getTrader(), trader));
        }

        if (account != null) {
            filters.add(order -> CharSequenceUtil.equals(order.getAccount(), account));
        }

        if (source != null) {
            filters.add(order -> CharSequenceUtil.equals(order.getSource(), source));
        }

        if (destination != null) {
            filters.add(order -> CharSequenceUtil.equals(order.getDestination(), destination));
        }
        return filters;
    }

    /**
     * Walks the MRU list from the newest entry and returns up to RECENT_ORDERS_COUNT orders,
     * optionally only those with the given destination; modified flags are left untouched.
     */
    @Override
    public synchronized List<OrderDto> getRecentOrders(String destination) {
        Predicate<FakeOrderDto> filter = null;

        if (destination != null) {
            filter = (order) -> CharSequenceUtil.equals(order.getDestination(), destination);
        }

        return listRecentOrders(false, RECENT_ORDERS_COUNT, filter);
    }

    /**
     * Returns the order with rootId followed by all its descendants; rootSource is not used in the
     * lookup.
     */
    @Override
    public synchronized List<OrderDto> getAlgoHierarchy(
            String  rootSource,
            String  rootId
    ) {
        List<OrderDto> algoOrders   = new ArrayList<>();
        OrderDetailsDto details = orders.get(rootId);
        if (details != null) {
            algoOrders.add(details.getOrderDto());
            algoOrders.addAll(collectChildren((FakeOrderDto)details.getOrderDto()));
        }
        return algoOrders;
    }

    /**
     * Lists the order's direct children first and then appends each child's subtree in turn, so
     * children [a, b] give a, b, a's subtree, then b's subtree.
     */
    private List<OrderDto> collectChildren(FakeOrderDto order) {
        List<OrderDto> orders = new ArrayList<>(order.getChildren());
        order.getChildren().forEach(c -> orders.addAll(collectChildren(c)));
        return orders;
    }

    /**
     * On a coin flip returns null whatever the id; otherwise looks the id up in the map. Source is
     * not used.
     */
    @Override
    public synchronized OrderDto getOrder(
            String  source,
            String  id
    ) {
        if (ThreadLocalRandom.current().nextBoolean()) {
           return null;
        }
        OrderDetailsDto orderDetails = orders.get(id);
        if (orderDetails != null) {
            return orderDetails.getOrderDto();
        }
        return null;
    }

    /**
     * Goes through getOrder, so it shares its random null, then climbs parent links to the top of
     * the tree.
     */
    @Override
    public synchronized OrderDto getRootOrder(
            String  source,
            String  id
    ) {
        FakeOrderDto order = (FakeOrderDto) getOrder(source, id);

        while (order != null && order.getParent() != null) {
            order = order.getParent();
        }

        return order;
    }

    /**
     * Does not look up the given order: it creates 0 to 9 new random orders through newOrder,
     * which places them in the simulated trees but not in the map and fires no callbacks.
     */
    @Override
    public  synchronized  List<OrderDto>
    getChildren(
        String  source,
        String  id
    ) {

        List<OrderDto> orderDtos = new ArrayList<>();
        int            childCount = rand.nextInt(10);
        while (childCount-- > 0) {
            orderDtos.add(newOrder().getOrderDto());
        }

        return orderDtos;
    }

    /**
     * A one-element list for a known id with an order, otherwise a new empty list.
     */
    @Override
    public synchronized List<OrderDto> getOrders(String id) {
        OrderDetailsDto result = orders.get(id);
        if (result != null && result.getOrderDto() != null) {
            return Collections.singletonList(result.getOrderDto());
        }

        return new ArrayList<>();
    }

    @Override
    public synchronized List<OrderDto> getOrders(Instant from, Instant to) {
        return getActiveOrders(from, to, null, null, null, null, null, null);
    }

    /**
     * An id takes precedence over every other argument. With no time bounds, the recent list
     * filtered by the first destination only is returned. With a bound, destinations are not used
     * and active orders in that range are returned.
     */
    @Override
    public synchronized  List<OrderDto> getOrders(List<String> destinations, String id, Instant from, Instant to) {
        if (id != null) {
            return getOrders(id);
        }

        if (from == null && to == null) {
            return getRecentOrders(destinations != null ? destinations.get(0) : null);
        }

        return getOrders(from, to);
    }

    /**
     * Like getOrder, returns null on a coin flip whatever the id.
     */
    @Override
    public synchronized OrderDetailsDto   getOrderDetails(
            String  source,
            String  id
    ) {
        if (ThreadLocalRandom.current().nextBoolean()) {
            return null;
        }
        return orders.get(id);
    }

    /**
     * Creates a random order, overwrites its trading fields from the request, registers it and
     * reports it to the algo service while still holding the lock. Tree position and history come
     * from newOrder, so they don't reflect the request, and fields the request lacks, such as
     * exchange and currency, keep their random values.
     */
    @Override
    public synchronized OrderIdentifierDto placeOrder(
            Principal user,
            PlaceOrderDto dto) {
        OrderDetailsDto details = newOrder();

        OrderDto order = details.getOrderDto();

        order.setSource(dto.getSource());
        order.setDestination(dto.getDestination());
        order.setWorkingQuantity(dto.getQuantity());
        order.setRemainingQuantity(dto.getQuantity());
        order.setType(dto.getOrderType());
        order.setLimitPrice(dto.getLimitPrice());
        order.setStopPrice(dto.getStopPrice());
        order.setAccount(dto.getAccount());
        order.setTrader(dto.getTrader());
        order.setSymbol(dto.getSymbol());
        order.setSide(dto.getSide());
        order.setModuleKey(dto.getModuleKey());
        order.setPortfolioKey(dto.getPortfolioKey());

        orders.put(order.getCorrelationId(), details);
        onOrderStateChanged(order);
        onOrderDetailsChanged(details);
        onNewOrder(details);

        OrderDto rootOrder = getRoot(order);
        algoOrdersService.orderStateChanged(rootOrder.getSource(), rootOrder.getCorrelationId(), order);
        return new OrderIdentifierDto(order.getSource(), order.getCorrelationId());
    }

    /**
     * Echoes the request's identifiers without changing any order.
     */
    @Override
    public OrderIdentifierDto modifyOrder(Principal user, PlaceOrderDto dto) {
        return new OrderIdentifierDto(dto.getSource(), dto.getOrderId());
    }

    /**
     * Unknown ids are skipped, so the result can be shorter than the input.
     */
    @Override
    public synchronized  List<OrderDto> discardOrders(Principal user, OrderIdentifierDto[] orderIdentifiers) {
        List<OrderDto> orders = new ArrayList<>();
        for (OrderIdentifierDto orderIdentifier : orderIdentifiers) {
            OrderDto orderDto = cancelOrder(orderIdentifier);
            if (orderDto != null) {
                orders.add(orderDto);
            }
        }

        return orders;
    }

    /**
     * Sets CANCELLED and CANCELED on a known order whatever its current state; MRU position,
     * modified flag, counters and dead ring are left as they are.
     */
    private OrderDto cancelOrder(OrderIdentifierDto orderIdentifier) {
        OrderDetailsDto orderDetails = orders.get(orderIdentifier.getId());
        if (orderDetails != null) {
            orderDetails.getOrderDto().setStatus(OrderState.CANCELLED);
            orderDetails.getOrderDto().setFixOrderStatus(OrderStatus.CANCELED);
            return orderDetails.getOrderDto();
        }

        return null;
    }

    @Override
    public synchronized  List<OrderDto> cancelOrders(Principal user, OrderIdentifierDto[] orderIdentifiers) {
        List<OrderDto> orders = new ArrayList<>();
        for (OrderIdentifierDto orderIdentifier : orderIdentifiers) {
            OrderDto orderDto = cancelOrder(orderIdentifier);
            if (orderDto != null) {
                orders.add(orderDto);
            }
        }

        return orders;
    }

    /**
     * Cancels every active order in the map and marks it modified, so a flush can include it when
     * it falls among the first RECENT_ORDERS_COUNT flagged entries of the MRU list.
     */
    @Override
    public synchronized void cancelAllOrders(Principal user) {
        orders.forEach((correlationId, order) -> {
            FakeOrderDto fakeOrderDto = (FakeOrderDto) order.getOrderDto();
            if (fakeOrderDto.getStatus().isActive()) {
                fakeOrderDto.setStatus(OrderState.CANCELLED);
                fakeOrderDto.setFixOrderStatus(OrderStatus.CANCELED);
                fakeOrderDto.isModified = true;
            }
        });
    }

    /**
     * Returns a copy of the global status, so changes by callers don't reach it.
     */
    @Override
    public synchronized TradingStatusDto getTradingStatus() {
        return new TradingStatusDto(tradingStatusDto.getTradingStatus(), tradingStatusDto.getHaltReason());
    }

    @Override
    public synchronized TradingStatusDto getTradingStatus(String projectionPath) {
        // the global status object itself, so that halt/resume affect order generation
        if (CharSequenceUtil.isEmptyOrNull(projectionPath)) return this.tradingStatusDto;

        // An unknown projection path gets a new RESUMED status that is stored and reused on later
        // calls.
        TradingStatusDto tradingStatusDto = tradingStatuses.get(projectionPath);
        if (tradingStatusDto == null) {
            tradingStatusDto = new TradingStatusDto(TradingStatus.RESUMED, null);
            tradingStatuses.put(projectionPath, tradingStatusDto);
        }
        return tradingStatusDto;
    }

    /**
     * Null for an unknown connector name.
     */
    @Override
    public synchronized SessionStatusDto  getSessionStatus(String destination) {
        return connectors.get(destination);
    }

    /**
     * The list is new, but the DTOs in it are the live objects that modifyConnectors changes.
     */
    @Override
    public synchronized List<SessionStatusDto> getSessionStatuses() {
        return new ArrayList<>(connectors.values());
    }

    /**
     * Statistics count the order under its type name, or under its destination for CUSTOM orders.
     */
    private void onNewOrder(OrderDetailsDto orderDetails) {
        ++totalOrders;
        ++activeOrders;
        statisticsService.incrementOrderTypeCounter(getOrderType(orderDetails));
    }

    /**
     * Called only when updateOrders sees an order reach a final state.
     */
    private void onOrderRemoved(OrderDetailsDto orderDetails) {
        --activeOrders;
        if (orderDetails.getOrderDto().getStatus() == OrderState.REJECTED) {
            ++rejectsCount;
        }
    }

    /**
     * Moves the order to the MRU head, flags it for flush and raises the pending-change count.
     */
    private void onOrderStateChanged(OrderDto order) {
        refreshMRU((FakeOrderDto) order);
        ++ordersCount;
    }

    /**
     * Climbs parent links for simulated orders; any other OrderDto counts as its own root.
     */
    private OrderDto getRoot(OrderDto order) {
        if (order instanceof FakeOrderDto) {
            FakeOrderDto fakeOrder = (FakeOrderDto) order;
            while (fakeOrder != null && fakeOrder.getParent() != null) {
                fakeOrder = fakeOrder.getParent();
            }
            return fakeOrder;
        }

        return order;
    }

    private String  getOrderType(OrderDetailsDto order) {
        OrderType type = order.getOrderDto().getType();
        if (type == OrderType.CUSTOM) {
            return order.getOrderDto().getDestination();
        }

        return type.name();
    }

    private void onOrderDetailsChanged(OrderDetailsDto orderDetailsDto) {}

    /**
     * Risk tables and kill switches aren't simulated; this call and the next always throw.
     */
    @Override
    public void updateRiskTable(Principal principal, RiskUpdateRequest request) {
        throw new UnsupportedOperationException("Update risk table is not supported");
    }

    @Override
    public void requestServiceKillSwitch(Principal principal, ServiceKillSwitchRequest request) {
        throw new UnsupportedOperationException("Update service kill switch is not supported");
    }

    /**
     * Halting the global status stops updateOrders and broadcasts the reason with the user's name;
     * a projection status only records the halt.
     */
    @Override
    public synchronized void haltTrading(Principal user, String projectionPath) {
        TradingStatusDto tradingStatusDto = getTradingStatus(projectionPath);
        tradingStatusDto.setTradingStatus(TradingStatus.HALTED);
        String reason = "Trading halted by " + user.getName();
        tradingStatusDto.setHaltReason(reason);
        if (CharSequenceUtil.isEmptyOrNull(projectionPath)) {
            eventsService.sendTradingHalted(reason);
        }
    }

    /**
     * Mirror of haltTrading; the halt reason becomes an empty string.
     */
    @Override
    public synchronized void resumeTrading(Principal user, String projectionPath) {
        TradingStatusDto tradingStatusDto = getTradingStatus(projectionPath);
        tradingStatusDto.setTradingStatus(TradingStatus.RESUMED);
        tradingStatusDto.setHaltReason("");
        if (CharSequenceUtil.isEmptyOrNull(projectionPath)) {
            eventsService.sendTradingResumed();
        }
    }

    /**
     * Locks the list itself, so subscription changes don't contend with the instance lock.
     */
    @Override
    public void subscribe(NotificationsSubscriber subscriber) {
        synchronized (notificationsSubscribers) {
            notificationsSubscribers.add(subscriber);
        }
    }

    @Override
    public void unsubscribe(NotificationsSubscriber subscriber) {
        synchronized (notificationsSubscribers) {
            notificationsSubscribers.remove(subscriber);
        }
    }

    @Override
    public void adjustPosition(Principal user, String projectionPath, @Decimal long amount, boolean isRelativeAdjustment) {

    }

    /**
     * Maps a generated trade report onto a TradeDto. The destination field is filled from the
     * exchange id, the counterparty is a fixed text, and the source is encoded with
     * AlphanumericCodec.
     */
    private TradeDto createTradeDto(OrderTradeReportEvent event, CharSequence id, CharSequence source, Side side) {
        TradeDto trade = new TradeDto();
        trade.setOrderId(id);
        trade.setSource(AlphanumericCodec.encode(source));
        trade.setExecutionId(event.getEventId());
        trade.setCounterparty("SOME:FAKEORDERID");
        trade.setSide(side);
        trade.setFillQuantity(event.getTradeQuantity());
        trade.setFillPrice(event.getTradePrice());
        trade.setSymbol(event.getSymbol());
        trade.setExchange(event.getExchangeId());
        trade.setDestination(event.getExchangeId());
        trade.setOriginalTime(event.getTimestamp());
        trade.setSettlementDate(event.getSettlementDate());
        trade.setTradeDate(event.getTradeDate());
        trade.setSequenceNumber(event.getSequence());
        trade.setMessageType(TradeDto.MessageType.REPORT);
        trade.setCommission(event.getCommission());
        trade.setCommissionCurrency(event.getCommissionCurrency());

        return trade;
    }

    /**
     * Walks the MRU list newest first and collects at most count orders. With onlyModified,
     * unflagged orders are skipped and each visited flagged order has its flag cleared, even when
     * the filter then rejects it. The visitor returns true to stop once count is reached.
     */
    private List<OrderDto> listRecentOrders(boolean onlyModified, int count, Predicate<FakeOrderDto> filter) {
        List<OrderDto> orders = new ArrayList<>();
        iterateRecentOrders(order -> {
            if (onlyModified) {
                if (!order.isModified) {
                    return true;
                }
                order.isModified = false;
            }
            if (filter == null || filter.test(order)) {
                orders.add(order);
            }
            return orders.size() >= count;
        });
        return orders;
    }

    /**
     * Steps from lastOrder along next links, reaching older orders each time; returns true when
     * the visitor stopped the walk.
     */
    private boolean iterateRecentOrders(Predicate<FakeOrderDto> visitor) {
        for (FakeOrderDto order = lastOrder; order != null; order = order.next) {
            if (visitor.test(order)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the order to the MRU head unless it is already there, and sets its modified flag in
     * both cases.
     */
    private void refreshMRU(FakeOrderDto order) {
        if (lastOrder != order) {
            order.removeFromMRU();
            insertToMRU(order);
        }

        order.isModified = true;
    }

    /**
     * Links the order in front of the current head and makes it the new head; the trailing
     * refreshMRU finds it already at the head, so it only sets the flag.
     */
    private void insertToMRU(FakeOrderDto order) {
        if (lastOrder != null && lastOrder != order) {
            order.insertBefore(lastOrder);
        }

        lastOrder = order;
        refreshMRU(lastOrder);
    }

    /**
     * Kinds of history entry, drawn uniformly by newEntryType.
     */
    enum EntryType {
        CancelRequest,
        ReplaceRequest,
        SubmitRequest,
        StateUpdate,
        Trade
    }

    private static class FakeOrderDto extends OrderDto {
        @JsonIgnore
        private FakeOrderDto            prev;

        @JsonIgnore
        private FakeOrderDto            next;

        @JsonIgnore
        private FakeOrderDto            parent;

        @JsonIgnore
        private List<FakeOrderDto>      children = new ArrayList<>();

        @JsonIgnore
        public  boolean                isModified;

        /**
         * Sets only the two links between this order and nextOrder; this order's prev is left
         * untouched, so it has to be unlinked first.
         */
        void insertBefore(FakeOrderDto nextOrder) {
            nextOrder.prev = this;
            this.next = nextOrder;
        }

        /**
         * Joins the neighbours to each other and clears the order's own links; on an unlinked
         * order nothing changes.
         */
        void removeFromMRU() {
            if (prev != null) {
                prev.next = next;
            }
            if (next != null) {
                next.prev = prev;
            }
            next = null;
            prev = null;
        }

        public void setParent(FakeOrderDto order) {
            parent = order;
        }

        public FakeOrderDto getParent() {
            return parent;
        }

        public void addChild(FakeOrderDto order) {
            children.add(order);
        }

        public void removeChild(FakeOrderDto order) {
            children.remove(order);
        }

        /**
         * Returns the live list, so size checks by callers see additions made through addChild.
         */
        public List<FakeOrderDto> getChildren() {
            return children;
        }
    }
}
