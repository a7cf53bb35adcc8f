/*
 * Connects the monitor to the trading backend. The constructor builds an EmberBackendState from
 * the configured settings and the timebase. Query methods walk that state, convert each matching
 * backend order into a DTO and return the list, while user actions such as placing, cancelling or
 * changing risk go to the backend with the caller's Principal. The class also registers itself as
 * the backend's event listener, turning order changes, halts, kill switches and session changes
 * into pushes through EventsService. A scheduled flush sends recently modified orders, and
 * kill-switch notifications are kept in a bounded history that is replayed to each new subscriber.
 */
package lansaren.ember.monitor.impl.services;

import com.epam.deltix.dfp.Decimal;
import com.typesafe.config.Config;

import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.backend.BackendOrder;
import lansaren.ember.backend.EmberBackendState;
import lansaren.ember.backend.EventsListener;
import lansaren.ember.backend.RiskTableObserver;
import lansaren.ember.backend.ServiceObserver;
import lansaren.ember.message.risk.KillSwitchAction;
import lansaren.ember.message.risk.KillSwitchEvent;
import lansaren.ember.message.risk.RiskUpdateRequest;
import lansaren.ember.message.service.ServiceKillSwitchRequest;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.message.trade.MutableOrderReplaceRequest;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderTradeEvent;
import lansaren.ember.message.trade.SessionStatusEvent;
import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.ember.monitor.impl.models.converters.OrderDtoConverter;
import lansaren.ember.monitor.impl.models.converters.PlaceOrderDtoConverter;
import lansaren.ember.monitor.impl.models.dto.NotificationDto;
import lansaren.ember.monitor.impl.models.dto.OrderDetailsDto;
import lansaren.ember.monitor.impl.models.dto.OrderDto;
import lansaren.ember.monitor.impl.models.dto.OrderIdentifierDto;
import lansaren.ember.monitor.impl.models.dto.OrderTypeCounterDto;
import lansaren.ember.monitor.impl.models.dto.PlaceOrderDto;
import lansaren.ember.monitor.impl.models.dto.SessionStatusDto;
import lansaren.ember.monitor.impl.models.dto.TradingStatus;
import lansaren.ember.monitor.impl.models.dto.TradingStatusDto;
import lansaren.ember.monitor.impl.providers.ConfigProvider;
import lansaren.ember.monitor.impl.providers.TimebaseProvider;
import lansaren.ember.monitor.impl.services.users.TraderNameResolver;
import lansaren.ember.service.data.Order;
import lansaren.ember.service.engine.EngineSecurityMetadataService;
import lansaren.ember.service.oms.position.observer.PositionObserver;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.util.collections.CharSequenceToObjectMap;

import java.security.Principal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Profile("default")
public class BackendServiceImpl implements BackendService, EventsListener {
    private static final Log LOGGER = LogFactory.getLog(BackendServiceImpl.class);
    private static final Log RISK_LOGGER = LogFactory.getLog("lansaren.ember.risk");
    /**
     * Delay in milliseconds between the end of one flushOrders run and the start of the next.
     */
    private static final long FLUSH_MS = 1000L;

    private final EventsService eventsService;
    private final StatisticsService statisticsService;
    private final TradesService tradesService;
    /**
     * Not final because it is injected through setAlgoOrdersService after construction;
     * onOrderStateChanged reads it, so it must be set before backend events are handled.
     */
    private AlgoOrdersService algoOrdersService;
    private final EmberBackendState emberBackend;
    private final TraderNameResolver traderNameResolver;

    private final List<NotificationsSubscriber> notificationsSubscribers = new ArrayList<>();
    /**
     * Caps both the kept notification history and the number of DTOs any single recent-orders walk
     * returns.
     */
    private static final int MAX_NOTIFICATIONS = 50;
    /**
     * Oldest first; trimmed in onKillSwitchEvent and replayed in subscribe, always while holding
     * the notificationsSubscribers lock.
     */
    private final LinkedList<NotificationDto> recentNotifications = new LinkedList<>();

