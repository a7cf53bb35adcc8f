/*
 * Validates order and position requests from callers, stamps them with the caller's account source
 * id and a default timestamp, and publishes them on a message bus duplex session. Fire-and-forget
 * calls return once published, while query calls wait up to ten seconds for replies matched by a
 * correlation id. A background Receiver worker polls the same session on its own thread. It fans
 * order events out to every registered listener, reports connection changes, and completes pending
 * queries in three shared correlation maps. The constructor builds the bus client, open must then
 * create the session before the worker starts, and close releases both.
 */
package lansaren.ember.monitor.impl.services.gateway.v1;

import com.typesafe.config.Config;

import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.anvil.util.concurrent.NamedThreadFactory;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.strategy.BackoffIdleStrategy;
import lansaren.ember.app.RiskPositionManagerFactory;
import lansaren.ember.bus.client.api.Duplex;
import lansaren.ember.bus.client.api.MessageBus;
import lansaren.ember.bus.client.api.PublicationBackPressure;
import lansaren.ember.bus.client.api.PublicationException;
import lansaren.ember.bus.client.api.Subscriber;
import lansaren.ember.bus.client.ebit.EbitMessageBus;
import lansaren.ember.message.common.ApiMessage;
import lansaren.ember.message.risk.KillSwitchEvent;
import lansaren.ember.message.risk.ProjectionKey;
import lansaren.ember.message.risk.RiskTableSnapshotResponse;
import lansaren.ember.message.risk.RiskUpdateResponse;
import lansaren.ember.message.service.ServiceListResponse;
import lansaren.ember.message.trade.CustomAttribute;
import lansaren.ember.message.trade.MutableCustomAttribute;
import lansaren.ember.message.trade.MutableOrderCancelRequest;
import lansaren.ember.message.trade.MutableOrderMassStatusRequest;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.message.trade.MutableOrderReplaceRequest;
import lansaren.ember.message.trade.MutableOrderStatusEvent;
import lansaren.ember.message.trade.MutableOrderStatusRequest;
import lansaren.ember.message.trade.OrderCancelEvent;
import lansaren.ember.message.trade.OrderCancelRejectEvent;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderEntryRequest;
import lansaren.ember.message.trade.OrderMassStatusRequest;
import lansaren.ember.message.trade.OrderNewEvent;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderPendingCancelEvent;
import lansaren.ember.message.trade.OrderPendingNewEvent;
import lansaren.ember.message.trade.OrderPendingReplaceEvent;
import lansaren.ember.message.trade.OrderRejectEvent;
import lansaren.ember.message.trade.OrderReplaceEvent;
import lansaren.ember.message.trade.OrderReplaceRejectEvent;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderRestateEvent;
import lansaren.ember.message.trade.OrderStatusEvent;
import lansaren.ember.message.trade.OrderStatusRequest;
import lansaren.ember.message.trade.OrderTradeCancelEvent;
import lansaren.ember.message.trade.OrderTradeCorrectEvent;
import lansaren.ember.message.trade.OrderTradeReportEvent;
import lansaren.ember.message.trade.SessionStatusEvent;
import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.ember.message.trade.oms.BinaryMessage;
import lansaren.ember.message.trade.oms.MutablePositionReport;
import lansaren.ember.message.trade.oms.MutablePositionRequest;
import lansaren.ember.message.trade.oms.Position;
import lansaren.ember.message.trade.oms.PositionReport;
import lansaren.ember.message.trade.oms.PositionRequest;
import lansaren.ember.message.trade.oms.PositionSnapshot;
import lansaren.ember.monitor.impl.providers.ConfigProvider;
import lansaren.ember.monitor.impl.utils.OneToManyCorrelation;
import lansaren.ember.monitor.impl.utils.OneToOneCorrelation;
import lansaren.ember.service.OrderEventHandler;
import lansaren.ember.service.oms.position.Projection;
import lansaren.json.JsonCodecException;
import lansaren.util.collections.generated.ObjectArrayList;
import lansaren.util.collections.generated.ObjectList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import javax.annotation.PreDestroy;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Spring creates this bean only when web.gateway.enabled is "true" or the property is absent, as
 * matchIfMissing is set.
 */
@Service
@ConditionalOnProperty(value = "web.gateway.enabled", havingValue = "true", matchIfMissing = true)
public class ApiGatewayServiceImpl implements ApiGatewayService {

