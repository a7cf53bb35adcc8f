// Stand-in for the trading engine behind the message bus. One engine per process, shared by
// everything in it that talks to the engine. It keeps the orders of each source and the positions
// set by snapshots and moved by fills, handles requests one at a time on its own thread, and sends
// each answer to the connection that asked, with destinationId set to the requester's sourceId (and
// an order event's sourceId to the order's destination, the connector or algorithm it comes from).
// Listeners see every request and event on the engine's thread; they must not keep or change them.
// From the ember configuration it takes the connectors and algorithms (each with its counters, and
// each connector with a session), the position projections and the risk tables (risk.tables, each
// { projection, limits = [{ name, type }] }; a limit named MaxOrderSize vetoes larger orders). It
// keeps its counters in EmberAppInfo.COUNTER_FILE, halts new orders under a projection path on a
// KillSwitchEvent, and applies risk updates and service kill switches, answering each.
package engine;

import com.epam.deltix.dfp.Decimal64Utils;
import com.typesafe.config.Config;

import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.counter.CounterWriter;
import lansaren.ember.app.EmberAppInfo;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.app.RiskPositionManagerFactory;
import lansaren.ember.message.risk.KillSwitchAction;
import lansaren.ember.message.risk.KillSwitchEvent;
import lansaren.ember.message.risk.MutableKillSwitchEvent;
import lansaren.ember.message.risk.MutableRiskCondition;
import lansaren.ember.message.risk.MutableRiskLimit;
import lansaren.ember.message.risk.MutableRiskTableCommand;
import lansaren.ember.message.risk.MutableRiskUpdateRequest;
import lansaren.ember.message.risk.MutableRiskUpdateResponse;
import lansaren.ember.message.risk.ProjectionKey;
import lansaren.ember.message.risk.RiskCondition;
import lansaren.ember.message.risk.RiskLimit;
import lansaren.ember.message.risk.RiskTableCommand;
import lansaren.ember.message.service.MutableServiceKillSwitchRequest;
import lansaren.ember.message.trade.AbstractTradeMessage;
import lansaren.ember.message.trade.MutableOrderRejectEvent;
import lansaren.ember.message.trade.MutableSessionStatusEvent;
import lansaren.ember.message.trade.SessionStatus;
import lansaren.ember.message.trade.SessionStatusEvent;
import lansaren.ember.message.trade.Side;
import lansaren.ember.service.algorithm.AlgorithmCounters;
import lansaren.ember.service.connector.TradeConnectorCounters;
import lansaren.ember.service.oms.position.Projection;
import lansaren.ember.service.oms.risk.api.RiskLimitDefinition;
import lansaren.ember.service.oms.risk.api.RiskTableDefinition;
import lansaren.anvil.util.concurrent.NamedThreadFactory;
import lansaren.ember.message.trade.AbstractOrderEvent;
import lansaren.ember.message.trade.AbstractOrderMessage;
import lansaren.ember.message.trade.CustomAttribute;
import lansaren.ember.message.trade.MutableOrderCancelEvent;
import lansaren.ember.message.trade.MutableOrderCancelRejectEvent;
import lansaren.ember.message.trade.MutableOrderNewEvent;
import lansaren.ember.message.trade.MutableOrderPendingCancelEvent;
import lansaren.ember.message.trade.MutableOrderPendingNewEvent;
import lansaren.ember.message.trade.MutableOrderPendingReplaceEvent;
import lansaren.ember.message.trade.MutableOrderReplaceEvent;
import lansaren.ember.message.trade.MutableOrderReplaceRejectEvent;
import lansaren.ember.message.trade.MutableOrderStatusEvent;
import lansaren.ember.message.trade.MutableOrderTradeReportEvent;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderMassStatusRequest;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderStatus;
import lansaren.ember.message.trade.OrderStatusRequest;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.ember.message.trade.oms.MutablePositionReport;
import lansaren.ember.message.trade.oms.Position;
import lansaren.ember.message.trade.oms.PositionRequest;
import lansaren.ember.message.trade.oms.PositionSnapshot;
import lansaren.util.collections.generated.ObjectArrayList;
import lansaren.util.collections.generated.ObjectList;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Engine {

    private static final Pattern PATH_ELEMENT = Pattern.compile("(\\w+)\\[([^\\]]*)\\]");
    private static final String[] CONNECTOR_COUNTERS = {"Status", "Enabled", "InboundFailedOffers", "InboundSucceededOffers",
        "OutboundFailedOffers", "OutboundSucceededOffers"};
    private static final String[] ALGORITHM_COUNTERS = {"Enabled", "Prices", "InboundFailedOffers", "InboundSucceededOffers",
        "OutboundFailedOffers", "OutboundSucceededOffers"};
    private static final String[] ENGINE_COUNTERS = {"Ember.Role", "Ember.ActiveOrders", "Ember.Errors", "Ember.RiskVetos",
        "Ember.KillSwitch", "MessageBus.Transp.MessagesReceived", "MessageBus.Transp.MessagesSent",
        "MessageBus.Transp.InboundBackPressureDisconnects", "MessageBus.Transp.OutboundBackPressureDisconnects"};
    private static final Engine INSTANCE = new Engine();

    private final ThreadPoolExecutor thread = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(4096), new NamedThreadFactory("Engine"));
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final AtomicLong connections = new AtomicLong();
    private final Config config = EmberConfig.load();
    private final CounterWriter counterFile = new CounterWriter(EmberAppInfo.COUNTER_FILE, 1024);
    private final Map<String, CounterWriter.Counter> counters = new HashMap<>();
    private final List<Projection> positionProjections = RiskPositionManagerFactory.createPositionProjections(config, null);
    private final Map<String, RiskTableDefinition> riskDefinitions = new LinkedHashMap<>();

    // Written by the engine's thread only; others may read them.
    private final Map<String, Map<String, Long>> positionsByProjection = new ConcurrentHashMap<>();
    private final Map<String, NavigableMap<String, String[]>> riskTables = new ConcurrentHashMap<>();
    private final Map<String, String> haltReasons = new ConcurrentHashMap<>();
    private final Map<String, SessionStatusEvent> sessions = new ConcurrentSkipListMap<>();

    // Touched by the engine's thread only.
    private final Map<Long, Map<String, MutableOrderStatusEvent>> ordersBySource = new HashMap<>();
    private long sequence;
    private long activeOrders;

    private Engine() {
        for (final String label : ENGINE_COUNTERS) {
            counters.put(label, counterFile.allocate(label));
        }
        counters.get("Ember.Role").set(NodeStatus.LEADER.ordinal());
        for (final String name : names("connectors")) {
            for (final String counter : CONNECTOR_COUNTERS) {
                counters.put(TradeConnectorCounters.counter(name, counter), counterFile.allocate(TradeConnectorCounters.counter(name, counter)));
            }
            enable(name, true, "Connected");
        }
        for (final String name : names("algorithms")) {
            for (final String counter : ALGORITHM_COUNTERS) {
                counters.put(AlgorithmCounters.counter(name, counter), counterFile.allocate(AlgorithmCounters.counter(name, counter)));
            }
            enable(name, true, null);
        }
        if (config.hasPath("risk.tables")) {
            for (final Config table : config.getConfigList("risk.tables")) {
                final List<RiskLimitDefinition> limits = new ArrayList<>();
                for (final Config limit : table.getConfigList("limits")) {
                    limits.add(new RiskLimitDefinition(limit.getString("name"),
                            RiskLimitDefinition.ValueType.valueOf(limit.getString("type")), limit.getString("name")));
                }
                final Projection projection = new Projection(table.getString("projection"));
                riskDefinitions.put(projection.toString(), new RiskTableDefinition(projection, limits));
                riskTables.put(projection.toString(), new TreeMap<>());
            }
        }
    }

    private Collection<String> names(final String section) {
        return config.hasPath(section) ? config.getConfig(section).root().keySet() : Collections.emptySet();
    }

    public static Engine get() {
        return INSTANCE;
    }

    public void addListener(final Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(final Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns the id of a new connection.
     */
    public long connect() {
        return connections.getAndIncrement();
    }

    /**
     * Waits until the engine has handled every request queued before.
     */
    public void await() {
        try {
            thread.submit(() -> { }).get();
        } catch (final InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Positions by projection (e.g. "Source/Symbol") and path (the key values joined by '/').
     */
    public Map<String, Map<String, Long>> positions() {
        return Collections.unmodifiableMap(positionsByProjection);
    }

    public List<Projection> positionProjections() {
        return positionProjections;
    }

    public Collection<RiskTableDefinition> riskDefinitions() {
        return riskDefinitions.values();
    }

    /**
     * The rows (projection key values, then limits) of a risk table, or null for an unknown one.
     */
    public Collection<String[]> riskTable(final String projection) {
        final NavigableMap<String, String[]> table = riskTables.get(projection);
        return table == null ? null : table.values();
    }

    /**
     * Why trading is halted at each halted projection path ("" for the root).
     */
    public Map<String, String> haltReasons() {
        return Collections.unmodifiableMap(haltReasons);
    }

    public Map<String, SessionStatusEvent> sessions() {
        return Collections.unmodifiableMap(sessions);
    }

    /**
     * The keys and values of a path such as "Symbol[BTCUSD]/Source[WEBUI]" ("" for the root).
     */
    public static Map<ProjectionKey, String> parsePath(final String path) {
        final Map<ProjectionKey, String> keys = new LinkedHashMap<>();
        for (final String element : path.isEmpty() ? new String[0] : path.split("/")) {
            final Matcher matcher = PATH_ELEMENT.matcher(element);
            if (!matcher.matches()) {
                throw new IllegalArgumentException("Not a projection path: " + path);
            }
            keys.put(ProjectionKey.valueOf(matcher.group(1)), matcher.group(2));
        }
        return keys;
    }

    /**
     * Queues the request; the engine's answers go to replies. False when the queue is full.
     */
    public boolean submit(final Object request, final Consumer<Object> replies) {
        try {
            thread.execute(() -> handle(request, replies));
            return true;
        } catch (final RejectedExecutionException e) {
            return false;
        }
    }

    private void handle(final Object request, final Consumer<Object> replies) {
        counters.get("MessageBus.Transp.MessagesReceived").increment();
        for (final Listener listener : listeners) {
            listener.onRequest(request);
        }
        if (request instanceof AbstractTradeMessage) {
            serviceCounter(((AbstractTradeMessage) request).getDestinationId(), "InboundSucceededOffers");
        }

        if (request instanceof OrderNewRequest) {
            onNewOrder((OrderNewRequest) request, replies);
        } else if (request instanceof OrderCancelRequest) {
            onCancelOrder((OrderCancelRequest) request, replies);
        } else if (request instanceof OrderReplaceRequest) {
            onReplaceOrder((OrderReplaceRequest) request, replies);
        } else if (request instanceof OrderStatusRequest) {
            onOrderStatus((OrderStatusRequest) request, replies);
        } else if (request instanceof OrderMassStatusRequest) {
            onMassOrderStatus((OrderMassStatusRequest) request, replies);
        } else if (request instanceof PositionRequest) {
            onPositionRequest((PositionRequest) request, replies);
        } else if (request instanceof PositionSnapshot) {
            onPositionSnapshot((PositionSnapshot) request);
        } else if (request instanceof KillSwitchEvent) {
            onKillSwitch((KillSwitchEvent) request, replies);
        } else if (request instanceof MutableRiskUpdateRequest) {
            final MutableRiskUpdateRequest update = (MutableRiskUpdateRequest) request;
            deliver(new MutableRiskUpdateResponse(update.getRequestId(), updateRiskTable(update)), replies);
        } else if (request instanceof MutableServiceKillSwitchRequest) {
            onServiceKillSwitch((MutableServiceKillSwitchRequest) request, replies);
        }
        counters.get("Ember.ActiveOrders").set(activeOrders);
    }

    private void onKillSwitch(final KillSwitchEvent request, final Consumer<Object> replies) {
        final String path = String.valueOf(request.getProjectionPath());
        final String reason = String.valueOf(request.getReason());
        if (request.getAction() == KillSwitchAction.HALT) {
            haltReasons.put(path, reason);
        } else {
            haltReasons.remove(path);
        }
        counters.get("Ember.KillSwitch").set(haltReasons.containsKey("") ? 1 : 0);
        deliver(new MutableKillSwitchEvent().set(request.getAction(), path, reason, System.currentTimeMillis()), replies);
    }

    /**
     * Applies all the commands or none; returns why they were refused, or null.
     */
    private String updateRiskTable(final MutableRiskUpdateRequest request) {
        final String projection = String.valueOf(request.getProjection());
        final RiskTableDefinition definition = riskDefinitions.get(projection);
        if (definition == null) {
            return "Unknown risk table: " + projection;
        }
        final Projection keys = definition.getProjection();
        final List<RiskLimitDefinition> limits = definition.getLimits();
        final NavigableMap<String, String[]> table = new TreeMap<>(riskTables.get(projection));
        for (final RiskTableCommand item : request.getCommands()) {
            final MutableRiskTableCommand command = (MutableRiskTableCommand) item;
            final String[] row = new String[keys.size() + limits.size()];
            for (final RiskCondition value : command.getConditions()) {
                final MutableRiskCondition condition = (MutableRiskCondition) value;
                final int index = Arrays.asList(keys.getKeys()).indexOf(condition.getProjectionKey());
                if (index < 0) {
                    return condition.getProjectionKey() + " is not a key of risk table " + projection;
                }
                row[index] = condition.getValue();
            }
            for (final RiskLimit value : command.getLimits()) {
                final MutableRiskLimit limit = (MutableRiskLimit) value;
                int index = 0;
                while (index < limits.size() && !limits.get(index).getName().equals(limit.getName())) {
                    index++;
                }
                if (index == limits.size()) {
                    return "Unknown limit: " + limit.getName();
                }
                if (!readsAs(limits.get(index).getType(), limit.getValue())) {
                    return limit.getName() + " is not a " + limits.get(index).getType() + ": " + limit.getValue();
                }
                row[keys.size() + index] = limit.getValue();
            }
            final String key = String.join("/", Arrays.copyOf(row, keys.size()));
            if (Arrays.asList(row).subList(0, keys.size()).contains(null)) {
                return "Missing key value in row " + key;
            }
            switch (command.getCmdType()) {
                case INSERT:
                    if (table.putIfAbsent(key, row) != null) {
                        return "Row already exists: " + key;
                    }
                    break;
                case UPDATE:
                    if (table.replace(key, row) == null) {
                        return "No such row: " + key;
                    }
                    break;
                default:
                    if (table.remove(key) == null) {
                        return "No such row: " + key;
                    }
            }
        }
        riskTables.put(projection, table);
        return null;
    }

    /**
     * Whether a limit's value reads as its type; no value (null or empty) sets no limit, and types
     * other than INT, DOUBLE and BOOLEAN take any text.
     */
    private static boolean readsAs(final RiskLimitDefinition.ValueType type, final String value) {
        if (value == null || value.isEmpty()) {
            return true;
        }
        try {
            switch (type) {
                case INT:
                    Long.parseLong(value);
                    return true;
                case DOUBLE:
                    new BigDecimal(value);
                    return true;
                case BOOLEAN:
                    return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false");
                default:
                    return true;
            }
        } catch (final NumberFormatException e) {
            return false;
        }
    }

    private void onServiceKillSwitch(final MutableServiceKillSwitchRequest request, final Consumer<Object> replies) {
        final String name = AlphanumericCodec.decode(request.getDestinationId());
        final SessionStatusEvent status = enable(name, request.isEnable(), request.isEnable() ? "Connected" : "Disabled");
        if (status != null) {
            deliver(status, replies);
        }
        deliver(request, replies);
    }

    /**
     * Sets the service's Enabled counter, and a connector's Status and session; returns the new session status.
     */
    private SessionStatusEvent enable(final String name, final boolean enable, final String description) {
        setCounter(AlgorithmCounters.counter(name, "Enabled"), enable ? 1 : 0);
        if (!setCounter(TradeConnectorCounters.counter(name, "Enabled"), enable ? 1 : 0)) {
            return null;
        }
        setCounter(TradeConnectorCounters.counter(name, "Status"), enable ? 1 : 0);
        final SessionStatusEvent status = new MutableSessionStatusEvent(AlphanumericCodec.encode(name),
                enable ? SessionStatus.CONNECTED : SessionStatus.DISCONNECTED, description);
        sessions.put(name, status);
        return status;
    }

    private boolean setCounter(final String label, final long value) {
        final CounterWriter.Counter counter = counters.get(label);
        if (counter != null) {
            counter.set(value);
        }
        return counter != null;
    }

    private void serviceCounter(final long serviceId, final String name) {
        final String service = AlphanumericCodec.decode(serviceId);
        if (service != null) {
            final CounterWriter.Counter counter = counters.getOrDefault(TradeConnectorCounters.counter(service, name),
                    counters.get(AlgorithmCounters.counter(service, name)));
            if (counter != null) {
                counter.increment();
            }
        }
    }

    /**
     * Why a new order is refused: no symbol, side or quantity, a quantity not above zero, a disabled
     * destination, a halt over it or a risk limit; null when accepted.
     */
    private String newOrderRefusal(final MutableOrderStatusEvent order, final long sourceId) {
        if (!order.hasSymbol() || !order.hasSide() || !order.hasQuantity()) {
            return "Missing symbol, side or quantity";
        }
        if (!Decimal64Utils.isNonNegative(order.getQuantity()) || Decimal64Utils.isZero(order.getQuantity())) {
            return "Quantity is not above zero";
        }
        final String destination = AlphanumericCodec.decode(order.getDestinationId());
        final CounterWriter.Counter enabled = destination == null ? null : counters.getOrDefault(
                TradeConnectorCounters.counter(destination, "Enabled"), counters.get(AlgorithmCounters.counter(destination, "Enabled")));
        if (enabled != null && enabled.getVolatile() == 0) {
            return "Destination is disabled: " + destination;
        }
        for (final Map.Entry<String, String> halt : haltReasons.entrySet()) {
            boolean matches = true;
            for (final Map.Entry<ProjectionKey, String> key : parsePath(halt.getKey()).entrySet()) {
                matches &= key.getValue().equals(keyValue(key.getKey(), order, sourceId));
            }
            if (matches) {
                counters.get("Ember.RiskVetos").increment();
                return "Trading halted at " + (halt.getKey().isEmpty() ? "root level" : halt.getKey()) + ": " + halt.getValue();
            }
        }
        for (final RiskTableDefinition definition : riskDefinitions.values()) {
            final Projection keys = definition.getProjection();
            for (int i = 0; i < definition.getLimits().size(); i++) {
                final String[] row = definition.getLimits().get(i).getName().equals("MaxOrderSize")
                        ? riskTables.get(keys.toString()).get(path(keys, order, sourceId)) : null;
                final String limit = row == null ? null : row[keys.size() + i];
                if (limit != null && !limit.isEmpty() && new BigDecimal(Decimal64Utils.toString(order.getQuantity())).compareTo(new BigDecimal(limit)) > 0) {
                    counters.get("Ember.RiskVetos").increment();
                    return "Quantity is over the MaxOrderSize of risk table " + keys;
                }
            }
        }
        return null;
    }

    private static String path(final Projection projection, final AbstractOrderMessage order, final long sourceId) {
        final String[] values = new String[projection.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = keyValue(projection.getProjectionKey(i), order, sourceId);
        }
        return String.join("/", values);
    }

    private static String keyValue(final ProjectionKey key, final AbstractOrderMessage order, final long sourceId) {
        final Object value;
        switch (key) {
            case Source:
                value = AlphanumericCodec.decode(sourceId);
                break;
            case Destination:
                value = AlphanumericCodec.decode(order.getDestinationId());
                break;
            case Exchange:
                value = AlphanumericCodec.decode(order.getExchangeId());
                break;
            case Symbol:
                value = order.getSymbol();
                break;
            case Account:
                value = order.getAccount();
                break;
            case Trader:
                value = order.getTraderId();
                break;
            default:
                value = null;
        }
        return value == null ? "" : value.toString();
    }

    private void addPositions(final MutableOrderStatusEvent order, final long sourceId, final long quantity) {
        final long size = order.getSide() == Side.SELL ? Decimal64Utils.negate(quantity) : quantity;
        for (final Projection projection : positionProjections) {
            positionsByProjection.computeIfAbsent(projection.toString(), key -> new ConcurrentSkipListMap<>())
                    .merge(path(projection, order, sourceId), size, (a, b) -> Decimal64Utils.add(a, b, 0L));
        }
    }

    private void onNewOrder(final OrderNewRequest request, final Consumer<Object> replies) {
        final MutableOrderStatusEvent order = new MutableOrderStatusEvent();
        copyOrder((AbstractOrderMessage) request, order);
        orders(request.getSourceId()).put(order.getOrderId().toString(), order);

        final String refusal = newOrderRefusal(order, request.getSourceId());
        if (refusal != null) {
            order.setOrderStatus(OrderStatus.REJECTED);
            final MutableOrderRejectEvent reject = event(new MutableOrderRejectEvent(), order);
            reject.setReason(refusal);
            send(reject, request, replies);
            return;
        }
        order.setOrderStatus(OrderStatus.PENDING_NEW);
        send(event(new MutableOrderPendingNewEvent(), order), request, replies);
        order.setOrderStatus(OrderStatus.NEW);
        activeOrders++;
        send(event(new MutableOrderNewEvent(), order), request, replies);

        if (order.getOrderType() == OrderType.LIMIT) {
            final MutableOrderTradeReportEvent trade = event(new MutableOrderTradeReportEvent(), order);
            trade.setTradePrice(order.getLimitPrice());
            trade.setTradeQuantity(order.getQuantity());
            order.setOrderStatus(OrderStatus.COMPLETELY_FILLED);
            activeOrders--;
            addPositions(order, request.getSourceId(), order.getQuantity());
            send(trade, request, replies);
        }
    }

    private void onCancelOrder(final OrderCancelRequest request, final Consumer<Object> replies) {
        final MutableOrderStatusEvent order = find(request.getSourceId(), request.getOrderId());
        final String refusal = refusal(order);
        if (refusal != null) {
            final MutableOrderCancelRejectEvent reject = event(new MutableOrderCancelRejectEvent(), order != null ? order : (AbstractOrderMessage) request);
            reject.setRequestId(request.getRequestId());
            reject.setReason(refusal);
            send(reject, request, replies);
            return;
        }

        send(event(new MutableOrderPendingCancelEvent(), order), request, replies);
        order.setOrderStatus(OrderStatus.CANCELED);
        activeOrders--;
        final MutableOrderCancelEvent cancel = event(new MutableOrderCancelEvent(), order);
        cancel.setReason(((AbstractOrderMessage) request).getReason());
        send(cancel, request, replies);
    }

    private void onReplaceOrder(final OrderReplaceRequest request, final Consumer<Object> replies) {
        final Map<String, MutableOrderStatusEvent> orders = orders(request.getSourceId());
        final MutableOrderStatusEvent original = find(request.getSourceId(), request.getOriginalOrderId());
        final String refusal = refusal(original);
        if (refusal != null) {
            final MutableOrderReplaceRejectEvent reject = event(new MutableOrderReplaceRejectEvent(), (AbstractOrderMessage) request);
            reject.setOriginalOrderId(request.getOriginalOrderId());
            reject.setReason(refusal);
            send(reject, request, replies);
            return;
        }

        // The order goes on under its new id.
        final MutableOrderStatusEvent order = new MutableOrderStatusEvent();
        copyOrder((AbstractOrderMessage) request, order);
        order.setDestinationId(original.getDestinationId());
        order.setOrderStatus(OrderStatus.NEW);
        send(event(new MutableOrderPendingReplaceEvent(), order), request, replies);
        orders.remove(original.getOrderId().toString());
        orders.put(order.getOrderId().toString(), order);
        send(event(new MutableOrderReplaceEvent(), order), request, replies);
    }

    private void onOrderStatus(final OrderStatusRequest request, final Consumer<Object> replies) {
        final CharSequence orderId = ((AbstractOrderMessage) request).getOrderId();
        final MutableOrderStatusEvent order = find(request.getSourceId(), orderId);
        final MutableOrderStatusEvent status;
        if (order != null) {
            status = order.copy();
        } else {
            status = new MutableOrderStatusEvent();
            status.setOrderId(orderId);
            status.setOrderUnknown(true);
        }
        status.setAttributes(copyAttributes(request.getAttributes()));
        send(status, request, replies);
    }

    private void onMassOrderStatus(final OrderMassStatusRequest request, final Consumer<Object> replies) {
        final List<MutableOrderStatusEvent> orders = new ArrayList<>(orders(request.getSourceId()).values());
        if (orders.isEmpty()) {
            final MutableOrderStatusEvent unknown = new MutableOrderStatusEvent();
            unknown.setOrderUnknown(true);
            orders.add(unknown);
        }
        for (int i = 0; i < orders.size(); i++) {
            final MutableOrderStatusEvent status = orders.get(i).copy();
            status.setLastReport(i == orders.size() - 1);
            status.setAttributes(copyAttributes(request.getAttributes()));
            send(status, request, replies);
        }
    }

    private void onPositionRequest(final PositionRequest request, final Consumer<Object> replies) {
        final String source = AlphanumericCodec.decode(request.getSourceId());
        final List<MutablePositionReport> reports = new ArrayList<>();
        final Map<String, Long> positions = positionsByProjection.getOrDefault(request.getProjection().toString(), Collections.emptyMap());
        for (final Map.Entry<String, Long> position : positions.entrySet()) {
            final String path = position.getKey();
            if (path.equals(source) || path.startsWith(source + "/")) {
                final MutablePositionReport report = new MutablePositionReport();
                report.setPath(path);
                report.setSize(position.getValue());
                report.setFound(true);
                reports.add(report);
            }
        }
        if (reports.isEmpty()) {
            reports.add(new MutablePositionReport());
        }
        for (int i = 0; i < reports.size(); i++) {
            final MutablePositionReport report = reports.get(i);
            report.setRequestId(request.getRequestId());
            report.setProjection(request.getProjection());
            report.setLast(i == reports.size() - 1);
            report.setDestinationId(request.getSourceId());
            deliver(report, replies);
        }
    }

    private void onPositionSnapshot(final PositionSnapshot snapshot) {
        final ObjectList<Position> positions = snapshot.getPositions();
        if (positions != null) {
            final Map<String, Long> table = positionsByProjection.computeIfAbsent(String.valueOf(snapshot.getProjection()), key -> new ConcurrentSkipListMap<>());
            for (final Position position : positions) {
                table.put(String.valueOf(position.getPath()), position.getSize());
            }
        }
    }

    private Map<String, MutableOrderStatusEvent> orders(final long sourceId) {
        return ordersBySource.computeIfAbsent(sourceId, key -> new LinkedHashMap<>());
    }

    private MutableOrderStatusEvent find(final long sourceId, final CharSequence orderId) {
        return orderId == null ? null : orders(sourceId).get(orderId.toString());
    }

    /**
     * Why a cancel or replace of the order is refused, or null when it is open.
     */
    private static String refusal(final MutableOrderStatusEvent order) {
        if (order == null) {
            return "Unknown order";
        }
        final OrderStatus status = order.getOrderStatus();
        if (status == OrderStatus.COMPLETELY_FILLED || status == OrderStatus.CANCELED || status == OrderStatus.REJECTED) {
            return "Order is finished: " + status;
        }
        return null;
    }

    private static <E extends AbstractOrderEvent> E event(final E event, final AbstractOrderMessage order) {
        copyOrder(order, event);
        return event;
    }

    private static void copyOrder(final AbstractOrderMessage from, final AbstractOrderMessage to) {
        to.setOrderId(from.getOrderId());
        to.setDestinationId(from.getDestinationId());
        to.setSymbol(from.getSymbol());
        to.setSide(from.getSide());
        to.setOrderType(from.getOrderType());
        to.setQuantity(from.getQuantity());
        to.setLimitPrice(from.getLimitPrice());
        to.setStopPrice(from.getStopPrice());
        to.setTimeInForce(from.getTimeInForce());
        to.setExchangeId(from.getExchangeId());
        to.setAccount(from.getAccount());
        to.setTraderId(from.getTraderId());
    }

    private static ObjectArrayList<CustomAttribute> copyAttributes(final ObjectList<CustomAttribute> attributes) {
        if (attributes == null) {
            return null;
        }
        final ObjectArrayList<CustomAttribute> copy = new ObjectArrayList<>(attributes.size());
        copy.addAll(attributes);
        return copy;
    }

    private void send(final AbstractOrderEvent event, final TradeApiMessage request, final Consumer<Object> replies) {
        sequence++;
        event.setSequence(sequence);
        event.setEventId(Long.toString(sequence));
        // From the order's destination, which the event holds until here, to the requester.
        event.setSourceId(event.getDestinationId());
        event.setDestinationId(request.getSourceId());
        event.setTimestamp(System.currentTimeMillis());
        if (event instanceof MutableOrderRejectEvent || event instanceof MutableOrderCancelRejectEvent
                || event instanceof MutableOrderReplaceRejectEvent) {
            counters.get("Ember.Errors").increment();
        }
        if (request instanceof AbstractTradeMessage) {
            serviceCounter(((AbstractTradeMessage) request).getDestinationId(), "OutboundSucceededOffers");
        }
        deliver(event, replies);
    }

    private void deliver(final Object event, final Consumer<Object> replies) {
        counters.get("MessageBus.Transp.MessagesSent").increment();
        for (final Listener listener : listeners) {
            listener.onEvent(event);
        }
        replies.accept(event);
    }

    public interface Listener {

        void onRequest(Object request);

        void onEvent(Object event);
    }
}
