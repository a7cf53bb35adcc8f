// Stand-in for the maker's ember backend EmberBackendState: the monitor's view of the engine (the
// in-process engine stand-in). It keeps a BackendOrder for each order it hears of, from every
// client of the engine, and tells its EventsListeners of each change, of kill switches and of
// session statuses. Commands go to the engine, and return once the engine has handled them.
package lansaren.ember.backend;

import com.epam.deltix.dfp.Decimal64Utils;
import com.typesafe.config.Config;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.message.common.MessageJson;
import lansaren.ember.message.risk.KillSwitchAction;
import lansaren.ember.message.risk.KillSwitchEvent;
import lansaren.ember.message.risk.MutableKillSwitchEvent;
import lansaren.ember.message.risk.RiskUpdateRequest;
import lansaren.ember.message.risk.RiskUpdateResponse;
import lansaren.ember.message.service.ServiceKillSwitchRequest;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.trade.AbstractOrderEvent;
import lansaren.ember.message.trade.AbstractOrderMessage;
import lansaren.ember.message.trade.AbstractTradeMessage;
import lansaren.ember.message.trade.MutableOrderCancelRequest;
import lansaren.ember.message.trade.MutableOrderEntryRequest;
import lansaren.ember.message.trade.OrderCancelEvent;
import lansaren.ember.message.trade.OrderNewEvent;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderRejectEvent;
import lansaren.ember.message.trade.OrderReplaceEvent;
import lansaren.ember.message.trade.OrderReplaceRejectEvent;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderStatus;
import lansaren.ember.message.trade.OrderTradeEvent;
import lansaren.ember.message.trade.SessionStatusEvent;
import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.ember.message.trade.oms.MutablePosition;
import lansaren.ember.message.trade.oms.MutablePositionSnapshot;
import lansaren.ember.message.trade.oms.Position;
import lansaren.ember.service.data.InstrumentInfo;
import lansaren.ember.service.data.Order;
import lansaren.ember.service.data.OrderState;
import lansaren.ember.service.engine.EngineInstrumentInfo;
import lansaren.ember.service.engine.EngineSecurityMetadataService;
import lansaren.ember.service.price.api.PricingService;
import lansaren.ember.service.oms.position.ConstProjectionPath;
import lansaren.ember.service.oms.position.Projection;
import lansaren.ember.service.oms.position.observer.PositionObserver;
import lansaren.ember.service.oms.risk.api.RiskTableDefinition;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.util.collections.generated.ObjectArrayList;

import engine.Engine;

import java.math.BigDecimal;
import java.math.MathContext;
import java.security.Principal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

public class EmberBackendState implements AutoCloseable, Engine.Listener {

    private static final int MAX_HISTORY = 50;
    private static final long NULL = MessageJson.DECIMAL64_NULL;

    private final Engine engine = Engine.get();
    private final List<EventsListener> listeners = new CopyOnWriteArrayList<>();
    private final List<RiskTableObserver.Listener> riskListeners = new CopyOnWriteArrayList<>();
    private volatile Consumer<ServiceKillSwitchRequest> serviceListener;
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

    // Orders by "source:id", the least recently changed first; guarded by itself. Listeners are
    // called outside it.
    private final LinkedHashMap<String, BackendOrder> orders = new LinkedHashMap<>();
    // Touched by the engine's thread only: the original order ("source:id") of each replace request,
    // by its new order id, until the replace or its reject comes.
    private final Map<String, String> replaces = new HashMap<>();

    private final Map<String, InstrumentInfo> instruments = new TreeMap<>();
    private final EngineSecurityMetadataService securityMetadata;
    private final PricingService pricingService;
    private final RiskTableObserver riskObserver;
    private final PositionObserver positionObserver;
    private final ServiceObserver serviceObserver = listener -> serviceListener = listener;

    public EmberBackendState(final Config config, final DXTickDB timebase) {
        if (config.hasPath("instruments")) {
            for (final String symbol : config.getConfig("instruments").root().keySet()) {
                final InstrumentInfo info = new InstrumentInfo();
                info.setInstrumentType(InstrumentType.valueOf(config.getString("instruments." + symbol + ".type")));
                instruments.put(symbol, info);
            }
        }
        securityMetadata = new SecurityMetadata();
        pricingService = new PricingService(timebase, instruments.keySet());
        riskObserver = new RiskObserver();
        positionObserver = new Positions();
    }

    public void addOrdersListener(final EventsListener listener) {
        listeners.add(listener);
    }

    public void open() {
        engine.addListener(this);
    }