    private static final EpochClock CLOCK = SystemEpochClock.INSTANCE;
    /**
     * Last four characters of a random UUID, fixed for the life of the process; every generated id
     * starts with it, so the Receiver can tell replies to this instance's queries from other
     * traffic. For "123e4567-e89b-12d3-a456-426614174000", substring(32) gives "4000".
     */
    private static final String ID_PREFIX = generateIdPrefix();
    /**
     * 15000 ms allowed skew between a client-supplied timestamp and the local clock, checked in
     * verifyTimestamp.
     */
    private static final long TIMESTAMP_DIFFERENCE_LIMIT = TimeUnit.SECONDS.toMillis(15);
    /**
     * 10000 ms that each query method waits on its correlation future before failing with TIMEOUT.
     */
    private static final long RPC_TIMEOUT = TimeUnit.SECONDS.toMillis(10);

    /**
     * These keys lie outside the [6000,8999] range that verifyCustomAttributes allows, so a client
     * can never send an attribute that looks like one of these internal correlation markers.
     */
    private static final int ATTRIBUTE_SINGLE_STATUS_CORRELATION_ID = 10123;
    private static final int ATTRIBUTE_MULTI_STATUS_CORRELATION_ID = 10124;

    /**
     * The three correlation maps are written by caller threads through begin and completed by the
     * Receiver thread, keyed by the generated id string.
     */
    private final OneToOneCorrelation<MutableOrderStatusEvent> singleStatusCorrelation = new OneToOneCorrelation<>();
    private final OneToManyCorrelation<List<MutableOrderStatusEvent>> multiStatusCorrelation = new OneToManyCorrelation<>();
    private final OneToManyCorrelation<List<MutablePositionReport>> positionCorrelation = new OneToManyCorrelation<>();

    private final MessageBus client;
    private final WorkerRunner receiver;
    /**
     * Copy-on-write, so the Receiver thread can iterate a stable snapshot while other threads add
     * or remove listeners, without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Textual forms of the configured position projections whose first key is Source; verify
     * checks position requests and snapshots against this set.
     */
    private final Set<String> projections;

    /**
     * Assigned only in open and then used both by request methods on caller threads and by the
     * Receiver poll loop.
     */
    private Duplex session;

    /**
     * Builds the bus client, worker runner and projection set only when the account repository
     * reports itself available; otherwise all three stay null and open does nothing.
     */
    public ApiGatewayServiceImpl(ConfigProvider config, ApiAccountRepository repository) {
        if (repository.isAvailable()) {
            Config cfg = config.get();
            // Host and port of the message bus are read from messageBus.settings in the provided
            // config.
            String host = cfg.getString("messageBus.settings.host");
            int port = cfg.getInt("messageBus.settings.port");
            NamedThreadFactory names = new NamedThreadFactory("REST/WS Order Service Receiver");
            Receiver task = new Receiver();
            BackoffIdleStrategy strategy = new BackoffIdleStrategy();
            this.client = new EbitMessageBus(host, port);
            this.receiver = new WorkerRunner(names, task, strategy);
            this.projections = createProjections(cfg);
        } else {
            this.client = null;
            this.receiver = null;
            this.projections = null;
        }
    }

    /**
     * Runs on Spring context refresh. The session is created before the receiver starts, because
     * the first doWork call polls the session.
     */
    @EventListener
    public void open(ContextRefreshedEvent ignored) {
        if (client != null) {
            this.session = client.addDuplex(0);
            this.receiver.open();
        }
    }

    /**
     * Passes the receiver before the session it polls; session is still null here if open never
     * ran.
     */
    @PreDestroy
    public void close() {
        CloseHelper.close(receiver, session);
    }

    @Override
    public void addListener(Listener observer) {
        listeners.add(observer);
    }

    @Override
    public void removeListener(Listener observer) {
        listeners.remove(observer);
    }

    /**
     * Checks the new order, sets its sourceId from the account and publishes it. Results come back
     * later as order events delivered to listeners. Any failure goes through rethrow, so bus and
     * timeout errors surface as typed ApiGatewayServiceException values.
     */
    @Override
    public void placeOrder(ApiAccount account, OrderNewRequest request) throws ApiGatewayServiceException {
        try {
            // throws exception
            verify(request);

            // The request must be the mutable implementation, since the gateway writes fields into
            // the caller's object before sending it.
            MutableOrderNewRequest mutable = (MutableOrderNewRequest) request;

            // verify has rejected any client-supplied sourceId, so the account is the only place
            // this value comes from.
            mutable.setSourceId(account.getSourceId());

            // A client timestamp is kept only after verifyTimestamp accepted it; otherwise the
            // local clock fills it in.
            if (!mutable.hasTimestamp()) {
                mutable.setTimestamp(CLOCK.time());
            }

            session.onNewOrderRequest(mutable);
        } catch (Throwable t) {
            rethrow(t);
        }
    }

