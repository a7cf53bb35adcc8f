/*
 * Links STOMP subscriptions under /subscription to registered SubscriptionController instances and
 * delivers what they publish. Inbound frames reach onInbound through the inbound interceptor once
 * they have been sent. A SUBSCRIBE looks up the controller by the rest of the destination and
 * keeps the returned Subscription per session and subscription id; UNSUBSCRIBE and DISCONNECT
 * remove it and call onUnsubscribe. Controllers publish through a Channel, which sends MESSAGE
 * frames on the channel recorded by the outbound interceptor, through one ordered decorator per
 * session. That interceptor also releases each session's next queued frame.
 */
package lansaren.ember.monitor.impl.websockets.subscription;

import lansaren.ember.monitor.impl.error.ApiError;
import lansaren.ember.monitor.impl.services.WebSocketSubscriptionService;
import lansaren.ember.monitor.impl.utils.WebSocketUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessageType;
import org.springframework.messaging.simp.broker.OrderedMessageChannelDecorator;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.messaging.support.ExecutorChannelInterceptor;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.stereotype.Service;
import org.springframework.util.MimeTypeUtils;

/**
 * Routes a SUBSCRIBE to /subscription/PATH to the controller registered for PATH, and sends what
 * the controller publishes as MESSAGE frames of that subscription. UNSUBSCRIBE and DISCONNECT end
 * the subscriptions, and release those of WebSocketSubscriptionService too.
 */
@Service
public class SubscriptionService implements SubscriptionControllerRegistry {

    public static final String PREFIX = "/subscription";

    private static final org.apache.commons.logging.Log LOGGER = org.apache.commons.logging.LogFactory.getLog(SubscriptionService.class);

    /**
     * Keyed by the part of the destination after PREFIX, leading slash included, e.g. "/counters";
     * registering a path again replaces the earlier controller.
     */
    private final Map<String, SubscriptionController> controllers = new ConcurrentHashMap<>();
    /**
     * Session id to subscription id to live Subscription. This is a plain HashMap, so every access
     * holds its monitor.
     */
    private final Map<String, Map<String, Subscription>> subscriptions = new HashMap<>();
    private final WebSocketSubscriptionService webSocketSubscriptionService;
    private final ObjectMapper mapper;

    /**
     * The client outbound channel, taken from the outbound interceptor: a session's CONNECTED frame
     * passes it before any SUBSCRIBE arrives.
     */
    private volatile MessageChannel outboundChannel;

    /**
     * The outbound channel hands frames to a pool of threads; each session's frames go through its
     * own ordered decorator, so that a snapshot leaves before the updates that follow it.
     */
    private final Map<String, MessageChannel> sessionChannels = new ConcurrentHashMap<>();

    @Autowired
    public SubscriptionService(WebSocketSubscriptionService webSocketSubscriptionService, ObjectMapper mapper) {
        this.webSocketSubscriptionService = webSocketSubscriptionService;
        this.mapper = mapper;
    }

    @Override
    public void register(String path, SubscriptionController controller) {
        controllers.put(path, controller);
    }

    public ChannelInterceptor inboundChannelInterceptor() {
        return new ChannelInterceptor() {
            // After the send, so that the security interceptor has already let the frame through.
            @Override
            public void afterSendCompletion(Message<?> message, MessageChannel channel, boolean sent, Exception ex) {
                // A frame that was refused or failed to send leaves the subscription state
                // unchanged.
                if (sent && ex == null)
                    onInbound(SimpMessageHeaderAccessor.wrap(message));
            }
        };
    }

    public ChannelInterceptor outboundChannelInterceptor() {
        return new ExecutorChannelInterceptor() {
            @Override
            public Message<?> preSend(Message<?> message, MessageChannel channel) {
                // Each outbound frame stores the channel it passes through, and later sends go out
                // on the last one stored.
                outboundChannel = channel;
                return message;
            }

            // Once a session's frame is handled, its ordered decorator sends the next one.
            @Override
            public void afterMessageHandled(Message<?> message, MessageChannel channel, MessageHandler handler, Exception ex) {
                // Present only on frames sent through an OrderedMessageChannelDecorator. The task
                // releases that session's next queued frame, so skipping it would hold back all of
                // the session's later frames.
                final Runnable next = OrderedMessageChannelDecorator.getNextMessageTask(message);
                if (next != null)
                    next.run();
            }
        };
    }