    @Override
    public void close() {
        engine.removeListener(this);
        pricingService.close();
    }

    public EngineSecurityMetadataService getSecurityMetadataService() {
        return securityMetadata;
    }

    public RiskTableObserver getRiskObserver() {
        return riskObserver;
    }

    public PositionObserver getPositionObserver() {
        return positionObserver;
    }

    public ServiceObserver getServiceObserver() {
        return serviceObserver;
    }

    // Queries

    public <C> void iterateActiveOrders(final BiPredicate<BackendOrder, C> visitor, final C cookie) {
        synchronized (orders) {
            for (final BackendOrder order : orders.values()) {
                if (order.getState().isActive() && visitor.test(order, cookie)) {
                    return;
                }
            }
        }
    }

    /**
     * The most recently changed first.
     */
    public <C> void iterateRecentOrders(final BiPredicate<BackendOrder, C> visitor, final C cookie) {
        synchronized (orders) {
            final List<BackendOrder> recent = new ArrayList<>(orders.values());
            for (int i = recent.size() - 1; i >= 0; i--) {
                if (visitor.test(recent.get(i), cookie)) {
                    return;
                }
            }
        }
    }

    public void iterateOrderHierarchy(final String rootSource, final String rootId, final Consumer<BackendOrder> visitor) {
        synchronized (orders) {
            final BackendOrder root = orders.get(rootSource + ":" + rootId);
            if (root != null) {
                visitTree(root, visitor);
            }
        }
    }

    private static void visitTree(final BackendOrder order, final Consumer<BackendOrder> visitor) {
        visitor.accept(order);
        for (final BackendOrder child : order.getChildren()) {
            visitTree(child, visitor);
        }
    }

    public boolean find(final CharSequence source, final CharSequence id, final Consumer<BackendOrder> visitor) {
        synchronized (orders) {
            final BackendOrder order = orders.get(source + ":" + id);
            if (order != null) {
                visitor.accept(order);
            }
            return order != null;
        }
    }

    public void findAll(final String id, final Consumer<BackendOrder> visitor) {
        findAll(null, null, null, order -> id.equals(order.getCorrelationId()), visitor);
    }

    /**
     * Orders submitted between from and to, both included; a null bound is open.
     */
    public void findAll(final Instant from, final Instant to, final Consumer<BackendOrder> visitor) {
        findAll(null, from, to, visitor);
    }

    public void findAll(final List<Long> destinationIds, final Instant from, final Instant to, final Consumer<BackendOrder> visitor) {
        findAll(from, to, destinationIds, order -> true, visitor);
    }

    private void findAll(final Instant from, final Instant to, final List<Long> destinationIds,
                         final java.util.function.Predicate<BackendOrder> filter, final Consumer<BackendOrder> visitor) {
        synchronized (orders) {
            for (final BackendOrder order : orders.values()) {
                if ((from == null || order.getSubmissionTime() >= from.toEpochMilli())
                        && (to == null || order.getSubmissionTime() <= to.toEpochMilli())
                        && (destinationIds == null || destinationIds.contains(order.getDestinationId()))
                        && filter.test(order)) {
                    visitor.accept(order);
                }
            }
        }
    }

    public CharSequence getOrderType(final Order order) {
        final BackendOrder backendOrder = (BackendOrder) order;
        return backendOrder.getOrderType() == null ? "UNKNOWN" : backendOrder.getOrderType().name();
    }

    public boolean isTradingHalted() {
        return isTradingHalted("");
    }

    public String getTradingHaltReason() {
        return engine.haltReasons().get("");
    }

    public boolean isTradingHalted(final String projectionPath) {
        return engine.haltReasons().containsKey(projectionPath == null ? "" : projectionPath);
    }

    public SessionStatusEvent getSessionStatus(final String source) {
        return engine.sessions().get(source);
    }

    public void iterateSessionStatuses(final Consumer<SessionStatusEvent> visitor) {
        engine.sessions().values().forEach(visitor);
    }

    // Commands

    public void placeOrder(final Principal user, final OrderNewRequest request) {
        final MutableOrderEntryRequest entry = (MutableOrderEntryRequest) request;
        if (entry.getOrderId() == null) {
            entry.setOrderId(nextId());
        }
        entry.setTimestamp(System.currentTimeMillis());
        submit(request);
    }

    /**
     * The replacement goes on under a new order id, assigned here.
     */
    public void modifyOrder(final Principal user, final OrderReplaceRequest request) {
        final MutableOrderEntryRequest entry = (MutableOrderEntryRequest) request;
        entry.setOrderId(nextId());
        entry.setTimestamp(System.currentTimeMillis());
        submit(request);
    }