    /**
     * Same flow as placeOrder, plus a generated requestId when the client gave none.
     */
    @Override
    public void cancelOrder(ApiAccount account, OrderCancelRequest request) throws ApiGatewayServiceException {
        try {
            // throws exception
            verify(request);

            MutableOrderCancelRequest mutable = (MutableOrderCancelRequest) request;

            mutable.setSourceId(account.getSourceId());

            if (!mutable.hasTimestamp()) {
                mutable.setTimestamp(CLOCK.time());
            }

            // The generated id carries ID_PREFIX, like the query correlation ids.
            if (!mutable.hasRequestId()) {
                mutable.setRequestId(generateId());
            }

            session.onCancelOrderRequest(mutable);
        } catch (Throwable t) {
            rethrow(t);
        }
    }

    /**
     * Overload resolution picks verify(OrderReplaceRequest), which runs the full entry checks and
     * also requires originalOrderId.
     */
    @Override
    public void replaceOrder(ApiAccount account, OrderReplaceRequest request) throws ApiGatewayServiceException {
        try {
            // throws exception
            verify(request);

            MutableOrderReplaceRequest mutable = (MutableOrderReplaceRequest) request;

            mutable.setSourceId(account.getSourceId());

            if (!mutable.hasTimestamp()) {
                mutable.setTimestamp(CLOCK.time());
            }

            // Passes request rather than mutable; both refer to the same object, so the sourceId
            // and timestamp set above are included.
            session.onReplaceOrderRequest(request);
        } catch (Throwable t) {
            rethrow(t);
        }
    }

    /**
     * Fire-and-forget status request. With no correlation attribute, the reply's OrderStatusEvent
     * is not consumed by correlate and reaches every listener.
     */
    @Override
    public void requestOrder(ApiAccount account, OrderStatusRequest request) throws ApiGatewayServiceException {
        try {
            // throws exception
            verify(request);

            MutableOrderStatusRequest mutable = (MutableOrderStatusRequest) request;

            mutable.setSourceId(account.getSourceId());

            if (!mutable.hasTimestamp()) {
                mutable.setTimestamp(CLOCK.time());
            }

            session.onOrderStatusRequest(request);
        } catch (Throwable t) {
            rethrow(t);
        }
    }

    /**
     * Synchronous status lookup. A correlation attribute with a fresh id is appended, the request
     * is published through singleStatusCorrelation, and the caller blocks for at most RPC_TIMEOUT.
     * The Receiver strips the attribute and completes the future with a copy of the matching
     * event.
     */
    @Override
    public OrderStatusEvent queryOrder(ApiAccount account, OrderStatusRequest request) throws ApiGatewayServiceException {
        try {
            // throws exception
            verify(request);

            MutableOrderStatusRequest mutable = (MutableOrderStatusRequest) request;

            mutable.setSourceId(account.getSourceId());

            if (!mutable.hasTimestamp()) {
                mutable.setTimestamp(CLOCK.time());
            }

            // For example, a prefix of "4000" gives a 36-character id "4000" followed by 32 hex
            // digits, which correlate later recognises by that prefix.
            String id = generateId();

            MutableCustomAttribute attribute = new MutableCustomAttribute();
            attribute.setKey(ATTRIBUTE_SINGLE_STATUS_CORRELATION_ID);
            attribute.setValue(id);

            // Appends to the client's own attribute list when one exists, so client attributes
            // travel with the request; a list of capacity 1 is made otherwise. The cast needs the
            // concrete ObjectArrayList type.
            ObjectArrayList<CustomAttribute> attributes =
                    mutable.hasAttributes() ? (ObjectArrayList<CustomAttribute>) mutable.getAttributes() : new ObjectArrayList<>(1);

            attributes.add(attribute);

            mutable.setAttributes(attributes);

            // The publish is wrapped in a Runnable and handed to begin together with the id. The
            // future returned is the one the Receiver completes under that id.
            Runnable call = () -> session.onOrderStatusRequest(mutable);
            Future<MutableOrderStatusEvent> future = singleStatusCorrelation.begin(id, call);

            // Blocks the calling thread; after 10000 ms get throws TimeoutException, which rethrow
            // maps to TIMEOUT.
            MutableOrderStatusEvent response = future.get(RPC_TIMEOUT, TimeUnit.MILLISECONDS);

            // An unknown-order reply still completes the future, so it is turned into NOT_FOUND
            // here.
            if (response.isOrderUnknown()) {
                throw new ApiGatewayServiceException(ApiGatewayServiceException.Type.NOT_FOUND, "Order is not found");
            } else {
                return response;
            }
        } catch (ExecutionException ex) {
            rethrow(ex.getCause());
        } catch (Throwable t) {
            rethrow(t);
        }

        return null;
    }