    private void onInbound(SimpMessageHeaderAccessor accessor) {
        final SimpMessageType type = accessor.getMessageType();
        final String sessionId = accessor.getSessionId();
        if (type == SimpMessageType.SUBSCRIBE) {
            // E.g. "/subscription/counters" becomes path "/counters". "/subscription" alone, or
            // any other destination such as a /topic one, is ignored here.
            final String destination = accessor.getDestination();
            if (destination != null && destination.startsWith(PREFIX + "/"))
                subscribe(accessor, destination.substring(PREFIX.length()));
        } else if (type == SimpMessageType.UNSUBSCRIBE) {
            final Subscription subscription;
            // Removal happens under the lock, but onUnsubscribe runs after the lock is released,
            // so controller code never runs while the map's monitor is held.
            synchronized (subscriptions) {
                final Map<String, Subscription> session = subscriptions.get(sessionId);
                subscription = session == null ? null : session.remove(accessor.getSubscriptionId());
            }
            if (subscription != null)
                subscription.onUnsubscribe();
            // Called whether or not this service held the subscription id.
            webSocketSubscriptionService.unsubscribe(sessionId, accessor.getSubscriptionId());
        } else if (type == SimpMessageType.DISCONNECT) {
            final Map<String, Subscription> session;
            synchronized (subscriptions) {
                // Takes the session's whole inner map in one step; each of its subscriptions is
                // then ended outside the lock.
                session = subscriptions.remove(sessionId);
            }
            if (session != null)
                session.values().forEach(Subscription::onUnsubscribe);
            webSocketSubscriptionService.unsubscribe(sessionId);
            // Drops the session's ordered decorator; any later send for this session id would
            // build a new one.
            sessionChannels.remove(sessionId);
        }
    }

    private void subscribe(SimpMessageHeaderAccessor accessor, String path) {
        // Built before the controller lookup, so that errors also go back as MESSAGE frames of
        // this subscription, with the client's own destination.
        final Channel channel = new Channel(accessor.getSessionId(), accessor.getSubscriptionId(), accessor.getDestination());
        final SubscriptionController controller = controllers.get(path);
        if (controller == null) {
            // The client gets a MESSAGE frame with status header 404 and an ApiError body, not an
            // ERROR frame.
            channel.send(new ApiError("Unknown subscription " + accessor.getDestination()), HttpStatus.NOT_FOUND);
            return;
        }
        final Subscription subscription;
        try {
            subscription = controller.onSubscribe(accessor, channel);
        } catch (RuntimeException e) {
            // Any RuntimeException from onSubscribe becomes a 400 frame carrying its message. This
            // includes the IllegalArgumentException that Channel.send raises for a payload Jackson
            // can't write, when that send happens inside onSubscribe.
            channel.send(new ApiError(e.getMessage()), HttpStatus.BAD_REQUEST);
            return;
        }
        // A null result leaves nothing to end later, so nothing is kept. A repeated subscription
        // id in the same session replaces the stored entry.
        if (subscription != null) {
            synchronized (subscriptions) {
                subscriptions.computeIfAbsent(accessor.getSessionId(), key -> new HashMap<>()).put(accessor.getSubscriptionId(), subscription);
            }
        }
    }

    /**
     * Addresses one subscription: every frame it sends carries the session id, subscription id and
     * destination fixed at SUBSCRIBE. sendMessage sends with status 200 and sendError with 500,
     * both with a JSON body.
     */
    private final class Channel implements SubscriptionChannel {
        private final String sessionId;
        private final String subscriptionId;
        private final String destination;

        private Channel(String sessionId, String subscriptionId, String destination) {
            this.sessionId = sessionId;
            this.subscriptionId = subscriptionId;
            this.destination = destination;
        }

        @Override
        public void sendMessage(Object message) {
            send(message, HttpStatus.OK);
        }

        @Override
        public void sendError(Object message) {
            send(message, HttpStatus.INTERNAL_SERVER_ERROR);
        }

        private void send(Object payload, HttpStatus status) {
            final SimpMessageHeaderAccessor accessor = SimpMessageHeaderAccessor.create(SimpMessageType.MESSAGE);
            accessor.setSessionId(sessionId);
            accessor.setSubscriptionId(subscriptionId);
            accessor.setDestination(destination);
            accessor.setContentType(MimeTypeUtils.APPLICATION_JSON);
            accessor.setNativeHeader(WebSocketUtils.HEADER_STATUS, String.valueOf(status.value()));
            // The ordered decorator attaches its next-message task to these headers, which needs
            // the accessor to stay mutable after the message is built.
            accessor.setLeaveMutable(true);
            try {
                final byte[] body = mapper.writeValueAsBytes(payload);
                // The first send of a session creates its decorator over the outbound channel
                // recorded at that moment. Every later frame of the session, from any of its
                // subscriptions, shares that decorator and keeps its order.
                sessionChannels.computeIfAbsent(sessionId, id -> new OrderedMessageChannelDecorator(outboundChannel, LOGGER))
                        .send(MessageBuilder.createMessage(body, accessor.getMessageHeaders()));
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