    public void cancelOrder(final Principal user, final CharSequence source, final CharSequence id) {
        cancel(source, id, "Cancelled by " + user.getName());
        engine.await();
    }

    /**
     * A cancel that tells why: the engine stand-in has no order it could drop without one.
     */
    public void discardOrder(final Principal user, final CharSequence source, final CharSequence id) {
        cancel(source, id, "Discarded by " + user.getName());
        engine.await();
    }

    public void cancelAllOrders(final Principal user) {
        final List<BackendOrder> active = new ArrayList<>();
        iterateActiveOrders((order, cookie) -> !active.add(order), null);
        for (final BackendOrder order : active) {
            cancel(AlphanumericCodec.decode(order.getSourceId()), order.getCorrelationId(), "Cancelled by " + user.getName());
        }
        engine.await();
    }

    private void cancel(final CharSequence source, final CharSequence id, final String reason) {
        final MutableOrderCancelRequest request = new MutableOrderCancelRequest();
        request.setSourceId(AlphanumericCodec.encode(source));
        request.setOrderId(id);
        request.setRequestId(nextId());
        request.setReason(reason);
        request.setTimestamp(System.currentTimeMillis());
        find(source, id, order -> request.setDestinationId(order.getDestinationId()));
        engine.submit(request, reply -> { });
    }

    public void haltTrading(final Principal user, final String projectionPath) {
        killSwitch(KillSwitchAction.HALT, projectionPath, "Halted by " + user.getName());
    }

    public void resumeTrading(final Principal user, final String projectionPath) {
        killSwitch(KillSwitchAction.RESUME, projectionPath, "Resumed by " + user.getName());
    }

    private void killSwitch(final KillSwitchAction action, final String projectionPath, final String reason) {
        final String path = projectionPath == null ? "" : projectionPath;
        Engine.parsePath(path);
        submit(new MutableKillSwitchEvent().set(action, path, reason, System.currentTimeMillis()));
    }

    /**
     * Sets (or moves, when relative) the position at a path such as "Source[WEBUI]/Symbol[BTCUSD]".
     */
    public void adjustPosition(final Principal user, final String projectionPath, final long amount, final boolean isRelativeAdjustment) {
        final Map<?, String> keys = Engine.parsePath(projectionPath);
        final String projection = new Projection(keys.keySet().toArray(new lansaren.ember.message.risk.ProjectionKey[0])).toString();
        final String path = String.join("/", keys.values());
        final Long size = engine.positions().getOrDefault(projection, Map.of()).get(path);
        final MutablePosition position = new MutablePosition();
        position.setPath(path);
        position.setSize(isRelativeAdjustment && size != null ? Decimal64Utils.add(size, amount, 0L) : amount);
        final ObjectArrayList<Position> positions = new ObjectArrayList<>();
        positions.add(position);
        final MutablePositionSnapshot snapshot = new MutablePositionSnapshot();
        snapshot.setProjection(projection);
        snapshot.setPositions(positions);
        submit(snapshot);
    }

    public void updateRiskTable(final RiskUpdateRequest request) {
        engine.submit(request, reply -> { });
    }

    public void requestServiceKillSwitch(final ServiceKillSwitchRequest request) {
        engine.submit(request, reply -> { });
    }

    private void submit(final Object request) {
        if (!engine.submit(request, reply -> { })) {
            throw new IllegalStateException("The engine is overloaded");
        }
        engine.await();
    }

    private String nextId() {
        return Long.toString(ids.incrementAndGet(), 36).toUpperCase();
    }

    // What the engine hears and says, on its thread

    @Override
    public void onRequest(final Object request) {
        if (request instanceof OrderNewRequest) {
            final AbstractOrderMessage message = (AbstractOrderMessage) request;
            final BackendOrder order = new BackendOrder();
            order.setSourceId(message.getSourceId());
            order.setCorrelationId(message.getOrderId());
            order.setSubmissionTime(System.currentTimeMillis());
            order.setDestinationId(message.getDestinationId());
            order.setTrader(message.getTraderId());
            order.setAccount(message.getAccount());
            order.setTraderGroup(((MutableOrderEntryRequest) request).getTraderGroup());
            order.setState(OrderState.ACKNOWLEDGED);
            order.setFixOrderStatus(OrderStatus.PENDING_NEW);
            order.setTotalExecutedQuantity(0L);
            final InstrumentInfo instrument = instruments.get(String.valueOf(message.getSymbol()));
            order.setInstrumentType(instrument == null ? null : instrument.getInstrumentType());
            update(order, message);
            changed(order, null, message);
        } else if (request instanceof OrderReplaceRequest) {
            final AbstractOrderMessage message = (AbstractOrderMessage) request;
            replaces.put(message.getOrderId().toString(), AlphanumericCodec.decode(message.getSourceId()) + ":"
                    + ((OrderReplaceRequest) request).getOriginalOrderId());
        }
    }

