/*
 * Runs a WebSocket endpoint where API accounts sign in with an HMAC signature, send order
 * requests, and get their order events streamed back. Each connection keeps a SessionState in its
 * attribute map. The first text message must be an auth request; after that, messages are decoded
 * as trade requests and passed to the gateway service. The Sender listener gets gateway events on
 * the gateway's side and routes each one to every session registered under the event's destination
 * id. Gateway connect and disconnect callbacks flip the enabled flag, and close() is where a
 * session is marked closed and removed from both maps.
 */
package lansaren.ember.monitor.impl.controllers.gateway.v1.ws;

import lansaren.anvil.util.JsonUtil;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.ember.message.EmberJsonCodec;
import lansaren.ember.message.trade.MutableOrderCancelRejectEvent;
import lansaren.ember.message.trade.MutableOrderRejectEvent;
import lansaren.ember.message.trade.MutableOrderReplaceRejectEvent;
import lansaren.ember.message.trade.MutableTradeApiMessage;
import lansaren.ember.message.trade.OrderCancelEvent;
import lansaren.ember.message.trade.OrderCancelRejectEvent;
import lansaren.ember.message.trade.OrderCancelRequest;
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
import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.ember.monitor.impl.error.ApiError;
import lansaren.ember.monitor.impl.models.codecs.AuthRequestJsonCodec;
import lansaren.ember.monitor.impl.models.dto.AuthRequest;
import lansaren.ember.monitor.impl.models.dto.AuthResponse;
import lansaren.ember.monitor.impl.services.gateway.v1.ApiAccount;
import lansaren.ember.monitor.impl.services.gateway.v1.ApiAccountRepository;
import lansaren.ember.monitor.impl.services.gateway.v1.ApiGatewayService;
import lansaren.ember.monitor.impl.utils.SignatureUtils;
import lansaren.ember.monitor.impl.utils.TextUtils;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.json.JsonCodecException;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Controller;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * WebSocket streaming gateway.
 */
@Controller
@ConditionalOnProperty(value = "web.gateway.enabled", havingValue = "true", matchIfMissing = true)
public final class GatewayWsController extends TextWebSocketHandler {

    private static final Log LOG = LogFactory.getLog(GatewayWsController.class);

    /**
     * Its time() is compared with a limit given in milliseconds and used to stamp outgoing
     * responses and reject events.
     */
    private static final EpochClock CLOCK = SystemEpochClock.INSTANCE;

    /**
     * Key for the SessionState in each session's attribute map; a session without this entry was
     * never admitted and its messages are ignored.
     */
    private static final String ATTRIBUTE_STATE = "state";
    /**
     * 10 000 ms in either direction: with the server at 1 000 000 and a request stamped 989 999,
     * the difference is 10 001 and the request is rejected.
     */
    private static final long TIMESTAMP_DIFFERENCE_LIMIT = TimeUnit.SECONDS.toMillis(10);

    /**
     * Every admitted session, keyed by session id; disable() walks this map to close them all.
     */
    private final ConcurrentHashMap<String, WebSocketSession> sessionById = new ConcurrentHashMap<>();
    /**
     * Authenticated sessions grouped by their account's source id; forward() looks up an event's
     * destination id here. Copy-on-write lists let forward() iterate while sessions are added or
     * removed.
     */
    private final ConcurrentHashMap<Long, CopyOnWriteArrayList<WebSocketSession>> sessionsBySourceId = new ConcurrentHashMap<>();

    private final Sender sender = new Sender();
    private final Receiver receiver = new Receiver();

    private final ApiGatewayService gateway;
    private final ApiAccountRepository accounts;

    /**
     * Volatile because the gateway listener writes it while WebSocket threads read it; it starts
     * false, so connections made before the gateway reports it is connected are closed straight
     * away.
     */
    private volatile boolean enabled;

    public GatewayWsController(
            final ApiGatewayService gateway,
            final ApiAccountRepository accounts
    ) {
        // From this point the sender can receive connect, disconnect and order event callbacks
        // from the gateway.
        gateway.addListener(this.sender);

        this.gateway = gateway;
        this.accounts = accounts;
    }

