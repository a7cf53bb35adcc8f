// Stand-in for the FIX agent, the server that reports and controls the FIX gateways of a host. One agent
// per process, shared by every client. It reports the gateways and sessions listed in the ember
// configuration's fix.gateways section (read on the first connection), keeps each session's enabled and
// connected state and sequence numbers, and answers each request at once with replies that carry the
// request's correlation id. There is no FIX traffic, so the byte and message counts stay 0.
package fixagent;

import com.typesafe.config.Config;

import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.efix.agent.message.AbstractAgentSessionRequest;
import lansaren.efix.agent.message.AgentEndpointInfoResponse;
import lansaren.efix.agent.message.AgentErrorResponse;
import lansaren.efix.agent.message.AgentGatewayInfoResponse;
import lansaren.efix.agent.message.AgentMessage;
import lansaren.efix.agent.message.AgentSessionInfoResponse;
import lansaren.efix.agent.message.MutableAgentInfoRequest;
import lansaren.efix.agent.message.MutableAgentSessionDisableRequest;
import lansaren.efix.agent.message.MutableAgentSessionDisconnectRequest;
import lansaren.efix.agent.message.MutableAgentSessionEnableRequest;
import lansaren.efix.agent.message.MutableAgentSessionResetRequest;
import lansaren.ember.app.EmberConfig;
import lansaren.util.collections.generated.ObjectArrayList;
import lansaren.util.collections.generated.ObjectList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class FixAgent {

    /** Gateway types, tagged 1, 2 and 3. Order entry and market data gateways accept sessions; a trade connector connects out. */
    private static final List<String> TYPES = List.of("ORDER_ENTRY", "MARKET_DATA", "TRADE_CONNECTOR");
    private static final int LOCALHOST = 0x7F000001;

    private static FixAgent instance;

    private final List<Gateway> gateways = new ArrayList<>();
    private int nextEphemeralPort = 40000;

    private FixAgent(final Config config) {
        if (config.hasPath("fix.gateways")) {
            for (final Config gateway : config.getConfigList("fix.gateways")) {
                gateways.add(new Gateway(gateway));
            }
        }
    }

    public static synchronized FixAgent get() {
        if (instance == null) {
            instance = new FixAgent(EmberConfig.load());
        }
        return instance;
    }

    public synchronized void handle(final AgentMessage request, final Consumer<AgentMessage> replies) {
        final long correlationId = request.getCorrelationId();
        if (request instanceof MutableAgentInfoRequest) {
            for (final Gateway gateway : gateways) {
                replies.accept(gateway.info(correlationId));
            }
            return;
        }

        final AbstractAgentSessionRequest sessionRequest = (AbstractAgentSessionRequest) request;
        final Session session = find(sessionRequest.getComponentId(), sessionRequest.getSessionId());
        if (session == null) {
            replies.accept(new ErrorReply(correlationId, "Session is not found: "
                    + AlphanumericCodec.decode(sessionRequest.getComponentId()) + ":" + AlphanumericCodec.decode(sessionRequest.getSessionId())));
            return;
        }

        if (request instanceof MutableAgentSessionEnableRequest) {
            session.enabled = true;
            session.connect();
        } else if (request instanceof MutableAgentSessionDisableRequest) {
            session.enabled = false;
            session.disconnect();
        } else if (request instanceof MutableAgentSessionDisconnectRequest) {
            session.disconnect();
        } else if (request instanceof MutableAgentSessionResetRequest) {
            session.senderSequence = ((MutableAgentSessionResetRequest) request).getSenderSequence();
            session.targetSequence = ((MutableAgentSessionResetRequest) request).getTargetSequence();
        }
        replies.accept(session.copy(correlationId));
    }

    private Session find(final long componentId, final long sessionId) {
        for (final Gateway gateway : gateways) {
            if (gateway.id == componentId) {
                for (final Session session : gateway.sessions) {
                    if (session.sessionId == sessionId) {
                        return session;
                    }
                }
            }
        }
        return null;
    }

    private final class Gateway {

        private final long id;
        private final int tag;
        private final int port;
        private final List<Session> sessions = new ArrayList<>();
        private long connectionsAccepted;

        Gateway(final Config config) {
            id = AlphanumericCodec.encode(config.getString("name"));
            tag = TYPES.indexOf(config.getString("type")) + 1;
            if (tag == 0) {
                throw new IllegalArgumentException("FIX gateway type is not one of " + TYPES + ": " + config.getString("type"));
            }
            port = config.getInt("port");
            for (final Config session : config.getConfigList("sessions")) {
                sessions.add(new Session(this, session));
            }
        }

        boolean accepts() {
            return tag != 3;
        }

        AgentMessage info(final long correlationId) {
            final ObjectList<AgentSessionInfoResponse> infos = new ObjectArrayList<>();
            sessions.forEach(session -> infos.add(session.copy(correlationId)));
            if (accepts()) {
                return new GatewayReply(correlationId, id, tag, infos, connectionsAccepted);
            }
            return new EndpointReply(correlationId, id, tag, infos);
        }
    }

    /** A session's state; a copy of it is the reply about it. Sessions start enabled and connected. */
    private final class Session implements AgentSessionInfoResponse, Cloneable {

        private final Gateway gateway;
        private final long sessionId;
        private final String senderId;
        private final String targetId;
        private long correlationId;
        private boolean enabled = true;
        private boolean connected;
        private long connectTime = Long.MIN_VALUE;
        private long disconnectTime = Long.MIN_VALUE;
        private int ephemeralPort;
        private long senderSequence = 1;
        private long targetSequence = 1;

        Session(final Gateway gateway, final Config config) {
            this.gateway = gateway;
            this.sessionId = AlphanumericCodec.encode(config.getString("id"));
            this.senderId = config.getString("senderId");
            this.targetId = config.getString("targetId");
            connect();
        }

        void connect() {
            if (!connected) {
                connected = true;
                connectTime = System.currentTimeMillis();
                ephemeralPort = nextEphemeralPort++;
                if (gateway.accepts()) {
                    gateway.connectionsAccepted++;
                }
            }
        }

        void disconnect() {
            if (connected) {
                connected = false;
                disconnectTime = System.currentTimeMillis();
            }
        }

        Session copy(final long correlationId) {
            try {
                final Session copy = (Session) clone();
                copy.correlationId = correlationId;
                return copy;
            } catch (final CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public long getCorrelationId() {
            return correlationId;
        }

        @Override
        public long getComponentId() {
            return gateway.id;
        }

        @Override
        public long getComponentTag() {
            return gateway.tag;
        }

        @Override
        public long getSessionId() {
            return sessionId;
        }

        @Override
        public CharSequence getSenderId() {
            return senderId;
        }

        @Override
        public CharSequence getTargetId() {
            return targetId;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public long getConnectTime() {
            return connectTime;
        }

        @Override
        public long getDisconnectTime() {
            return disconnectTime;
        }

        @Override
        public int getLocalIp() {
            return LOCALHOST;
        }

        @Override
        public int getLocalPort() {
            return gateway.accepts() ? gateway.port : ephemeralPort;
        }

        @Override
        public int getRemoteIp() {
            return LOCALHOST;
        }

        @Override
        public int getRemotePort() {
            return gateway.accepts() ? ephemeralPort : gateway.port;
        }

        @Override
        public long getSenderSequence() {
            return senderSequence;
        }

        @Override
        public long getTargetSequence() {
            return targetSequence;
        }

        @Override
        public long getBytesReceived() {
            return 0;
        }

        @Override
        public long getBytesSent() {
            return 0;
        }

        @Override
        public long getMessagesReceived() {
            return 0;
        }

        @Override
        public long getMessagesSent() {
            return 0;
        }
    }

    private static class EndpointReply implements AgentEndpointInfoResponse {

        private final long correlationId;
        private final long componentId;
        private final long componentTag;
        private final ObjectList<AgentSessionInfoResponse> sessions;

        EndpointReply(final long correlationId, final long componentId, final long componentTag,
                      final ObjectList<AgentSessionInfoResponse> sessions) {
            this.correlationId = correlationId;
            this.componentId = componentId;
            this.componentTag = componentTag;
            this.sessions = sessions;
        }

        @Override
        public long getCorrelationId() {
            return correlationId;
        }

        @Override
        public long getComponentId() {
            return componentId;
        }

        @Override
        public long getComponentTag() {
            return componentTag;
        }

        @Override
        public boolean hasSessions() {
            return !sessions.isEmpty();
        }

        @Override
        public ObjectList<AgentSessionInfoResponse> getSessions() {
            return sessions;
        }
    }

    /** By type also an endpoint reply; clients test for a gateway reply first. */
    private static final class GatewayReply extends EndpointReply implements AgentGatewayInfoResponse {

        private final long connectionsAccepted;

        GatewayReply(final long correlationId, final long componentId, final long componentTag,
                     final ObjectList<AgentSessionInfoResponse> sessions, final long connectionsAccepted) {
            super(correlationId, componentId, componentTag, sessions);
            this.connectionsAccepted = connectionsAccepted;
        }

        @Override
        public long getConnectionsAccepted() {
            return connectionsAccepted;
        }

        @Override
        public long getConnectionsRejected() {
            // Always 0 in this stub, since no connection is ever refused here, where a real
            // acceptor gateway counts the inbound connections it turns away.
            return 0;
        }

        @Override
        public long getBytesReceived() {
            return 0;
        }

        @Override
        public long getBytesSent() {
            return 0;
        }

        @Override
        public long getMessagesReceived() {
            return 0;
        }

        @Override
        public long getMessagesSent() {
            return 0;
        }
    }

    private static final class ErrorReply implements AgentErrorResponse {

        private final long correlationId;
        private final String error;

        ErrorReply(final long correlationId, final String error) {
            this.correlationId = correlationId;
            this.error = error;
        }

        @Override
        public long getCorrelationId() {
            return correlationId;
        }

        @Override
        public CharSequence getError() {
            return error;
        }
    }
}