    @Override
    public void onEvent(final Object event) {
        if (event instanceof AbstractOrderEvent) {
            onOrderEvent((AbstractOrderEvent) event);
        } else if (event instanceof KillSwitchEvent) {
            final KillSwitchEvent killSwitch = (KillSwitchEvent) event;
            for (final EventsListener listener : listeners) {
                listener.onKillSwitchEvent(killSwitch);
                if (killSwitch.getProjectionPath().length() == 0) {
                    if (killSwitch.getAction() == KillSwitchAction.HALT) {
                        listener.onSystemTradingHalted(killSwitch.getReason().toString());
                    } else {
                        listener.onSystemTradingResumed();
                    }
                }
            }
        } else if (event instanceof SessionStatusEvent) {
            listeners.forEach(listener -> listener.onSessionStatusChanged((SessionStatusEvent) event));
        } else if (event instanceof RiskUpdateResponse) {
            riskListeners.forEach(listener -> listener.onUpdateResponse((RiskUpdateResponse) event));
        } else if (event instanceof ServiceKillSwitchRequest && serviceListener != null) {
            serviceListener.accept((ServiceKillSwitchRequest) event);
        }
    }

    private void onOrderEvent(final AbstractOrderEvent event) {
        final String source = AlphanumericCodec.decode(event.getDestinationId());
        final String key = source + ":" + event.getOrderId();
        final BackendOrder order;
        final String previousKey;
        synchronized (orders) {
            // A replace reject, like the replace, comes under the new id; it goes to the original order.
            previousKey = event instanceof OrderReplaceEvent || event instanceof OrderReplaceRejectEvent
                    ? replaces.remove(event.getOrderId().toString()) : null;
            order = orders.get(previousKey != null ? previousKey : key);
            if (order == null) {
                return;
            }
            if (previousKey != null && event instanceof OrderReplaceEvent) {
                orders.remove(previousKey);
                order.setCorrelationId(event.getOrderId());
                update(order, event);
            }
            if (event instanceof OrderNewEvent || event instanceof OrderReplaceEvent) {
                order.setState(OrderState.OPEN);
                order.setFixOrderStatus(OrderStatus.NEW);
            } else if (event instanceof OrderTradeEvent) {
                onTrade(order, (OrderTradeEvent) event);
            } else if (event instanceof OrderCancelEvent) {
                order.setState(OrderState.CANCELLED);
                order.setFixOrderStatus(OrderStatus.CANCELED);
                order.setRemainingQuantity(0L);
                order.setWorkingQuantity(0L);
            } else if (event instanceof OrderRejectEvent) {
                order.setState(OrderState.REJECTED);
                order.setFixOrderStatus(OrderStatus.REJECTED);
                order.setRemainingQuantity(0L);
                order.setWorkingQuantity(0L);
            }
            if (event.getReason() != null) {
                order.setReason(event.getReason());
            }
        }
        changed(order, previousKey, event);
    }

    private static void onTrade(final BackendOrder order, final OrderTradeEvent trade) {
        final BigDecimal executed = decimal(order.getTotalExecutedQuantity());
        final BigDecimal quantity = decimal(trade.getTradeQuantity());
        final BigDecimal total = executed.add(quantity);
        final BigDecimal average = executed.signum() == 0 ? decimal(trade.getTradePrice())
                : decimal(order.getAvgExecutedPrice()).multiply(executed).add(decimal(trade.getTradePrice()).multiply(quantity))
                        .divide(total, MathContext.DECIMAL64);
        order.setTotalExecutedQuantity(Decimal64Utils.parse(total.toPlainString()));
        order.setAvgExecutedPrice(Decimal64Utils.parse(average.toPlainString()));
        final BigDecimal remaining = decimal(order.getMaxOrderQuantity()).subtract(total).max(BigDecimal.ZERO);
        order.setRemainingQuantity(Decimal64Utils.parse(remaining.toPlainString()));
        order.setWorkingQuantity(order.getRemainingQuantity());
        order.setState(remaining.signum() == 0 ? OrderState.COMPLETELY_FILLED : OrderState.OPEN_PARTIALLY_FILLED);
        if (remaining.signum() == 0) {
            order.setFixOrderStatus(OrderStatus.COMPLETELY_FILLED);
        }
    }