    @Override
    public void afterConnectionEstablished(final WebSocketSession session) {
        LOG.info("WS Gateway. Session: %s. Connection opened: %s.")
                .with(session.getId())
                .with(session.getRemoteAddress());

        // enabled is read once before registering and again after. If disable() runs in between,
        // its loop over sessionById may miss the new session, and the second read closes it
        // instead.
        final boolean added = this.enabled;
        if (added) {
            // The state is stored before the session enters sessionById, so a close() reached
            // through disable() always finds it.
            session.getAttributes().put(ATTRIBUTE_STATE, new SessionState());
            this.sessionById.put(session.getId(), session);
        }

        if (!added || !this.enabled) {
            close(session, CloseStatus.SERVICE_RESTARTED);
        }
    }

    @Override
    protected void handleTextMessage(final WebSocketSession session, final TextMessage message) {
        LOG.debug("WS Gateway. Session: %s. Message is received: %s.")
                .with(session.getId())
                .with(message.getPayload());

        final SessionState state = (SessionState) session.getAttributes().get(ATTRIBUTE_STATE);
        try {
            // Messages on a closed or never-admitted session are dropped without a reply.
            if (state == null || state.closed) {
                return;
            }

            this.receiver.onMessage(session, state, message);
        } catch (JsonCodecException e) {
            // state is non-null here, because the receiver only runs after the null check. Before
            // authentication the error goes back as a failed AuthResponse, afterwards as an
            // ApiError. The reply is sent before close(), since send() skips closed states.
            final Object response = state.authenticated
                    ? ApiError.from(e)
                    : new AuthResponse()
                    .setSuccess(false)
                    .setMessage(e.getMessage())
                    .setTimestamp(CLOCK.time())
                    ;
            send(session, state, new TextMessage(response.toString()));
            close(session, CloseStatus.BAD_DATA);
        } catch (Throwable e) {
            LOG.warn("WS Gateway. Session: %s. Message can't be processed. Unknown: %s")
                    .with(session.getId())
                    .with(e);

            close(session, CloseStatus.SERVER_ERROR);
        }

    }

    @Override
    public void handleTransportError(final WebSocketSession session, final Throwable exception) {
        // Only logs; removing the session from the maps is left to afterConnectionClosed.
        LOG.debug("WS Gateway. Session: %s. Connection error: %s.")
                .with(session.getId())
                .with(exception);
    }

    @Override
    public void afterConnectionClosed(final WebSocketSession session, final CloseStatus status) {
        LOG.info("WS Gateway. Session: %s. Connection closed: status (%s), reason (%s).")
                .with(session.getId())
                .with(status.getCode())
                .with(status.getReason());

        // Runs the bookkeeping in close() so the closed session leaves both maps; the
        // session.close call inside is skipped if the session is no longer open.
        close(session, status);
    }

    /**
     * Replies from the receiver and events from the listener can target the same session on
     * different threads. Synchronizing on the state allows only one sendMessage at a time per
     * session. Failures are swallowed, and the warning is logged only while the session is still
     * open, so sends that race a close stay quiet.
     */
    public void send(final WebSocketSession session, final SessionState state, final TextMessage payload) {
        try {
            if (!session.isOpen() || state.closed) {
                return;
            }

            synchronized (state) {
                session.sendMessage(payload);
            }

            LOG.debug("WS Gateway. Session: %s. Message is sent: %s")
                    .with(session.getId())
                    .with(payload.getPayload());

        } catch (Throwable e) {
            if (session.isOpen()) {
                LOG.warn("WS Gateway. Session: %s. Message is not sent. Error: %s")
                        .with(session.getId())
                        .with(e);
            }
        }
    }