    @Autowired
    public BackendServiceImpl(ConfigProvider configProvider,
        TimebaseProvider timebaseProvider, EventsService eventsService, StatisticsService statisticsService, TradesService tradesService,
        TraderNameResolver traderNameResolver)
    {
        final Config config = configProvider.get();
        final DXTickDB timebase = timebaseProvider.get();
        this.eventsService = eventsService;
        this.statisticsService = statisticsService;
        this.tradesService = tradesService;
        // The backend state is owned here: created in the constructor, opened by open() and closed
        // in close().
        this.emberBackend = new EmberBackendState(config, timebase);
        // Registering before open() lets this object receive order, halt, kill-switch and session
        // callbacks from the moment the backend starts.
        this.emberBackend.addOrdersListener(this);
        this.traderNameResolver = traderNameResolver;
    }

    @Override
    public EngineSecurityMetadataService getSecurityMetadataService() {
        return emberBackend.getSecurityMetadataService();
    }

    @Autowired
    public void setAlgoOrdersService(AlgoOrdersService algoOrdersService) {
        this.algoOrdersService = algoOrdersService;
    }


    @Override
    public RiskTableObserver getRiskObserver() {
        return emberBackend.getRiskObserver();
    }

    @Override
    public PositionObserver getPositionObserver() {
        return emberBackend.getPositionObserver();
    }

    @Override
    public ServiceObserver getServiceObserver() {
        return emberBackend.getServiceObserver();
    }

    /**
     * Spring publishes this event once the context is refreshed, after constructor and setter
     * injection, so open() runs with algoOrdersService already set.
     */
    @EventListener
    public void onApplicationEvent(ContextRefreshedEvent event) {
        open();
    }

    public void open() {
        emberBackend.open();

        LOGGER.info().append("Backend service started.").commit();
    }

