// Stand-in for the trading engine behind the message bus. One engine per process, shared by
// everything in it that talks to the engine. It keeps the orders of each source and the positions
// set by snapshots, handles requests one at a time on its own thread, and sends each answer to the
// connection that asked, with destinationId set to the requester's sourceId. Listeners see every
// request and event on the engine's thread; they must not keep or change them.
package engine;

import lansaren.anvil.util.codec.AlphanumericCodec;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class Engine {

    private static final Engine INSTANCE = new Engine();

    private final ThreadPoolExecutor thread = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(4096), new NamedThreadFactory("Engine"));
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final AtomicLong connections = new AtomicLong();

    // Touched by the engine's thread only.
    private final Map<Long, Map<String, MutableOrderStatusEvent>> ordersBySource = new HashMap<>();
    private final Map<String, Map<String, Long>> positionsByProjection = new HashMap<>();
    private long sequence;

    private Engine() {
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
        for (final Listener listener : listeners) {
            listener.onRequest(request);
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
        }
    }

    private void onNewOrder(final OrderNewRequest request, final Consumer<Object> replies) {
        final MutableOrderStatusEvent order = new MutableOrderStatusEvent();
        copyOrder((AbstractOrderMessage) request, order);
        orders(request.getSourceId()).put(order.getOrderId().toString(), order);

        order.setOrderStatus(OrderStatus.PENDING_NEW);
        send(event(new MutableOrderPendingNewEvent(), order), request, replies);
        order.setOrderStatus(OrderStatus.NEW);
        send(event(new MutableOrderNewEvent(), order), request, replies);

        if (order.getOrderType() == OrderType.LIMIT) {
            final MutableOrderTradeReportEvent trade = event(new MutableOrderTradeReportEvent(), order);
            trade.setTradePrice(order.getLimitPrice());
            trade.setTradeQuantity(order.getQuantity());
            order.setOrderStatus(OrderStatus.COMPLETELY_FILLED);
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
        send(event(new MutableOrderCancelEvent(), order), request, replies);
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
            final Map<String, Long> table = positionsByProjection.computeIfAbsent(String.valueOf(snapshot.getProjection()), key -> new LinkedHashMap<>());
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
        to.setSymbol(from.getSymbol());
        to.setSide(from.getSide());
        to.setOrderType(from.getOrderType());
        to.setQuantity(from.getQuantity());
        to.setLimitPrice(from.getLimitPrice());
        to.setStopPrice(from.getStopPrice());
        to.setTimeInForce(from.getTimeInForce());
        to.setExchangeId(from.getExchangeId());
        to.setAccount(from.getAccount());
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
        event.setDestinationId(request.getSourceId());
        event.setTimestamp(System.currentTimeMillis());
        deliver(event, replies);
    }

    private void deliver(final Object event, final Consumer<Object> replies) {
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