    /**
     * Safe to call more than once: only the call that first sets closed removes the session from
     * the maps. computeIfPresent removes the session from its list but keeps the list in the map
     * even when it becomes empty, and forward() treats an empty list as no listeners. Errors from
     * closing the socket are ignored.
     */
    private void close(final WebSocketSession session, final CloseStatus status) {
        SessionState state = (SessionState) session.getAttributes().get(ATTRIBUTE_STATE);
        if (state != null && !state.closed) {
            state.closed = true;
            this.sessionById.remove(session.getId());

            if (state.sourceId != null) {
                this.sessionsBySourceId.computeIfPresent(state.sourceId, (sourceId, list) -> {
                    list.remove(session);
                    return list;
                });
            }
        }

        try {
            if (session.isOpen()) {
                session.close(status);
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Called from Sender.onConnected; from then on new connections are kept.
     */
    private void enable() {
        LOG.info("WS Gateway. Gateway is enabled.");

        this.enabled = true;
    }

    private void disable() {
        LOG.info("WS Gateway. Gateway is disabled.");

        this.enabled = false;

        // ConcurrentHashMap iteration is weakly consistent, so close() can remove entries during
        // this loop without an exception.
        for (final WebSocketSession session : this.sessionById.values()) {
            close(session, CloseStatus.SERVICE_RESTARTED);
        }
    }

    private class Receiver {

        /**
         * The byte check runs first for every message. Until the session is authenticated, the
         * payload is parsed only as an auth request. After that, only the four request types are
         * accepted, and anything else throws JsonCodecException, which the caller answers with
         * BAD_DATA.
         */
        public void onMessage(final WebSocketSession session, final SessionState state, final TextMessage text) {
            final String payload = text.getPayload();

            if (!TextUtils.verify(payload)) {
                throw new JsonCodecException("Body contains forbidden bytes");
            }

            if (!state.authenticated) {
                final AuthRequest auth = AuthRequestJsonCodec.INSTANCE.decode(payload);
                onAuthRequest(session, state, auth);
                return;
            }

            final Object message = EmberJsonCodec.INSTANCE.decode(payload);

            if (message instanceof OrderNewRequest) {
                onOrderNewRequest(session, state, (OrderNewRequest) message);
            } else if (message instanceof OrderCancelRequest) {
                onOrderCancelRequest(session, state, (OrderCancelRequest) message);
            } else if (message instanceof OrderReplaceRequest) {
                onOrderReplaceRequest(session, state, (OrderReplaceRequest) message);
            } else if (message instanceof OrderStatusRequest) {
                onOrderStatusRequest(session, state, (OrderStatusRequest) message);
            } else {
                throw new JsonCodecException("Unknown message type");
            }
        }

        /**
         * Fields are checked in order, so only the first missing one is reported. The clock check
         * needs a timestamp, which is why it runs last.
         */
        public void onAuthRequest(final WebSocketSession session, final SessionState state, final AuthRequest request) {
            if (!request.hasApiKey()) {
                throw new JsonCodecException("Required field is missing: apiKey");
            } else if (!request.hasSignature()) {
                throw new JsonCodecException("Required field is missing: signature");
            } else if (!request.hasSalt()) {
                throw new JsonCodecException("Required field is missing: salt");
            } else if (!request.hasTimestamp()) {
                throw new JsonCodecException("Required field is missing: timestamp");
            } else if (Math.abs(CLOCK.time() - request.getTimestamp()) > TIMESTAMP_DIFFERENCE_LIMIT) {
                throw new JsonCodecException("Timestamp is not in sync. Max allowed difference: " + TIMESTAMP_DIFFERENCE_LIMIT + " ms");
            }

            final String apiKey = request.getApiKey();
            final String signature = request.getSignature();
            final String salt = request.getSalt();
            // The signed text uses the timestamp in the form JsonUtil.timestamp gives, not the raw
            // number. With apiKey "k1" and salt "s9", the data is "k1/s9/" followed by that
            // formatted timestamp.
            final String timestamp = JsonUtil.timestamp(request.getTimestamp());

            final ApiAccount account = accounts.getByApiKey(apiKey);
            if (account == null) {
                throw new JsonCodecException("Unknown api key");
            }

            final byte[] sign = TextUtils.fromHex(signature);
            if (sign == null) {
                throw new JsonCodecException("Invalid signature (expected hex format)");
            }

            final byte[] data = (apiKey + '/' + salt + '/' + timestamp).getBytes(StandardCharsets.US_ASCII);
            // The secret is turned into bytes with the platform default charset, while the signed
            // data uses US-ASCII.
            final byte[] secret = account.getApiSecret().getBytes();

            // The client's hex signature must equal the HMAC-SHA384 of data keyed with the account
            // secret; otherwise the auth request fails and the connection is closed.
            if (!SignatureUtils.verifyHmacSha384(data, sign, secret)) {
                throw new JsonCodecException("Invalid signature (failed verification)");
            }

            final Long sourceId = account.getSourceId();

            // The state is filled before the reply and before registration, so any session found
            // in sessionsBySourceId already has its account and source id set.
            state.account = account;
            state.authenticated = true;
            state.sourceId = sourceId;

            final AuthResponse response = new AuthResponse()
                    .setSuccess(true)
                    .setMessage("Authenticated session is established")
                    .setTimestamp(CLOCK.time());

            // The success response goes out before the session is registered for events, so it
            // reaches the client before any forwarded event.
            send(session, state, new TextMessage(response.toString()));

            // compute makes the create-or-append atomic per source id, so two sessions of one
            // account authenticating at once do not overwrite each other's list. A session that
            // close() has marked closed meanwhile is not added, as close() may have seen no
            // source id.
            sessionsBySourceId.compute(sourceId, (key, list) -> {
                if (list == null) list = new CopyOnWriteArrayList<>();
                if (!state.closed) list.add(session);
                return list;
            });
        }

        /**
         * A failure from the gateway becomes an order reject event built from the request's own
         * fields, with the exception message as the reason. The session stays open.
         */
        public void onOrderNewRequest(final WebSocketSession session, final SessionState state, final OrderNewRequest request) {
            try {
                gateway.placeOrder(state.account, request);
            } catch (Throwable e) {
                final MutableOrderRejectEvent event = new MutableOrderRejectEvent();
                event.setOrderId(request.getOrderId());
                event.setSymbol(request.getSymbol());
                event.setExchangeId(request.getExchangeId());
                event.setAccount(request.getAccount());
                event.setOrderType(request.getOrderType());
                event.setLimitPrice(request.getLimitPrice());
                event.setStopPrice(request.getStopPrice());
                event.setQuantity(request.getQuantity());
                event.setTimeInForce(request.getTimeInForce());
                event.setReason(e.getMessage());
                event.setTimestamp(CLOCK.time());

                send(session, state, new TextMessage(event.toString()));
            }
        }

        /**
         * Same pattern as a new order: a failed cancel is answered with a cancel reject event, and
         * the connection stays up.
         */
        public void onOrderCancelRequest(final WebSocketSession session, final SessionState state, final OrderCancelRequest request) {
            try {
                gateway.cancelOrder(state.account, request);
            } catch (Throwable e) {
                final MutableOrderCancelRejectEvent event = new MutableOrderCancelRejectEvent();
                event.setOrderId(request.getOrderId());
                event.setRequestId(request.getRequestId());
                event.setSymbol(request.getSymbol());
                event.setExchangeId(request.getExchangeId());
                event.setAccount(request.getAccount());
                event.setOrderType(request.getOrderType());
                event.setQuantity(request.getQuantity());
                event.setReason(e.getMessage());
                event.setTimestamp(CLOCK.time());

                send(session, state, new TextMessage(event.toString()));
            }
        }

        /**
         * A failed replace is answered with a replace reject event that carries both the new and
         * the original order id.
         */
        public void onOrderReplaceRequest(final WebSocketSession session, final SessionState state, final OrderReplaceRequest request) {
            try {
                gateway.replaceOrder(state.account, request);
            } catch (Throwable e) {
                final MutableOrderReplaceRejectEvent event = new MutableOrderReplaceRejectEvent();
                event.setOrderId(request.getOrderId());
                event.setOriginalOrderId(request.getOriginalOrderId());
                event.setSymbol(request.getSymbol());
                event.setExchangeId(request.getExchangeId());
                event.setAccount(request.getAccount());
                event.setOrderType(request.getOrderType());
                event.setQuantity(request.getQuantity());
                event.setReason(e.getMessage());
                event.setTimestamp(CLOCK.time());

                send(session, state, new TextMessage(event.toString()));
            }
        }

        /**
         * Unlike the other requests, a failed status request is answered with an ApiError and the
         * connection is closed with BAD_DATA.
         */
        public void onOrderStatusRequest(final WebSocketSession session, final SessionState state, final OrderStatusRequest request) {
            try {
                gateway.requestOrder(state.account, request);
            } catch (Throwable e) {
                final ApiError error = ApiError.from(e);
                send(session, state, new TextMessage(error.toString()));
                close(session, CloseStatus.BAD_DATA);
            }
        }

    }

    /**
     * Gateway callbacks: connect and disconnect switch the controller on and off, and each order
     * event is passed to forward().
     */
    private class Sender implements ApiGatewayService.Listener {

        @Override
        public void onConnected() {
            enable();
        }

        @Override
        public void onDisconnected() {
            disable();
        }

        @Override
        public void onOrderPendingNewEvent(final OrderPendingNewEvent event) {
            forward(event);
        }

        @Override
        public void onOrderNewEvent(final OrderNewEvent event) {
            forward(event);
        }

        @Override
        public void onOrderRejectEvent(final OrderRejectEvent event) {
            forward(event);
        }

        @Override
        public void onOrderPendingCancelEvent(final OrderPendingCancelEvent event) {
            forward(event);
        }

        @Override
        public void onOrderCancelEvent(final OrderCancelEvent event) {
            forward(event);
        }

        @Override
        public void onOrderCancelRejectEvent(final OrderCancelRejectEvent event) {
            forward(event);
        }

        @Override
        public void onOrderPendingReplaceEvent(final OrderPendingReplaceEvent event) {
            forward(event);
        }

        @Override
        public void onOrderReplaceEvent(final OrderReplaceEvent event) {
            forward(event);
        }

        @Override
        public void onOrderReplaceRejectEvent(final OrderReplaceRejectEvent event) {
            forward(event);
        }

        @Override
        public void onOrderTradeReportEvent(final OrderTradeReportEvent event) {
            forward(event);
        }

        @Override
        public void onOrderTradeCancelEvent(final OrderTradeCancelEvent event) {
            forward(event);
        }

        @Override
        public void onOrderTradeCorrectEvent(final OrderTradeCorrectEvent event) {
            forward(event);
        }

        @Override
        public void onOrderStatusEvent(final OrderStatusEvent event) {
            forward(event);
        }

        @Override
        public void onOrderRestateEvent(final OrderRestateEvent event) {
            forward(event);
        }

        /**
         * The destination id picks the target sessions. The message is cast to
         * MutableTradeApiMessage, so every event passed in must be of that type. Sequence and
         * destination id are set to Long.MIN_VALUE while the message is serialized, then restored,
         * so the caller's object ends up as it arrived. One TextMessage is shared by all target
         * sessions.
         */
        public void forward(final TradeApiMessage message) {
            final long accountId = message.getDestinationId();

            final CopyOnWriteArrayList<WebSocketSession> sessions = sessionsBySourceId.get(accountId);

            if (sessions == null || sessions.isEmpty()) {
                return;
            }

            final MutableTradeApiMessage mutant = (MutableTradeApiMessage) message;

            final long sequence = mutant.getSequence();
            mutant.setSequence(Long.MIN_VALUE);
            mutant.setDestinationId(Long.MIN_VALUE);

            final TextMessage event = new TextMessage(mutant.toString());

            mutant.setSequence(sequence);
            mutant.setDestinationId(accountId);

            for (final WebSocketSession session : sessions) {
                // Sessions closed after the list was read are skipped inside send() through their
                // closed flag.
                final SessionState state = (SessionState) session.getAttributes().get(ATTRIBUTE_STATE);
                send(session, state, event);
            }
        }

    }

    /**
     * The session's lock object for sends. closed is volatile, because it is read by the listener
     * thread without the lock; so is sourceId, which close() reads after setting closed while
     * onAuthRequest sets sourceId before reading closed.
     */
    private static final class SessionState {

        /**
         * Set on authentication and passed to the gateway as the owner of each request.
         */
        private ApiAccount account;
        private volatile Long sourceId;

        /**
         * Switches the receiver from auth decoding to trade request decoding; it is only set after
         * the signature check passes.
         */
        private boolean authenticated;
        private volatile boolean closed;

    }

}