    /**
     * With fixedDelay each run starts FLUSH_MS after the previous one finishes, so runs of this
     * method never overlap.
     */
    @Scheduled(fixedDelay = FLUSH_MS)
    public void flushOrders() {
        // Passing true clears the modified flag of each order visited, so a change is pushed once;
        // orders beyond the cap keep their flag and go out on a later flush.
        List<OrderDto> orders = listRecentOrders(true, null);

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace().append("Flush recent order updates: ")
                    .append(orders.size()).append(" orders").commit();
        }
        // Nothing is sent on an idle tick.
        if (orders.size() > 0)
            eventsService.sendRecentOrders(orders);
    }

    @PreDestroy
    public void close() {
        CloseHelper.close(emberBackend);
    }

    /**
     * A set gives quick membership tests while walking active orders; duplicate names collapse to
     * one id.
     */
    private HashSet<Long> encodeDestinations(List<String> destinations) {
        HashSet<Long> destinationIds = new HashSet<>(destinations.size());
        for (String destination : destinations) {
            destinationIds.add(AlphanumericCodec.encode(destination));
        }
        return destinationIds;
    }

    @Override
    public List<OrderTypeCounterDto> getActiveOrdersCounters(List<String> destinations) {
        // null means no destination filter; an empty list yields no counters because no order can
        // match.
        HashSet<Long> destinationIds = destinations == null ? null : encodeDestinations(destinations);

        CharSequenceToObjectMap<OrderTypeCounterDto> counters = new CharSequenceToObjectMap<>();

        // The first order seen for a symbol creates a counter at 0 and every match increments it,
        // so three active orders in one symbol give one entry with count 3. The callback never
        // returns true, the value listRecentOrders uses to end a walk early.
        emberBackend.iterateActiveOrders((order, cookie) -> {
            if (destinationIds == null || destinationIds.contains(order.getDestinationId())) {
                CharSequence symbol = order.getSymbol();
                OrderTypeCounterDto counter = counters.get(symbol);
                if (counter == null) {
                    counter = new OrderTypeCounterDto(symbol.toString(), 0L);
                    counters.put(symbol, counter);
                }
                counter.increment();
            }
            return false;
        }, null);

        return new ArrayList<>(counters.values());
    }

    @Override
    public List<OrderDto> getActiveOrders(Instant from, Instant to, final String symbol, final String exchange, String trader, final String account,
                                          final String source, final String destination)
    {
        List<OrderDto> orders = new ArrayList<>();
        // Built once per request; every non-null argument narrows the result.
        Predicate<BackendOrder> filter = getFilter(from, to, symbol, exchange, trader, account, source, destination);

        emberBackend.iterateActiveOrders((order, cookie) -> {
            if (filter.test(order))
                orders.add(OrderDtoConverter.convert(new OrderDto(), order, traderNameResolver));
            return false;
        }, null);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug().append("Requested list of active orders. ")
                    .append("Returned ").append(orders.size()).append(" orders").commit();
        }

        return orders;
    }

    /**
     * Logical AND of its predicates, stopping at the first one that rejects; an empty list accepts
     * every order.
     */
    private static class OrderFilter implements Predicate<BackendOrder> {

        private final List<Predicate<BackendOrder>> filters;

        public OrderFilter(List<Predicate<BackendOrder>> filters) {
            this.filters = filters;
        }

        @Override
        public boolean test(BackendOrder backendOrder) {
            for (Predicate<BackendOrder> filter : filters) {
                if (!filter.test(backendOrder))
                    return false;
            }
            return true;
        }
    }

    /**
     * Adds one predicate per non-null argument, so callers pass null to leave a field unfiltered.
     * Times are compared to the order's update timestamp in epoch milliseconds, inclusive at both
     * ends: with from=10:00:00 and to=10:05:00, an order updated at exactly 10:05:00 is kept.
     * Symbol, trader and account are compared as text, while exchange, source and destination are
     * compared as alphanumeric-encoded longs.
     */
    private Predicate<BackendOrder> getFilter(Instant from, Instant to, final String symbol, final String exchange, String trader, final String account,
                     final String source, final String destination)
    {
        final List<Predicate<BackendOrder>> filters = new ArrayList<>();

        if (from != null) {
            final long fromMs = from.toEpochMilli();
            filters.add(order -> order.getUpdateTimestamp() >= fromMs);
        }
        if (to != null) {
            final long toMs = to.toEpochMilli();
            filters.add(order -> order.getUpdateTimestamp() <= toMs);
        }
        if (symbol != null)
            filters.add(order -> CharSequenceUtil.equals(order.getSymbol(), symbol));
        // The name is encoded again on each test, once per order visited.
        if (exchange != null)
            filters.add(order -> order.getExchangeId() == AlphanumericCodec.encode(exchange));
        if (trader != null)
            filters.add(order -> CharSequenceUtil.equals(order.getTrader(), trader));
        if (account != null)
            filters.add(order -> CharSequenceUtil.equals(order.getAccount(), account));
        if (source != null)
            filters.add(order -> order.getSourceId() == AlphanumericCodec.encode(source));
        if (destination != null)
            filters.add(order -> order.getDestinationId() == AlphanumericCodec.encode(destination));

        return new OrderFilter(filters);
    }

    @Override
    public List<OrderDto> getRecentOrders(String destination) {
        Predicate<BackendOrder> filter = null;

        // Without a destination the filter stays null and listRecentOrders accepts every recent
        // order, still capped at MAX_NOTIFICATIONS.
        if (destination != null) {
            long destinationId = destination == null ? 0 : AlphanumericCodec.encode(destination);
            filter = order -> order.getDestinationId() == destinationId;
        }

        // false leaves the modified flags alone, so this query does not take updates away from
        // flushOrders.
        List<OrderDto> orders = listRecentOrders(false, filter);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug().append("Requested list of recent orders for ")
                    .append(destination == null ? " all destinations" : destination)
                    .append("Returned ").append(orders.size()).append(" orders").commit();
        }

        return orders;
    }

    @Override
    public List<OrderDto> getAlgoHierarchy(String rootSource, String rootId) {
        List<OrderDto> orders = new ArrayList<>();

        // Each order the backend reports for the hierarchy rooted at rootSource:rootId is
        // converted and appended in the order it is visited.
        emberBackend.iterateOrderHierarchy(rootSource, rootId, (order) -> {
            orders.add(OrderDtoConverter.convert(order, traderNameResolver));
        });

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug().append("Requested list of algo orders hierarchy: ")
                    .append(rootSource).append(":").append(rootId)
                    .append(". Returned ").append(orders.size()).append(" orders").commit();
        }

        return orders;
    }

    /**
     * Walks recent orders and collects up to MAX_NOTIFICATIONS DTOs that pass filter, where null
     * accepts all. With onlyModified, the walk ends at the first order whose isModified flag is
     * clear. Each visited modified order has its flag cleared even if the filter then rejects it.
     * Example: with 70 modified orders and no filter, 50 DTOs are returned and the 20 orders not
     * visited stay flagged.
     */
    private List<OrderDto> listRecentOrders(boolean onlyModified, Predicate<BackendOrder> filter) {
        List<OrderDto> orders = new ArrayList<>();

        emberBackend.iterateRecentOrders((order, cookie) -> {
            if (onlyModified) {
                if (!order.isModified)
                    return true;  // Hint Iterator to stop iterations
                order.isModified = false;
            }
            if (filter == null || filter.test(order))
                orders.add(OrderDtoConverter.convert(new OrderDto(), order, traderNameResolver));

            // Checked after each visited order, so the walk stops as soon as the 50th DTO is
            // added.
            return orders.size() >= MAX_NOTIFICATIONS;   // Limit number of returned orders.
        }, null);

        return orders;
    }

    @Override
    public OrderDto getOrder(String source, String id) {
        // An invalid or empty source returns null without touching the backend; the boolean from
        // find decides between the filled DTO and null.
        if (AlphanumericCodec.isValidAndNotEmpty(source)) {
            OrderDto orderDto = new OrderDto();
            if (emberBackend.find(source, id, order -> OrderDtoConverter.convert(orderDto, order, traderNameResolver))) {
                return orderDto;
            }
        }
        return null;
    }

    @Override
    public OrderDto getRootOrder(String source, String id) {
        if (AlphanumericCodec.isValidAndNotEmpty(source)) {
            OrderDto orderDto = new OrderDto();
            boolean found = emberBackend.find(source, id, order -> {
                // An order with no root is treated as its own root, so asking about a top-level
                // order returns that same order.
                BackendOrder root = order.getRoot();
                if (root == null) {
                    root = order;
                }
                OrderDtoConverter.convert(orderDto, root, traderNameResolver);
            });
            if (found) {
                return orderDto;
            }
        }
        return null;
    }

    @Override
    public List<OrderDto> getOrders(String id) {
        List<OrderDto> orders = new ArrayList<>();
        // No source is given, so several orders can match one id; when none matches, the list
        // stays empty.
        emberBackend.findAll(id, (order) -> {
            orders.add(OrderDtoConverter.convert(new OrderDto(), order, traderNameResolver));
        });

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug().append("Requested list of orders with id ")
                    .append(id).append(".")
                    .append("Returned ").append(orders.size()).append(" orders").commit();
        }

        return orders;
    }

    @Override
    public synchronized List<OrderDto> getOrders(Instant from, Instant to) {
        List<OrderDto> orders = new ArrayList<>();
        emberBackend.findAll(from, to, (order) -> {
            orders.add(OrderDtoConverter.convert(new OrderDto(), order, traderNameResolver));
        });

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug().append("Requested list of orders issued between ").append(from).append(" and ")
                    .append(" to ").append(to).append("\n")
                    .append("Returned ").append(orders.size()).append(" orders").commit();
        }

        return orders;
    }

    /**
     * Picks one of three lookups. A non-null id wins and ignores destinations and times. With
     * neither from nor to, it returns the capped recent-order list, filtered by destination when
     * destinations are given. Otherwise it searches by time range and destination ids, passing
     * null ids when destinations is null.
     */
    @Override
    public synchronized List<OrderDto> getOrders(List<String> destinations, String id, Instant from, Instant to) {
        if (id != null) {
            List<OrderDto> orders = new ArrayList<>();
            emberBackend.findAll(id, (order) -> {
                orders.add(OrderDtoConverter.convert(new OrderDto(), order, traderNameResolver));
            });
            return orders;
        }

        if (from == null && to == null) {
            Predicate<BackendOrder> filter = null;
            if (destinations != null) {
                List<Long> destinationIds = encode(destinations);
                // Linear scan of the encoded ids for each order visited.
                filter = order -> destinationIds.contains(order.getDestinationId());
            }

            List<OrderDto> orders = listRecentOrders(false, filter);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug().append("Returned ").append(orders.size()).append(" algorithms recent orders").commit();
            }

            return orders;
        }

        List<OrderDto> orders = new ArrayList<>();
        List<Long> destinationIds = destinations == null ? null : encode(destinations);
        emberBackend.findAll(destinationIds, from, to, (order) -> {
            orders.add(OrderDtoConverter.convert(new OrderDto(), order, traderNameResolver));
        });

        return orders;
    }

    /**
     * Same encoding as encodeDestinations, but the ids are kept in a List, the type findAll and
     * the recent-order filter take, keeping order and duplicates.
     */
    private List<Long> encode(List<String> destinations) {
        List<Long> ids = new ArrayList<>(destinations.size());
        for (String destination : destinations) {
            ids.add(AlphanumericCodec.encode(destination));
        }
        return ids;
    }

    @Override
    public List<OrderDto> getChildren(String source, String id) {
        List<OrderDto> result = new ArrayList<>();
        // Returns an empty list for an order with no children, and null when the order itself is
        // not found.
        if (emberBackend.find(source, id, order -> {
            order.getChildren().forEach(c -> result.add(OrderDtoConverter.convert(c, traderNameResolver)));
        })) {
            return result;
        }
        return null;
    }

    @Override
    public OrderDetailsDto getOrderDetails(String source, String id) {
        if (AlphanumericCodec.isValidAndNotEmpty(source)) {
            OrderDetailsDto orderDetails = new OrderDetailsDto();
            // Fills the detailed DTO rather than the summary OrderDto that getOrder returns.
            boolean found = emberBackend.find(source, id, order ->
                OrderDtoConverter.convertDetails(orderDetails, order, traderNameResolver)
            );
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug().append("Requested order details for order ")
                        .append(source).append(":").append(id).append(!found ? " not found " : " ").commit();
            }
            if (found) {
                return orderDetails;
            }
        }
        return null;
    }

    @Override
    public OrderIdentifierDto placeOrder(Principal user, PlaceOrderDto dto) {
        // The returned identifier is read from the request after placeOrder, decoding the numeric
        // source id back to text.
        MutableOrderNewRequest request = PlaceOrderDtoConverter.convertNewOrderRequest(dto, traderNameResolver);
        emberBackend.placeOrder(user, request);
        return new OrderIdentifierDto(AlphanumericCodec.decode(request.getSourceId()), request.getOrderId());
    }

    @Override
    public OrderIdentifierDto modifyOrder(Principal user, PlaceOrderDto dto) {
        // Same pattern as placeOrder: the identifier comes from the replace request after it is
        // sent.
        MutableOrderReplaceRequest request = PlaceOrderDtoConverter.convertReplaceOrderRequest(dto, traderNameResolver);
        emberBackend.modifyOrder(user, request);
        return new OrderIdentifierDto(AlphanumericCodec.decode(request.getSourceId()), request.getOrderId());
    }

    @Override
    public List<OrderDto> discardOrders(Principal user, OrderIdentifierDto[] orderIdentifiers) {
        List<OrderDto> orders = new ArrayList<>();
        for (OrderIdentifierDto orderIdentifier : orderIdentifiers) {
            // The request is sent and the order is then looked up, so each entry is the state
            // found right after its request. Identifiers that find nothing add no entry, so the
            // list can be shorter than the input.
            emberBackend.discardOrder(user, orderIdentifier.getSource(), orderIdentifier.getId());
            emberBackend.find(orderIdentifier.getSource(), orderIdentifier.getId(), (order) -> {
                orders.add(OrderDtoConverter.convert(new OrderDto(), order, traderNameResolver));
            });
        }

        return orders;
    }

    @Override
    public List<OrderDto> cancelOrders(Principal user, OrderIdentifierDto[] orderIdentifiers) {
        List<OrderDto> orders = new ArrayList<>();
        for (OrderIdentifierDto orderIdentifier : orderIdentifiers) {
            // Mirrors discardOrders: send the cancel, then snapshot whatever order is found.
            emberBackend.cancelOrder(user, orderIdentifier.getSource(), orderIdentifier.getId());
            emberBackend.find(orderIdentifier.getSource(), orderIdentifier.getId(), (order) -> {
                orders.add(OrderDtoConverter.convert(new OrderDto(), order, traderNameResolver));
            });
        }

        return orders;
    }

    @Override
    public void cancelAllOrders(Principal user) {
        emberBackend.cancelAllOrders(user);
    }

    @Override
    public TradingStatusDto getTradingStatus() {
        TradingStatusDto tradingStatusDto;
        // A reason is included only when trading is halted; a resumed status carries null.
        if (emberBackend.isTradingHalted()) {
            tradingStatusDto = new TradingStatusDto(TradingStatus.HALTED, emberBackend.getTradingHaltReason());
        } else {
            tradingStatusDto = new TradingStatusDto(TradingStatus.RESUMED, null);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug().append("Requested trading status ").append(tradingStatusDto).commit();
        }

        return tradingStatusDto;
    }

    @Override
    public TradingStatusDto getTradingStatus(String projectionPath) {
        // Per-projection check; no reason is returned here, even when halted.
        TradingStatus status = emberBackend.isTradingHalted(projectionPath)
                ? TradingStatus.HALTED : TradingStatus.RESUMED;
        return new TradingStatusDto(status, null);
    }

    @Override
    public void updateRiskTable(Principal user, RiskUpdateRequest request) {
        // Risk changes are logged under the dedicated "lansaren.ember.risk" logger along with the
        // requesting user.
        RISK_LOGGER.info("Risk table update was requested by user: %s, request: %s")
                .with(user.getName()).with(request);
        emberBackend.updateRiskTable(request);
    }

    @Override
    public void requestServiceKillSwitch(Principal user, ServiceKillSwitchRequest request) {
        // Logged with the requesting user before the request is passed to the backend.
        LOGGER.info("Service kill switch was requested by user: %s, request: %s")
                .with(user.getName()).with(request);
        emberBackend.requestServiceKillSwitch(request);
    }

    @Override
    public void haltTrading(Principal user, String projectionPath) {
        emberBackend.haltTrading(user, projectionPath);
    }

    @Override
    public void resumeTrading(Principal user, String projectionPath) {
        emberBackend.resumeTrading(user, projectionPath);
    }

    @Override
    public void adjustPosition(Principal user, String projectionPath, @Decimal long amount, boolean isRelativeAdjustment) {
        // amount is a decimal value stored in a long, as the @Decimal annotation marks.
        emberBackend.adjustPosition(user, projectionPath, amount, isRelativeAdjustment);
    }

    @Override
    public SessionStatusDto getSessionStatus(String source) {
        SessionStatusEvent status = emberBackend.getSessionStatus(source);
        // null when the backend holds no status for this source.
        if (status != null) {
            SessionStatusDto statusDto = new SessionStatusDto(source, status.getStatus(), status.getDescription());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug().append("Requested session status for ").append(source).append(statusDto).commit();
            }
            return statusDto;
        }
        return null;
    }

    @Override
    public List<SessionStatusDto> getSessionStatuses() {
        List<SessionStatusDto> sessionStatusDtos = new ArrayList<>();
        emberBackend.iterateSessionStatuses(status -> {
            // Statuses whose source id does not decode are skipped.
            CharSequence source = AlphanumericCodec.decode(status.getSourceId());
            if (source != null) {
                sessionStatusDtos.add(new SessionStatusDto(source, status.getStatus(), status.getDescription()));
            }
        });
        if (LOGGER.isDebugEnabled()) {
            LOGGER.info().append("Requested session statuses: ").append(Arrays.toString(sessionStatusDtos.toArray())).commit();
        }
        return sessionStatusDtos;
    }

    /**
     * Backend orders go to the algo-orders service, a new-order request bumps the statistics
     * counter for its order type, and a trade event is recorded as a trade. The first check is
     * independent of the message checks, so a BackendOrder with a trade event reaches both the
     * algo service and the trades service.
     */
    public void onOrderStateChanged(Order order, TradeApiMessage message) {
        if (order instanceof BackendOrder) {
            algoOrdersService.orderStateChanged((BackendOrder) order);
        }
        if (message instanceof OrderNewRequest) {
            statisticsService.incrementOrderTypeCounter(emberBackend.getOrderType(order));
        } else if (message instanceof OrderTradeEvent) {
            tradesService.newTradeEvent(order, (OrderTradeEvent) message);
        }
    }

    public void onSystemTradingHalted(String reason) {
        eventsService.sendTradingHalted(reason);
    }

    public void onSystemTradingResumed() {
        eventsService.sendTradingResumed();
    }

    /**
     * Builds a notification for a halt or a resume and appends it to the history, dropping the
     * oldest entry once more than MAX_NOTIFICATIONS are kept. It then pushes the notification to
     * every current subscriber. An empty projection path is shown as "root level", so a halt at
     * the top reads "Trading halted at root level. Reason: ..." with WARNING severity, while a
     * resume gets INFO. Holding the subscribers lock keeps the history update and the fan-out
     * atomic with respect to subscribe and unsubscribe.
     */
    public void onKillSwitchEvent(KillSwitchEvent event) {
        synchronized (notificationsSubscribers) {
            boolean halted = event.getAction() == KillSwitchAction.HALT;
            NotificationDto.Severity severity = halted ? NotificationDto.Severity.WARNING : NotificationDto.Severity.INFO;
            CharSequence projection = event.getProjectionPath();
            if (projection.length() == 0)
                projection = "root level";

            String message = halted ? "Trading halted at " + projection + ". Reason: " + event.getReason() :
                    "Trading resumed at " + projection;
            NotificationDto notification = new NotificationDto(event.getTimestamp(), severity, message);

            recentNotifications.add(notification);
            if (recentNotifications.size() > MAX_NOTIFICATIONS) {
                recentNotifications.removeFirst();
            }

            for (NotificationsSubscriber subscriber : notificationsSubscribers) {
                eventsService.sendToSubscriber(subscriber, notification);
            }
        }
    }

    public void onSessionStatusChanged(SessionStatusEvent statusEvent) {
        // Keyed by destination id here and decoded to text; events whose id does not decode are
        // dropped.
        CharSequence destination = AlphanumericCodec.decode(statusEvent.getDestinationId());
        if (destination != null) {
            eventsService.sendSessionStatus(new SessionStatusDto(destination, statusEvent.getStatus(), statusEvent.getDescription()));
        }
    }

    @Override
    public void subscribe(NotificationsSubscriber subscriber) {
        // Replaying the history and registering under the same lock means no notification can fall
        // between the replay and the add, or arrive twice.
        synchronized (notificationsSubscribers) {
            for (NotificationDto notification : recentNotifications) {
                eventsService.sendToSubscriber(subscriber, notification);
            }
            notificationsSubscribers.add(subscriber);
            LOGGER.debug().append("Added Notifications subscriber ").append(subscriber.getSessionId()).commit();
        }
    }

    @Override
    public void unsubscribe(NotificationsSubscriber subscriber) {
        synchronized (notificationsSubscribers) {
            // Removes the first entry equal to the subscriber; if it was added twice, one
            // registration remains.
            notificationsSubscribers.remove(subscriber);
            LOGGER.debug().append("Removed Notifications subscriber ").append(subscriber.getSessionId()).commit();
        }
    }
}
