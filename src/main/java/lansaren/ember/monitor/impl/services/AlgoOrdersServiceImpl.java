/*
 * Keeps live subscriptions to algo order hierarchies and pushes batched order updates to them.
 * Subscriptions are keyed by the root order's source and correlation id. Each one holds one
 * consumer per session and a table of pending order DTOs keyed by each order's own source and
 * correlation id. Subscribing seeds the pending table with a snapshot from the backend service,
 * and each order change overwrites its pending entry. Once a second, the scheduled task copies and
 * clears every pending table under the subscriptions lock, then calls the consumers outside the
 * lock. Numeric source ids are decoded to text once and then kept in a cache.
 */
package lansaren.ember.monitor.impl.services;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.backend.BackendOrder;
import lansaren.ember.monitor.impl.models.converters.OrderDtoConverter;
import lansaren.ember.monitor.impl.models.dto.OrderDto;
import lansaren.ember.monitor.impl.services.users.TraderNameResolver;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.util.collections.generated.LongToObjectHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class AlgoOrdersServiceImpl implements AlgoOrdersService {
    private static final Log LOGGER = LogFactory.getLog(AlgoOrdersServiceImpl.class);

    /**
     * Used as a fixed delay, so each run starts 1000 ms after the previous run finishes, not on a
     * fixed clock.
     */
    private static final long UPDATE_PERIOD = 1000L;


    /**
     * Row key is the root order's source, column key is the root's correlation id. This table is
     * also the lock object for all subscription state.
     */
    private final Table<String, String, AlgoSubscription> subscriptions = HashBasedTable.create();
    /**
     * Remembers the decoded text for each numeric source id, so decoding happens once per id.
     */
    private final LongToObjectHashMap<String> sourceCache = new LongToObjectHashMap<>();

    /**
     * Injected through the setter rather than the constructor, so it is not final and is set after
     * construction.
     */
    private BackendService backendService;
    private final SimpMessagingTemplate eventSender;
    private final TraderNameResolver traderNameResolver;

    private static class AlgoSubscription {
        /**
         * Re-subscribing with the same session id replaces that session's earlier consumer instead
         * of adding a second one.
         */
        private Map<String, Consumer<List<OrderDto>>> consumers = new HashMap<>(); //by session
        /**
         * Several updates to the same order within one period collapse into the latest DTO,
         * because they share a key.
         */
        private final Table<String, String, OrderDto> orders = HashBasedTable.create();
    }

    @Autowired
    public AlgoOrdersServiceImpl(SimpMessagingTemplate eventSender, TraderNameResolver traderNameResolver) {
        this.eventSender = eventSender;
        this.traderNameResolver = traderNameResolver;
    }

    @Autowired
    public void setBackendService(BackendService backendService) {
        this.backendService = backendService;
    }

    @Scheduled(fixedDelay = UPDATE_PERIOD)
    public void sendAlgoOrdersUpdates() {

        // Holds copies of the consumers and orders so that they can be delivered after the lock is
        // released.
        class TempSubscription {
            private List<Consumer<List<OrderDto>>> consumers = new ArrayList<>();
            private List<OrderDto> orders = new ArrayList<>();
        }

        final List<TempSubscription> currentSubscriptions = new ArrayList<>();

        // Copying and clearing happen together under the lock. An update arriving during delivery
        // therefore lands in the next batch and is neither lost nor sent twice.
        synchronized (subscriptions) {
            // The consumer total is only counted when trace logging is on, so normal runs skip the
            // extra pass.
            if (LOGGER.isTraceEnabled()) {
                int subscriptionsCount = 0;
                for (final AlgoSubscription subscription : subscriptions.values())
                    subscriptionsCount += subscription.consumers.size();
                LOGGER.trace().append("Algo subscriptions count: ").append(subscriptionsCount).commit();
            }

            subscriptions.values().forEach(subscription -> {
                final TempSubscription tempSubscription = new TempSubscription();
                tempSubscription.consumers.addAll(subscription.consumers.values());
                tempSubscription.orders.addAll(subscription.orders.values());
                // Clearing right after the copy means each pending DTO is delivered in one batch
                // only.
                subscription.orders.clear();

                currentSubscriptions.add(tempSubscription);
            });
        }

        // Runs without the lock, so a slow consumer does not block subscribing or order updates.
        // For example, two sessions on one root with three changed orders both receive the same
        // three-item list; a root with no changes sends nothing.
        currentSubscriptions.forEach(tempSubscription -> {
            if (tempSubscription.orders.size() > 0)
                tempSubscription.consumers.forEach(consumer -> consumer.accept(tempSubscription.orders));
        });
    }

    @Override
    public void subscribeAlgoOrders(String sessionId, String source, String id, Consumer<List<OrderDto>> consumer) {
        synchronized (subscriptions) {
            // The snapshot is fetched while holding the lock, so an order update waiting on the
            // lock is applied after the snapshot entries and its newer state overwrites them.
            final List<OrderDto> orders = backendService.getAlgoHierarchy(source, id);

            AlgoSubscription algoSubscription = subscriptions.get(source, id);
            // The first subscriber for a root creates its entry; later subscribers reuse it.
            if (algoSubscription == null)
                subscriptions.put(source, id, algoSubscription = new AlgoSubscription());

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug().append("Subscribe to algo order: ").append(source).append(":").append(id).
                        append(" (sub-").append(sessionId).append(") snapshot size:").append(orders.size()).commit();
            }

            algoSubscription.consumers.put(sessionId, consumer);
            // The snapshot goes into the shared pending table. The next tick therefore delivers
            // the whole hierarchy to every consumer of this root, including sessions that were
            // already subscribed.
            for (int i = 0; i < orders.size(); i++) {
                algoSubscription.orders.put(
                        orders.get(i).getSource(),
                        orders.get(i).getCorrelationId(),
                        orders.get(i));
            }
        }
    }

    @Override
    public void unsubscribeAlgoOrders(String sessionId, String source, String id) {
        synchronized (subscriptions) {
            final AlgoSubscription algoSubscription = subscriptions.get(source, id);
            if (algoSubscription != null) {
                algoSubscription.consumers.remove(sessionId);
                if (algoSubscription.consumers.size() == 0)
                    subscriptions.remove(source, id);
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug().append("Unsubscribe to algo order: ").append(source).append(":").append(id).
                        append(" (sub-").append(sessionId).append(")").commit();
            }
        }
    }

    @Override
    public void orderStateChanged(final BackendOrder order) {
        // Updates are routed by their root's key. An order with no root is treated as its own
        // root. The order itself is stored under its own source and id.
        BackendOrder root = order.getRoot();
        if (root == null)
            root = order;

        final String id = CharSequenceUtil.toString(root.getCorrelationId());
        final String source = getSource(root.getSourceId());

        synchronized (subscriptions) {
            final AlgoSubscription algoSubscription = subscriptions.get(source, id);
            if (algoSubscription != null) {
                String orderSource = getSource(order.getSourceId());
                String orderId = CharSequenceUtil.toString(order.getCorrelationId());
                // The order is converted to a DTO when it arrives, and the DTO replaces any
                // pending state for the same order.
                algoSubscription.orders.put(orderSource, orderId, OrderDtoConverter.convert(order, traderNameResolver));
            }
        }
    }

    /**
     * Returns the cached text for the id, decoding and storing it on the first lookup; the get
     * returns the null default when the id is absent.
     */
    private String getSource(final long sourceId) {
        String source = sourceCache.get(sourceId, null);
        if (source == null)
            sourceCache.put(sourceId, source = AlphanumericCodec.decode(sourceId));
        return source;
    }

    /**
     * Same as the backend-order variant, but the caller supplies the subscription key and a ready
     * DTO. The DTO is stored under its own source text and correlation id.
     */
    public void orderStateChanged(String source, String id, OrderDto order) {
        synchronized (subscriptions) {
            final AlgoSubscription algoSubscription = subscriptions.get(source, id);
            if (algoSubscription != null) {
                algoSubscription.orders.put(order.getSource().toString(), order.getCorrelationId(), order);
            }
        }
    }

    /**
     * Forwards to Spring's SimpMessagingTemplate, which converts the payload and sends it to the
     * destination specific to that user.
     */
    @Override
    public <T> void sendToUser(String userName, String destination, T message, MessageHeaders headers) {
        eventSender.convertAndSendToUser(userName, destination, message, headers);
    }
}