    /**
     * Same pattern as queryOrder, but under the multi-status key. The Receiver gathers every reply
     * for the id into one list and completes it on the last report, or with an empty list when the
     * order is unknown.
     */
    @Override
    public List<? extends OrderStatusEvent> queryOrders(ApiAccount account, OrderMassStatusRequest request) throws ApiGatewayServiceException {
        try {
            // throws exception
            verify(request);

            MutableOrderMassStatusRequest mutable = (MutableOrderMassStatusRequest) request;

            mutable.setSourceId(account.getSourceId());

            if (!mutable.hasTimestamp()) {
                mutable.setTimestamp(CLOCK.time());
            }

            String id = generateId();

            MutableCustomAttribute attribute = new MutableCustomAttribute();
            attribute.setKey(ATTRIBUTE_MULTI_STATUS_CORRELATION_ID);
            attribute.setValue(id);

            ObjectArrayList<CustomAttribute> attributes =
                    mutable.hasAttributes() ? (ObjectArrayList<CustomAttribute>) mutable.getAttributes() : new ObjectArrayList<>(1);

            attributes.add(attribute);

            mutable.setAttributes(attributes);

            Runnable call = () -> session.onMassOrderStatusRequest(mutable);
            Future<List<MutableOrderStatusEvent>> future = multiStatusCorrelation.begin(id, call);
            return future.get(RPC_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (ExecutionException ex) {
            rethrow(ex.getCause());
        } catch (Throwable t) {
            rethrow(t);
        }

        return null;
    }

    /**
     * Position query correlated by requestId instead of an attribute. verify rejects a client
     * requestId, so the generated one is always used. Reports accumulate into a list until the
     * last one arrives, and a not-found report fails the future.
     */
    @Override
    public List<? extends PositionReport> queryPositions(ApiAccount account, PositionRequest request) {
        try {
            // throws exception
            verify(request);

            MutablePositionRequest mutable = (MutablePositionRequest) request;

            mutable.setSourceId(account.getSourceId());

            if (!mutable.hasTimestamp()) {
                mutable.setTimestamp(CLOCK.time());
            }

            String id = generateId();

            mutable.setRequestId(id);

            Runnable call = () -> session.onPositionRequest(mutable);
            // A not-found reply fails this future with NOT_FOUND, which reaches the caller as the
            // cause of the ExecutionException caught below.
            Future<List<MutablePositionReport>> future = positionCorrelation.begin(id, call);
            return future.get(RPC_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (ExecutionException ex) {
            rethrow(ex.getCause());
        } catch (Throwable t) {
            rethrow(t);
        }

        return null;
    }

    /**
     * Publishes a position snapshot after the projection and path checks. No sourceId or timestamp
     * is set, and the call is not wrapped in try, so bus exceptions propagate without being mapped
     * by rethrow.
     */
    @Override
    public void adjustPosition(ApiAccount account, PositionSnapshot request) {
        // throws exception
        verify(account, request);

        session.onPositionSnapshot(request);
    }

    /**
     * Random 32 hex digits with the dashes removed, behind the per-process prefix.
     */
    private static String generateId() {
        return ID_PREFIX + UUID.randomUUID().toString().replace("-", "");
    }

    private static String generateIdPrefix() {
        return UUID.randomUUID().toString().substring(32);
    }

    /**
     * Checks run in order and the first failure is thrown, so a request missing both orderId and
     * symbol reports orderId. Reserved fields that the gateway sets itself must be absent.
     */
    private void verify(OrderEntryRequest request) {
        if (request.hasSequence()) {
            throw ApiGatewayServiceException.badRequest("Reserved field is present: sequence");
        }

        if (request.hasSourceId()) {
            throw ApiGatewayServiceException.badRequest("Reserved field is present: sourceId");
        }

        if (!request.hasOrderId()) {
            throw ApiGatewayServiceException.badRequest("Required field is missing: orderId");
        }

        if (!request.hasSymbol()) {
            throw ApiGatewayServiceException.badRequest("Required field is missing: symbol");
        }

        if (!request.hasSide()) {
            throw ApiGatewayServiceException.badRequest("Required field is missing: side");
        }

        if (!request.hasQuantity()) {
            throw ApiGatewayServiceException.badRequest("Required field is missing: quantity");
        }

        if (!request.hasOrderType()) {
            throw ApiGatewayServiceException.badRequest("Required field is missing: orderType");
        }

        // Timestamp, price fields and attribute keys are checked only after the basic field checks
        // pass.
        verifyTimestamp(request);
        verifyOrderTypeWithPrices(request);
        verifyCustomAttributes(request);
    }

    private void verify(OrderReplaceRequest request) {
        verify((OrderEntryRequest) request);

        if (!request.hasOriginalOrderId()) {
            throw ApiGatewayServiceException.badRequest("Required field is missing: originalOrderId");
        }
    }

    /**
     * Cancels need only orderId, but destinationId is also reserved here, unlike the entry checks.
     */
    private void verify(OrderCancelRequest request) {
        if (request.hasSequence()) {
            throw ApiGatewayServiceException.badRequest("Reserved field is present: sequence");
        }

        if (request.hasSourceId()) {
            throw ApiGatewayServiceException.badRequest("Reserved field is present: sourceId");
        }

        if (request.hasDestinationId()) {
            throw ApiGatewayServiceException.badRequest("Reserved field is present: destinationId");
        }

        if (!request.hasOrderId()) {
            throw ApiGatewayServiceException.badRequest("Required field is missing: orderId");
        }

        verifyTimestamp(request);
        verifyCustomAttributes(request);
    }

    private void verify(OrderStatusRequest request) {
        if (request.hasSequence()) {
            throw ApiGatewayServiceException.badRequest("Reserved field is present: sequence");
        }

        if (request.hasSourceId()) {
            throw ApiGatewayServiceException.badRequest("Reserved field is present: sourceId");
        }

        if (!request.hasOrderId()) {
            throw ApiGatewayServiceException.badRequest("Required field is missing: orderId");
        }

        verifyTimestamp(request);
        verifyCustomAttributes(request);
    }

    /**
     * No orderId is required, since a mass status request is not about one order.
     */
    private void verify(OrderMassStatusRequest request) {
        if (request.hasSequence()) {
            throw ApiGatewayServiceException.badRequest("Reserved field is present: sequence");
        }

        if (request.hasSourceId()) {
            throw ApiGatewayServiceException.badRequest("Reserved field is present: sourceId");
        }

        verifyTimestamp(request);
        verifyCustomAttributes(request);
    }

    /**
     * requestId is reserved because queryPositions always sets it for correlation.
     */
    private void verify(PositionRequest request) {
        if (request.hasRequestId()) {
            throw ApiGatewayServiceException.badRequest("Reserved field is present: requestId");
        }

        if (request.hasSourceId()) {
            throw ApiGatewayServiceException.badRequest("Reserved field is present: sourceId");
        }

        if (!request.hasProjection()) {
            throw ApiGatewayServiceException.badRequest("Required field is missing: projection");
        }

        String projection = request.getProjection().toString();

        // Checked before the set lookup so that a non-Source projection gets the more specific
        // message.
        if (!projection.startsWith(ProjectionKey.Source.name())) {
            throw ApiGatewayServiceException.badRequest("Projection must start with: Source");
        }

        if (!projections.contains(projection)) {
            throw ApiGatewayServiceException.badRequest("Projection is unknown: " + projection);
        }

        verifyTimestamp(request);
    }

    /**
     * The snapshot's projection must be a configured Source projection. Every position path must
     * then lie under the account's decoded source id.
     */
    private void verify(ApiAccount account, PositionSnapshot request) {
        // String.valueOf turns a null projection into "null", which then fails the set lookup
        // instead of throwing.
        String projection = String.valueOf(request.getProjection());

        if (!projections.contains(projection)) {
            throw ApiGatewayServiceException.badRequest("Projection is unknown: " + projection);
        }

        String source = AlphanumericCodec.decode(account.getSourceId());

        if (request.getPositions() != null) {
            for (Position position : request.getPositions()) {
                // A "/" is appended to both sides so that only whole segments match. With source
                // "ACC", path "ACC" or "ACC/BTC" passes, but "ACCX/BTC" fails, because "ACCX/BTC/"
                // does not start with "ACC/".
                if (!(position.getPath() + "/").startsWith(source + "/")) {
                    throw ApiGatewayServiceException.badRequest("Position path must start with: " + source);
                }
            }
        }
    }

    /**
     * An absent timestamp passes and is filled in later by the caller.
     */
    private static void verifyTimestamp(ApiMessage request) {
        // Skew in either direction counts. With now = 100000, a timestamp of 80000 gives 20000 >
        // 15000 and is rejected, while exactly 15000 passes. The exception type differs from the
        // others and is rethrown unchanged by rethrow.
        if (request.hasTimestamp() && Math.abs(CLOCK.time() - request.getTimestamp()) > TIMESTAMP_DIFFERENCE_LIMIT) {
            throw new JsonCodecException("Timestamp is not in sync. Max allowed difference: " + TIMESTAMP_DIFFERENCE_LIMIT + " ms");
        }
    }

    /**
     * MARKET allows no prices, LIMIT needs only limitPrice, STOP needs only stopPrice, and
     * STOP_LIMIT needs both. Order types outside these four cases get no price checks.
     */
    private static void verifyOrderTypeWithPrices(OrderEntryRequest request) {
        switch (request.getOrderType()) {
            case MARKET:
                if (request.hasLimitPrice()) {
                    throw ApiGatewayServiceException.badRequest("Conditional field is present for MARKET order: limitPrice");
                }

                if (request.hasStopPrice()) {
                    throw ApiGatewayServiceException.badRequest("Conditional field is present for MARKET order: stopPrice");
                }

                break;

            case LIMIT:
                if (!request.hasLimitPrice()) {
                    throw ApiGatewayServiceException.badRequest("Conditional field is missing for LIMIT order: limitPrice");
                }

                if (request.hasStopPrice()) {
                    throw ApiGatewayServiceException.badRequest("Conditional field is present for LIMIT order: stopPrice");
                }

                break;

            case STOP:
                if (request.hasLimitPrice()) {
                    throw ApiGatewayServiceException.badRequest("Conditional field is present for STOP order: limitPrice");
                }

                if (!request.hasStopPrice()) {
                    throw ApiGatewayServiceException.badRequest("Conditional field is missing for STOP order: stopPrice");
                }

                break;

            case STOP_LIMIT:
                if (!request.hasLimitPrice()) {
                    throw ApiGatewayServiceException.badRequest("Conditional field is missing for STOP_LIMIT order: limitPrice");
                }

                if (!request.hasStopPrice()) {
                    throw ApiGatewayServiceException.badRequest("Conditional field is missing for STOP_LIMIT order: stopPrice");
                }

                break;
        }
    }

    private static void verifyCustomAttributes(TradeApiMessage message) {
        if (message.hasAttributes()) {
            ObjectList<CustomAttribute> attributes = message.getAttributes();
            int size = attributes.size();

            for (int i = 0; i < size; i++) {
                CustomAttribute attribute = attributes.get(i);
                int key = attribute.getKey();

                // The range is inclusive: 6000 and 8999 pass, 5999 and 9000 fail. This also blocks
                // the two internal correlation keys.
                if (key < 6000 || key > 8999) {
                    throw ApiGatewayServiceException.badRequest("Custom attribute key is out of allowed range [6000,8999]");
                }
            }
        }
    }

    /**
     * Maps bus and timeout failures to typed gateway errors. Any other throwable, including
     * ApiGatewayServiceException thrown inside the try blocks, goes to LangUtil.rethrowUnchecked.
     */
    private static void rethrow(Throwable t) {
        // Checked before PublicationException, so back pressure is reported as OVERLOAD.
        if (t instanceof PublicationBackPressure) {
            throw new ApiGatewayServiceException(ApiGatewayServiceException.Type.OVERLOAD);
        }

        if (t instanceof PublicationException) {
            throw new ApiGatewayServiceException(ApiGatewayServiceException.Type.UNAVAILABLE);
        }

        if (t instanceof TimeoutException) {
            throw new ApiGatewayServiceException(ApiGatewayServiceException.Type.TIMEOUT);
        }

        LangUtil.rethrowUnchecked(t);
    }

    /**
     * Builds the position projections from config and keeps the text form of each one whose first
     * key is Source. Projections with null or empty keys are skipped.
     */
    private static Set<String> createProjections(Config cfg) {
        Set<String> projections = new HashSet<>();
        List<Projection> supported = RiskPositionManagerFactory.createPositionProjections(cfg, null);

        for (Projection candidate : supported) {
            ProjectionKey[] keys = candidate.getKeys();

            if (keys != null && keys.length > 0 && keys[0] == ProjectionKey.Source) {
                String projection = candidate.toString();
                projections.add(projection);
            }
        }

        return projections;
    }

    /**
     * Worker driven by the WorkerRunner on its own thread. It polls the shared session and
     * receives bus messages as Subscriber callbacks, so every callback and all listener
     * notifications run on this one thread.
     */
    private final class Receiver extends AbstractWorker implements Subscriber {

        /**
         * Upper bound on messages dispatched per poll, so one doWork call cannot run without
         * limit.
         */
        private static final int MESSAGE_LIMIT = 256;

        /**
         * Negative means not connected; starting at -1 means the first non-negative id seen
         * reports onConnected only.
         */
        private long connectionId = -1;

        /**
         * Returns the number of messages handled. The connection check runs only on idle cycles,
         * when the poll returned 0.
         */
        @Override
        public int doWork() {
            int work = session.poll(this, MESSAGE_LIMIT);

            if (work == 0) {
                checkConnection();
            }

            return work;
        }

        /**
         * Each order event is forwarded unchanged to every listener in registration order; the
         * loop variable type shows that every Listener is an OrderEventHandler.
         */
        @Override
        public void onOrderPendingNewEvent(OrderPendingNewEvent event) {
            for (OrderEventHandler listener : listeners) {
                listener.onOrderPendingNewEvent(event);
            }
        }

        @Override
        public void onOrderNewEvent(OrderNewEvent event) {
            for (OrderEventHandler listener : listeners) {
                listener.onOrderNewEvent(event);
            }
        }

        @Override
        public void onOrderRejectEvent(OrderRejectEvent event) {
            for (OrderEventHandler listener : listeners) {
                listener.onOrderRejectEvent(event);
            }
        }

        @Override
        public void onOrderPendingCancelEvent(OrderPendingCancelEvent event) {
            for (OrderEventHandler listener : listeners) {
                listener.onOrderPendingCancelEvent(event);
            }
        }

        @Override
        public void onOrderCancelEvent(OrderCancelEvent event) {
            for (OrderEventHandler listener : listeners) {
                listener.onOrderCancelEvent(event);
            }
        }

        @Override
        public void onOrderCancelRejectEvent(OrderCancelRejectEvent event) {
            for (OrderEventHandler listener : listeners) {
                listener.onOrderCancelRejectEvent(event);
            }
        }

        @Override
        public void onOrderPendingReplaceEvent(OrderPendingReplaceEvent event) {
            for (OrderEventHandler listener : listeners) {
                listener.onOrderPendingReplaceEvent(event);
            }
        }

        @Override
        public void onOrderReplaceEvent(OrderReplaceEvent event) {
            for (OrderEventHandler listener : listeners) {
                listener.onOrderReplaceEvent(event);
            }
        }

        @Override
        public void onOrderReplaceRejectEvent(OrderReplaceRejectEvent event) {
            for (OrderEventHandler listener : listeners) {
                listener.onOrderReplaceRejectEvent(event);
            }
        }

        @Override
        public void onOrderRestateEvent(OrderRestateEvent event) {
            for (OrderEventHandler listener : listeners) {
                listener.onOrderRestateEvent(event);
            }
        }

        /**
         * Events consumed by a pending query are not forwarded, so listeners never see replies
         * generated for queryOrder or queryOrders.
         */
        @Override
        public void onOrderStatusEvent(OrderStatusEvent event) {
            boolean correlated = correlate(event);

            if (!correlated) {
                for (OrderEventHandler listener : listeners) {
                    listener.onOrderStatusEvent(event);
                }
            }
        }

        @Override
        public void onOrderTradeReportEvent(OrderTradeReportEvent event) {
            for (OrderEventHandler listener : listeners) {
                listener.onOrderTradeReportEvent(event);
            }
        }

        @Override
        public void onOrderTradeCancelEvent(OrderTradeCancelEvent event) {
            for (OrderEventHandler listener : listeners) {
                listener.onOrderTradeCancelEvent(event);
            }
        }

        @Override
        public void onOrderTradeCorrectEvent(OrderTradeCorrectEvent event) {
            for (OrderEventHandler listener : listeners) {
                listener.onOrderTradeCorrectEvent(event);
            }
        }

        /**
         * Position reports are used only to complete queryPositions calls and are never forwarded
         * to listeners.
         */
        @Override
        public void onPositionReport(PositionReport response) {
            correlate(response);
        }

        /**
         * These message kinds are received but deliberately ignored by this gateway.
         */
        @Override
        public void onRiskUpdateResponse(RiskUpdateResponse response) {

        }

        @Override
        public void onRiskTableSnapshotResponse(RiskTableSnapshotResponse response) {

        }

        @Override
        public void onSessionStatusEvent(SessionStatusEvent event) {

        }

        @Override
        public void onBinaryMessage(BinaryMessage msg) {

        }

        @Override
        public void onKillSwitchEvent(KillSwitchEvent event) {

        }

        @Override
        public void onServiceListResponse(ServiceListResponse response) {

        }

        /**
         * Compares the session's current connection id with the last one seen. For -1 to 5 only
         * onConnected fires, for 5 to 7 onDisconnected then onConnected fire, and for 5 to -1 only
         * onDisconnected fires.
         */
        private void checkConnection() {
            long previous = connectionId;
            long next = session.getConnectionId();

            if (next != previous) {
                connectionId = next;

                if (previous >= 0) {
                    for (Listener observer : listeners) {
                        observer.onDisconnected();
                    }
                }

                if (next >= 0) {
                    for (Listener observer : listeners) {
                        observer.onConnected();
                    }
                }
            }
        }

        /**
         * Finds the first attribute with one of the two correlation keys. Returns true as soon as
         * one is found, even when its value lacks this process's prefix, so such an event is not
         * forwarded to listeners either. Events without such an attribute return false.
         */
        private boolean correlate(OrderStatusEvent event) {
            if (event.hasAttributes()) {
                MutableOrderStatusEvent mutable = (MutableOrderStatusEvent) event;
                ObjectArrayList<CustomAttribute> attributes = (ObjectArrayList<CustomAttribute>) mutable.getAttributes();
                int i = 0;
                int size = attributes.size();

                while (i < size) {
                    CustomAttribute attribute = attributes.get(i);
                    int attributeKey = attribute.getKey();
                    CharSequence value = attribute.getValue();

                    if (attributeKey != ATTRIBUTE_SINGLE_STATUS_CORRELATION_ID && attributeKey != ATTRIBUTE_MULTI_STATUS_CORRELATION_ID) {
                        i += 1;

                        continue;
                    }

                    // Only ids generated by this process are completed; others found under the
                    // same keys are skipped.
                    if (value != null && CharSequenceUtil.startsWith(value, ID_PREFIX)) {
                        // The internal correlation attribute is stripped and destinationId is
                        // overwritten before the event is handed to the waiting caller.
                        mutable.setDestinationId(Long.MIN_VALUE);

                        // An attribute list holding only the correlation entry is replaced by null
                        // rather than left empty.
                        if (attributes.size() == 1) {
                            mutable.setAttributes(null);
                        } else {
                            attributes.remove(i);
                        }

                        String correlationId = value.toString();
                        // A copy is stored because the caller reads the result on another thread,
                        // after this callback has returned.
                        MutableOrderStatusEvent copy = mutable.copy();

                        if (attributeKey == ATTRIBUTE_SINGLE_STATUS_CORRELATION_ID) {
                            singleStatusCorrelation.complete(correlationId, copy);
                        } else {
                            // Creates the list on the first report for an id and appends this copy
                            // to it, so successive reports build one list.
                            Function<List<MutableOrderStatusEvent>, List<MutableOrderStatusEvent>> adder = list -> {
                                if (list == null) {
                                    list = new ArrayList<>();
                                }

                                list.add(copy);

                                return list;
                            };

                            // Unknown order ends the query with an empty list. Otherwise reports
                            // are added with partial until one marked last completes the list; for
                            // example, two partial reports and a last one give a list of three.
                            if (mutable.isOrderUnknown()) {
                                multiStatusCorrelation.complete(correlationId, list -> Collections.emptyList());
                            } else if (mutable.isLastReport()) {
                                multiStatusCorrelation.complete(correlationId, adder);
                            } else {
                                multiStatusCorrelation.partial(correlationId, adder);
                            }
                        }
                    }

                    return true;
                }
            }

            return false;
        }

        /**
         * Matches reports by requestId carrying ID_PREFIX, the id queryPositions set; reports for
         * other request ids are ignored.
         */
        private void correlate(PositionReport response) {
            if (response.hasRequestId() && CharSequenceUtil.startsWith(response.getRequestId(), ID_PREFIX)) {
                String requestId = response.getRequestId().toString();

                // Found reports are copied, so the stored result stays valid after this callback
                // returns, and then accumulated like multi-status replies, completing when isLast
                // is set.
                if (response.isFound()) {
                    MutablePositionReport copy = new MutablePositionReport(response);
                    copy.setDestinationId(Long.MIN_VALUE);

                    Function<List<MutablePositionReport>, List<MutablePositionReport>> adder = list -> {
                        if (list == null) {
                            list = new ArrayList<>();
                        }

                        list.add(copy);

                        return list;
                    };

                    if (response.isLast()) {
                        positionCorrelation.complete(requestId, adder);
                    } else {
                        positionCorrelation.partial(requestId, adder);
                    }
                } else {
                    // Fails the whole query, so queryPositions receives NOT_FOUND and any reports
                    // already gathered are not returned.
                    positionCorrelation.fail(requestId, new ApiGatewayServiceException(ApiGatewayServiceException.Type.NOT_FOUND, "Positions are not found"));
                }
            }
        }

    }
}