    private static BigDecimal decimal(final long value) {
        return new BigDecimal(Decimal64Utils.toString(value));
    }

    private static void update(final BackendOrder order, final AbstractOrderMessage message) {
        order.setSymbol(message.getSymbol());
        order.setSide(message.getSide());
        order.setExchangeId(message.getExchangeId());
        order.setOrderType(message.getOrderType());
        order.setMaxOrderQuantity(message.getQuantity());
        order.setWorkingQuantity(message.getQuantity());
        order.setRemainingQuantity(message.getQuantity());
        order.getWorkingOrder().setLimitPrice(message.getLimitPrice());
        order.getWorkingOrder().setStopPrice(message.getStopPrice());
        order.getWorkingOrder().setTimeInForce(message.getTimeInForce());
    }

    /**
     * Records the message in the order's history, makes the order the most recent one and tells the listeners.
     */
    private void changed(final BackendOrder order, final String previousKey, final TradeApiMessage message) {
        synchronized (orders) {
            final AppendableEntryBuilder entry = new AppendableEntryBuilder();
            ((AbstractTradeMessage) message).appendTo(entry);
            order.getHistory().add(entry);
            if (order.getHistory().size() > MAX_HISTORY) {
                order.getHistory().removeFirst();
            }
            order.setHistoryDepth(order.getHistory().size());
            order.setUpdateTimestamp(System.currentTimeMillis());
            order.isModified = true;
            final String key = AlphanumericCodec.decode(order.getSourceId()) + ":" + order.getCorrelationId();
            orders.remove(key);
            orders.put(key, order);
        }
        for (final EventsListener listener : listeners) {
            listener.onOrderStateChanged(order, message);
        }
    }

    // Observers

    private final class SecurityMetadata implements EngineSecurityMetadataService {

        @Override
        public void forEach(final Consumer<EngineInstrumentInfo> visitor) {
            for (final String symbol : instruments.keySet()) {
                visitor.accept(() -> symbol);
            }
        }

        @Override
        public InstrumentInfo get(final String symbol) {
            return instruments.get(symbol);
        }

        @Override
        public PricingService getPricingService() {
            return pricingService;
        }
    }

    private final class RiskObserver implements RiskTableObserver {

        @Override
        public Collection<RiskTableDefinition> getDefinitions() {
            return engine.riskDefinitions();
        }

        @Override
        public void addListener(final Listener listener) {
            riskListeners.add(listener);
        }

        @Override
        public void visit(final String projection, final Visitor visitor) {
            for (final RiskTableDefinition definition : engine.riskDefinitions()) {
                if (definition.getProjection().toString().equals(projection)) {
                    final List<String> keys = new ArrayList<>();
                    for (final lansaren.ember.message.risk.ProjectionKey key : definition.getProjection().getKeys()) {
                        keys.add(key.name());
                    }
                    definition.getLimits().forEach(limit -> keys.add(limit.getName()));
                    visitor.visit(projection, keys.toArray(new String[0]), engine.riskTable(projection));
                }
            }
        }
    }

    /**
     * The engine's positions: sizes only, from fills and adjustments.
     */
    private final class Positions implements PositionObserver {

        @Override
        public Projection[] getProjections() {
            return engine.positionProjections().stream().filter(Projection::isPositionProjection).toArray(Projection[]::new);
        }

        @Override
        public Projection[] getPositionsCounterProjections() {
            return engine.positionProjections().stream().filter(p -> !p.isPositionProjection()).toArray(Projection[]::new);
        }

        @Override
        public void visitAll(final Projection projection, final PositionVisitor visitor) {
            int id = 0;
            for (final Map.Entry<String, Long> position : engine.positions().getOrDefault(projection.toString(), Map.of()).entrySet()) {
                final ConstProjectionPath path = new ConstProjectionPath(projection, position.getKey().split("/", -1));
                final long size = position.getValue();
                visitor.accept(id++, path, engine.haltReasons().get(path.toString()), size, 0L, 0L, NULL,
                        NULL, NULL, NULL, size, NULL,
                        NULL, NULL, NULL, NULL, NULL,
                        0L, Long.MIN_VALUE, Long.MIN_VALUE, NULL, NULL, NULL);
            }
        }

        @Override
        public void visitCounters(final Projection projection, final PositionsCounterVisitor visitor) {
        }
    }
}
