/*
 * Serves the monitor's REST view of FIX gateways from an in-memory cache of components and
 * sessions, fed by the configured agent connections. A background poller thread drains each
 * agent's incoming messages and periodically asks connected agents for full info. Replies are
 * merged into the cache under a write lock. Read methods copy cached state into response objects
 * under a read lock. Session commands send a request tagged with a correlation id and block the
 * calling thread until the matching reply arrives or 5 seconds pass, then re-request that session
 * and read it back from the cache.
 */
package lansaren.ember.monitor.impl.services.fix;

import com.typesafe.config.Config;

import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.LoggingExceptionHandler;
import lansaren.anvil.util.OpenHelper;
import lansaren.anvil.util.Ref;
import lansaren.anvil.util.StringUtil;
import lansaren.anvil.util.TimeoutException;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.anvil.util.concurrent.NamedThreadFactory;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.strategy.BackoffIdleStrategy;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.io.NetworkUtil;
import lansaren.efix.agent.client.AgentClient;
import lansaren.efix.agent.message.AgentComponentMessage;
import lansaren.efix.agent.message.AgentEndpointInfoResponse;
import lansaren.efix.agent.message.AgentErrorResponse;
import lansaren.efix.agent.message.AgentGatewayInfoResponse;
import lansaren.efix.agent.message.AgentMessage;
import lansaren.efix.agent.message.AgentSessionInfoResponse;
import lansaren.efix.agent.message.MutableAgentInfoRequest;
import lansaren.efix.agent.message.MutableAgentSessionDisableRequest;
import lansaren.efix.agent.message.MutableAgentSessionDisconnectRequest;
import lansaren.efix.agent.message.MutableAgentSessionEnableRequest;
import lansaren.efix.agent.message.MutableAgentSessionInfoRequest;
import lansaren.efix.agent.message.MutableAgentSessionResetRequest;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.definition.FixAgentDef;
import lansaren.ember.monitor.impl.models.dto.fix.common.ComponentFullResponseDto;
import lansaren.ember.monitor.impl.models.dto.fix.common.ComponentShortResponseDto;
import lansaren.ember.monitor.impl.models.dto.fix.common.ComponentType;
import lansaren.ember.monitor.impl.models.dto.fix.common.SessionFullResponseDto;
import lansaren.ember.monitor.impl.models.dto.fix.common.SessionShortResponseDto;
import lansaren.ember.monitor.impl.providers.ConfigProvider;
import lansaren.ember.util.ConfigUtil;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.util.collections.generated.LongToObjectHashMap;
import lansaren.util.collections.generated.ObjectList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import javax.annotation.PreDestroy;

import org.agrona.collections.Long2ObjectHashMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Spring builds one instance through the constructor below and calls close at shutdown. With no
 * agent settings the service has no agents and no poller, so the cache stays empty: getComponents
 * returns an empty list and every lookup by name throws "Component is not found".
 */
@Service
@Profile("default")
public final class FixServiceImpl implements FixService, AutoCloseable {
    private static final Log LOG = LogFactory.getLog(FixService.class);

    /**
     * Shared cache and dispatcher, created before the constructor body runs so that agents can be
     * bound to it.
     */
    private final Manager manager = new Manager();
    /**
     * Stays null when no agent settings exist or when agent creation threw.
     */
    private final Agent[] agents;
    /**
     * Null in the same cases as agents, and also when only the poller itself failed to build.
     */
    private final Poller poller;

    @Autowired
    public FixServiceImpl(ConfigProvider configProvider) {
        Config config = configProvider.get();

        // The pull interval drives the poller, and the agent list in this section may be absent.
        GatewayServiceSettings settings = ConfigUtil.createBean(config, "monitor.service.gateway", GatewayServiceSettings.class);
        List<GatewayServiceSettings.AgentSettings> agentSettings = createAgentSettings(config, settings);

        Agent[] agents = null;
        Poller poller = null;

        // Both null and empty settings leave agents and poller null, so close later has nothing to
        // stop.
        if (agentSettings != null && !agentSettings.isEmpty()) {
            // Failures are logged rather than rethrown, so the Spring context still starts. Agents
            // already assigned here are closed, and createAgents closes its own partial array
            // before it rethrows.
            try {
                agents = createAgents(agentSettings, manager);
                poller = new Poller(settings.getPullInterval());
            } catch (Throwable e) {
                LOG.error().append("FIX agent service failed to start: ").append(e).commit();
                CloseHelper.close(agents);
            }
        }

        this.agents = agents;
        this.poller = poller;

        // The poller thread starts only after both fields are assigned, because its loop reads
        // this instance's agents field.
        OpenHelper.open(poller);
    }

    @PreDestroy
    @Override
    public void close() {
        // The poller goes first, since its loop calls receive on the agents that are closed next.
        CloseHelper.close(poller);
        CloseHelper.close(agents);
    }

    @Override
    public List<ComponentShortResponseDto> getComponents() {
        // Each entry is built inside the visitor while the manager's read lock is held, so it is a
        // consistent snapshot of one component. The list order follows the hash map's iteration
        // and is not sorted.
        ArrayList<ComponentShortResponseDto> infos = new ArrayList<>();

        manager.visitComponents(gateway -> {
            ComponentShortResponseDto info = new ComponentShortResponseDto();
            info.setGatewayName(gateway.componentName);
            info.setGatewayType(gateway.componentType);
            info.setUpdateTimestamp(gateway.updateTime);

            infos.add(info);
        });

        return infos;
    }

    @Override
    public ComponentFullResponseDto getComponent(String componentName) {
        ComponentFullResponseDto info = new ComponentFullResponseDto();

        // An unknown name makes visitComponent throw IllegalArgumentException, so the empty DTO is
        // never returned. The sessions field carries only the count of cached sessions.
        manager.visitComponent(componentName, gateway -> {
            info.setGatewayName(gateway.componentName);
            info.setGatewayType(gateway.componentType);
            info.setUpdateTimestamp(gateway.updateTime);
            info.setSessions(gateway.sessions.size());
            info.setAcceptedConnections(gateway.acceptedConnections);
            info.setRejectedConnections(gateway.rejectedConnections);
            info.setBytesReceived(gateway.bytesReceived);
            info.setBytesSent(gateway.bytesSent);
            info.setMessagesReceived(gateway.messagesReceived);
            info.setMessagesSent(gateway.messagesSent);
        });

        return info;
    }

    @Override
    public List<SessionShortResponseDto> getSessions(String componentName) {
        ArrayList<SessionShortResponseDto> list = new ArrayList<>();

        manager.visitSessions(componentName, session -> {
            SessionShortResponseDto info = createShortSessionInfo(session);
            list.add(info);
        });

        // Sorting by name is needed because the cache map iterates in hash order; for example,
        // sessions B2 and A1 come back as A1, B2.
        list.sort(Comparator.comparing(SessionShortResponseDto::getSessionId));

        return list;
    }

    @Override
    public SessionFullResponseDto getSession(String componentName, String sessionName) {
        // A Ref carries the result out of the lambda. visitSession either invokes the consumer
        // once or throws, so the ref has been set whenever getNonNull is reached.
        Ref<SessionFullResponseDto> ref = new Ref<>();

        manager.visitSession(componentName, sessionName, session -> {
            SessionFullResponseDto info = createDetailedSessionInfo(session);
            ref.set(info);
        });

        return ref.getNonNull();
    }

    @Override
    public SessionFullResponseDto enableSession(String componentName, String sessionName) {
        // Blocks until the agent replies to the enable request, then requestSession blocks again
        // for fresh session info. Each reply is merged into the cache before the waiter wakes, so
        // the getSession read below sees the state after the command.
        manager.enableSession(componentName, sessionName);
        manager.requestSession(componentName, sessionName);

        return getSession(componentName, sessionName);
    }

    @Override
    public SessionFullResponseDto disableSession(String componentName, String sessionName) {
        // Same command, refresh and read sequence as enableSession; a timeout in either step
        // throws before the cache is read.
        manager.disableSession(componentName, sessionName);
        manager.requestSession(componentName, sessionName);

        return getSession(componentName, sessionName);
    }

    @Override
    public SessionFullResponseDto disconnectSession(String componentName, String sessionName) {
        // Same command, refresh and read sequence as enableSession.
        manager.disconnectSession(componentName, sessionName);
        manager.requestSession(componentName, sessionName);

        return getSession(componentName, sessionName);
    }

    @Override
    public SessionFullResponseDto resetSession(String componentName, String sessionName, int senderSequence, int targetSequence) {
        // The sequence numbers go to the agent exactly as given; this layer does no range check on
        // them.
        manager.resetSession(componentName, sessionName, senderSequence, targetSequence);
        manager.requestSession(componentName, sessionName);

        return getSession(componentName, sessionName);
    }

    /**
     * Maps one cached session to a list entry; the caller holds the manager's read lock while this
     * runs.
     */
    private static SessionShortResponseDto createShortSessionInfo(SessionInfo session) {
        SessionShortResponseDto info = new SessionShortResponseDto();

        info.setGatewayName(session.componentName);
        info.setSessionId(session.sessionName);

        // The local port is shown for connected sessions and for every session whose component is
        // not a trade connector.
        if (session.connected || !session.isEndpoint()) {
            info.setLocalPort((long) session.localPort);
        }

        // Status comes from two flags, and connected wins. Otherwise enabled gives DISCONNECTED
        // and disabled gives DISABLED; for example, connected=false with enabled=false yields
        // DISABLED.
        if (session.connected) {
            info.setStatus(SessionShortResponseDto.Status.CONNECTED);
            info.setRemoteIp(NetworkUtil.ipv4(session.remoteIp));
            info.setRemotePort((long) session.remotePort);
        } else {
            info.setStatus(session.enabled ? SessionShortResponseDto.Status.DISCONNECTED : SessionShortResponseDto.Status.DISABLED);
        }

        // Inbound is the target sequence and outbound is the sender sequence.
        info.setInboundSequence(session.targetSequence);
        info.setOutboundSequence(session.senderSequence);

        return info;
    }

    /**
     * Detailed form of the same mapping, adding identities, local IP, timestamps and traffic
     * counters. Its port, status and sequence rules match createShortSessionInfo.
     */
    private static SessionFullResponseDto createDetailedSessionInfo(SessionInfo session) {
        SessionFullResponseDto info = new SessionFullResponseDto();

        info.setGatewayName(session.componentName);
        info.setGatewayType(session.componentType);
        info.setSessionId(session.sessionName);
        info.setSenderId(session.senderCompId);
        info.setTargetId(session.targetCompId);

        if (session.connected || !session.isEndpoint()) {
            info.setLocalIp(NetworkUtil.ipv4(session.localIp));
            info.setLocalPort((long) session.localPort);
        }

        if (session.connected) {
            info.setStatus(SessionShortResponseDto.Status.CONNECTED);
            info.setRemoteIp(NetworkUtil.ipv4(session.remoteIp));
            info.setRemotePort((long) session.remotePort);
        } else {
            info.setStatus(session.enabled ? SessionShortResponseDto.Status.DISCONNECTED : SessionShortResponseDto.Status.DISABLED);
        }

        // Long.MIN_VALUE is treated as no time and leaves the timestamp unset in the response. Any
        // other value, including 0, is copied.
        if (session.connectTime != Long.MIN_VALUE) {
            info.setConnectTimestamp(session.connectTime);
        }

        if (session.disconnectTime != Long.MIN_VALUE) {
            info.setDisconnectTimestamp(session.disconnectTime);
        }

        info.setInboundSequence(session.targetSequence);
        info.setOutboundSequence(session.senderSequence);

        info.setBytesReceived(session.bytesReceived);
        info.setBytesSent(session.bytesSent);
        info.setMessagesReceived(session.messagesReceived);
        info.setMessagesSent(session.messagesSent);

        return info;
    }

    /**
     * Returns the configured agent list, the single fallback agent, or null when neither exists.
     * An explicitly empty list is returned as is and does not trigger the fallback.
     */
    private static List<GatewayServiceSettings.AgentSettings> createAgentSettings(Config config, GatewayServiceSettings settings) {
        List<GatewayServiceSettings.AgentSettings> agents = settings.getAgents();

        // Fall back to the "fix.agent" definition when no agents are configured
        if (agents == null && EmberAppHelper.hasFixAgent(config)) {
            FixAgentDef definition = ConfigUtil.createBean(config, "fix.agent", FixAgentDef.class);

            GatewayServiceSettings.AgentSettings agent = new GatewayServiceSettings.AgentSettings();
            agent.setHost(definition.getHost());
            agent.setPort(definition.getPort());

            // Only host and port are taken from the agent definition.
            agents = Collections.singletonList(agent);
        }

        return agents;
    }

    /**
     * Connects one client per settings entry, in list order. On the first failure the array,
     * holding the agents built so far and nulls for the rest, is closed and the error rethrown, so
     * the caller never gets a partial array.
     */
    private static Agent[] createAgents(List<GatewayServiceSettings.AgentSettings> agentSettings, Manager manager) {
        Agent[] agents = new Agent[agentSettings.size()];

        for (int i = 0; i < agents.length; i++) {
            GatewayServiceSettings.AgentSettings settings = agentSettings.get(i);
            AgentClient.Context context = new AgentClient.Context(settings.getHost(), settings.getPort())
                .connectTimeout(0);

            try {
                agents[i] = new Agent(context, manager);
            } catch (Throwable e) {
                CloseHelper.close(agents);
                throw e;
            }
        }

        return agents;
    }

    /**
     * Maps the numeric tag an agent sends to a component type: 1 is order entry, 2 market data, 3
     * trade connector. Any other tag yields null, and isEndpoint is then false for that
     * component's sessions.
     */
    private static ComponentType toComponentType(long componentTag) {
        if (componentTag == 1) {
            return ComponentType.ORDER_ENTRY;
        }

        if (componentTag == 2) {
            return ComponentType.MARKET_DATA;
        }

        if (componentTag == 3) {
            return ComponentType.TRADE_CONNECTOR;
        }

        return null;
    }

    /**
     * Wraps one agent client. Sends can come from REST threads and from the poller thread at once,
     * while receive runs only on the poller thread. Received messages go to the shared Manager and
     * then wake any thread waiting on their correlation id.
     */
    private static class Agent implements AutoCloseable {
        /**
         * Each request object is reused for every send of its kind, so sendLock must be held from
         * filling its fields until the send call returns.
         */
        private final MutableAgentInfoRequest agentInfoRequest = new MutableAgentInfoRequest();
        private final MutableAgentSessionInfoRequest sessionInfoRequest = new MutableAgentSessionInfoRequest();
        private final MutableAgentSessionEnableRequest sessionEnableRequest = new MutableAgentSessionEnableRequest();
        private final MutableAgentSessionDisableRequest sessionDisableRequest = new MutableAgentSessionDisableRequest();
        private final MutableAgentSessionDisconnectRequest sessionDisconnectRequest = new MutableAgentSessionDisconnectRequest();
        private final MutableAgentSessionResetRequest sessionResetRequest = new MutableAgentSessionResetRequest();
        /**
         * Bound once, so each receive passes the same consumer instance.
         */
        private final Consumer<AgentMessage> messageConsumer = this::onMessage;
        private final Sync sync = new Sync();
        private final Lock sendLock = new ReentrantLock();
        private final AgentClient client;
        private final Manager manager;

        public Agent(AgentClient.Context context, Manager manager) {
            // Connects in the constructor; a failure here propagates to createAgents.
            this.client = AgentClient.connect(context);
            this.manager = manager;
        }

        public boolean isConnected() {
            return client.isConnected();
        }

        @Override
        public void close() {
            CloseHelper.close(client);
        }

        public int receive() {
            // Called only from the poller thread. Passes 64 to the client's receive, and the
            // returned count is added to the poller's work total.
            return client.receive(messageConsumer, 64);
        }

        public void requestAgentInfo() {
            // Fire-and-forget: the id is taken without acquire, so no waiter is registered and the
            // reply's signal finds nothing to wake. The reply is still merged into the cache.
            long correlationId = sync.nextCorrelationId();

            sendAgentInfoRequest(correlationId);
        }

        public void requestSessionInfo(String componentName, String sessionName) {
            // Registers the calling thread's lock under a fresh id before sending, so a reply the
            // poller handles before await is reached still sets the flag. Await throws
            // TimeoutException after 5 seconds without a reply, and release in finally removes the
            // id in every case.
            long correlationId = sync.acquire();

            try {
                sendSessionInfoRequest(correlationId, componentName, sessionName);
                sync.await(correlationId);
            } finally {
                sync.release(correlationId);
            }
        }

        public void enableSession(String componentName, String sessionName) {
            // Same acquire, send, await and release pattern as requestSessionInfo.
            long correlationId = sync.acquire();

            try {
                sendSessionEnableRequest(correlationId, componentName, sessionName);
                sync.await(correlationId);
            } finally {
                sync.release(correlationId);
            }
        }

        public void disableSession(String componentName, String sessionName) {
            // Same acquire, send, await and release pattern as requestSessionInfo.
            long correlationId = sync.acquire();

            try {
                sendSessionDisableRequest(correlationId, componentName, sessionName);
                sync.await(correlationId);
            } finally {
                sync.release(correlationId);
            }
        }

        public void disconnectSession(String componentName, String sessionName) {
            // Same acquire, send, await and release pattern as requestSessionInfo.
            long correlationId = sync.acquire();

            try {
                sendSessionDisconnectRequest(correlationId, componentName, sessionName);
                sync.await(correlationId);
            } finally {
                sync.release(correlationId);
            }
        }

        public void resetSession(String componentName, String sessionName, int senderSequence, int targetSequence) {
            // Same acquire, send, await and release pattern, carrying the two sequence numbers
            // through to the request.
            long correlationId = sync.acquire();

            try {
                sendSessionResetRequest(correlationId, componentName, sessionName, senderSequence, targetSequence);
                sync.await(correlationId);
            } finally {
                sync.release(correlationId);
            }
        }

        private void sendAgentInfoRequest(long correlationId) {
            sendLock.lock();
            try {
                agentInfoRequest.reuse();
                agentInfoRequest.setCorrelationId(correlationId);

                client.send(agentInfoRequest);
            } finally {
                sendLock.unlock();
            }
        }

        private void sendSessionInfoRequest(long correlationId, String componentName, String sessionName) {
            sendLock.lock();
            try {
                sessionInfoRequest.setCorrelationId(correlationId);
                // Component and session names are sent as their alphanumeric-encoded long ids, the
                // same keys the cache maps use.
                sessionInfoRequest.setComponentId(AlphanumericCodec.encode(componentName));
                sessionInfoRequest.setSessionId(AlphanumericCodec.encode(sessionName));

                client.send(sessionInfoRequest);
            } finally {
                sendLock.unlock();
            }
        }

        private void sendSessionEnableRequest(long correlationId, String componentName, String sessionName) {
            sendLock.lock();
            try {
                sessionEnableRequest.setCorrelationId(correlationId);
                sessionEnableRequest.setComponentId(AlphanumericCodec.encode(componentName));
                sessionEnableRequest.setSessionId(AlphanumericCodec.encode(sessionName));

                client.send(sessionEnableRequest);
            } finally {
                sendLock.unlock();
            }
        }

        private void sendSessionDisableRequest(long correlationId, String componentName, String sessionName) {
            sendLock.lock();
            try {
                sessionDisableRequest.setCorrelationId(correlationId);
                sessionDisableRequest.setComponentId(AlphanumericCodec.encode(componentName));
                sessionDisableRequest.setSessionId(AlphanumericCodec.encode(sessionName));

                client.send(sessionDisableRequest);
            } finally {
                sendLock.unlock();
            }
        }

        private void sendSessionDisconnectRequest(long correlationId, String componentName, String sessionName) {
            sendLock.lock();
            try {
                sessionDisconnectRequest.setCorrelationId(correlationId);
                sessionDisconnectRequest.setComponentId(AlphanumericCodec.encode(componentName));
                sessionDisconnectRequest.setSessionId(AlphanumericCodec.encode(sessionName));

                client.send(sessionDisconnectRequest);
            } finally {
                sendLock.unlock();
            }
        }

        private void sendSessionResetRequest(long correlationId, String componentName, String sessionName, int senderSequence, int targetSequence) {
            sendLock.lock();
            try {
                sessionResetRequest.setCorrelationId(correlationId);
                sessionResetRequest.setComponentId(AlphanumericCodec.encode(componentName));
                sessionResetRequest.setSessionId(AlphanumericCodec.encode(sessionName));
                sessionResetRequest.setSenderSequence(senderSequence);
                sessionResetRequest.setTargetSequence(targetSequence);

                client.send(sessionResetRequest);
            } finally {
                sendLock.unlock();
            }
        }

        /**
         * Runs on the poller thread. The cache is updated first and the waiter signalled in
         * finally, so a caller woken by this reply reads the merged state. The waiter is woken
         * even if the update throws.
         */
        private void onMessage(AgentMessage message) {
            try {
                manager.update(this, message);
            } finally {
                sync.signal(message.getCorrelationId());
            }
        }
    }

    /**
     * Cache of components keyed by encoded component id, guarded by a read-write lock: the poller
     * thread writes replies under the write lock and REST threads read under the read lock.
     * Consumers passed to the visit methods run with the read lock held, so they must not block on
     * agent replies. The command methods hold the lock only for the agent lookup.
     */
    private static class Manager {
        private final Long2ObjectHashMap<ComponentInfo> components = new Long2ObjectHashMap<>();

        private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
        private final Lock writeLock = readWriteLock.writeLock();
        private final Lock readLock = readWriteLock.readLock();

        /**
         * The consumer sees live cached objects and must copy what it needs before returning,
         * since after unlock the poller may change them.
         */
        public void visitComponents(Consumer<ComponentInfo> consumer) {
            readLock.lock();
            try {
                components.values().forEach(consumer);
            } finally {
                readLock.unlock();
            }
        }

        /**
         * Throws IllegalArgumentException for an unknown name before the consumer runs.
         */
        public void visitComponent(String componentName, Consumer<ComponentInfo> consumer) {
            readLock.lock();
            try {
                ComponentInfo componentInfo = getComponent(componentName);
                consumer.accept(componentInfo);
            } finally {
                readLock.unlock();
            }
        }

        /**
         * An unknown component throws; a known component with no sessions yet calls the consumer
         * zero times.
         */
        public void visitSessions(String componentName, Consumer<SessionInfo> consumer) {
            readLock.lock();
            try {
                ComponentInfo componentInfo = getComponent(componentName);
                componentInfo.visitSessions(consumer);
            } finally {
                readLock.unlock();
            }
        }

        /**
         * Either lookup throws IllegalArgumentException, naming whichever of the component or the
         * session is missing.
         */
        public void visitSession(String componentName, String sessionName, Consumer<SessionInfo> consumer) {
            readLock.lock();
            try {
                SessionInfo session = getSession(componentName, sessionName);
                consumer.accept(session);
            } finally {
                readLock.unlock();
            }
        }

        public void requestSession(String componentName, String sessionName) {
            // The agent call blocks until the poller thread applies the response under the write
            // lock. Holding the read lock across this call would deadlock with the poller, so only
            // the lookup is done under it.
            getAgent(componentName).requestSessionInfo(componentName, sessionName);
        }

        /**
         * Routes to the agent that first reported this component; an unknown name throws before
         * anything is sent.
         */
        public void enableSession(String componentName, String sessionName) {
            getAgent(componentName).enableSession(componentName, sessionName);
        }

        public void disableSession(String componentName, String sessionName) {
            getAgent(componentName).disableSession(componentName, sessionName);
        }

        public void disconnectSession(String componentName, String sessionName) {
            getAgent(componentName).disconnectSession(componentName, sessionName);
        }

        public void resetSession(String componentName, String sessionName, int senderSequence, int targetSequence) {
            getAgent(componentName).resetSession(componentName, sessionName, senderSequence, targetSequence);
        }

        /**
         * Called only from Agent.onMessage on the poller thread. Each known response type is
         * merged under the write lock; other message types are ignored. An error response is only
         * logged, and because onMessage still signals its correlation id, a caller waiting on it
         * returns normally.
         */
        private void update(Agent agent, AgentMessage message) {
            writeLock.lock();
            try {
                if (message instanceof AgentGatewayInfoResponse) {
                    updateGatewayInfo(agent, (AgentGatewayInfoResponse) message);
                } else if (message instanceof AgentEndpointInfoResponse) {
                    updateEndpointInfo(agent, (AgentEndpointInfoResponse) message);
                } else if (message instanceof AgentSessionInfoResponse) {
                    updateSessionInfo(agent, (AgentSessionInfoResponse) message);
                } else if (message instanceof AgentErrorResponse) {
                    LOG.warn("FIX Agent error: %s").with(((AgentErrorResponse) message).getError());
                }
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Creates the component on first sight, bound to the reporting agent, then applies the
         * figures. Later reports keep that first agent binding.
         */
        private void updateGatewayInfo(Agent agent, AgentGatewayInfoResponse response) {
            long componentId = response.getComponentId();

            ComponentInfo componentInfo = components.get(componentId);
            if (componentInfo == null) {
                componentInfo = new ComponentInfo(agent, response);
                components.put(componentId, componentInfo);
            }

            componentInfo.update(response);
        }

        /**
         * Same create-then-update step as for gateways, using the endpoint form of the update.
         */
        private void updateEndpointInfo(Agent agent, AgentEndpointInfoResponse response) {
            long componentId = response.getComponentId();

            ComponentInfo componentInfo = components.get(componentId);
            if (componentInfo == null) {
                componentInfo = new ComponentInfo(agent, response);
                components.put(componentId, componentInfo);
            }

            componentInfo.update(response);
        }

        /**
         * Does not create a component; it relies on one already made by a gateway or endpoint
         * response with the same id.
         */
        private void updateSessionInfo(Agent agent, AgentSessionInfoResponse response) {
            long componentId = response.getComponentId();

            ComponentInfo componentInfo = components.get(componentId);
            componentInfo.update(response);
        }

        /**
         * The caller must hold a lock. The name is encoded to the same long id the agents report,
         * so a lookup is an exact match on the encoded value.
         */
        private ComponentInfo getComponent(String componentName) {
            long componentId = AlphanumericCodec.encode(componentName);

            ComponentInfo componentInfo = components.get(componentId);
            if (componentInfo == null) {
                throw new IllegalArgumentException("Component is not found: " + componentName);
            }

            return componentInfo;
        }

        /**
         * Holds the read lock only for the lookup and returns the agent, so the caller can then
         * block on the agent without holding it.
         */
        private Agent getAgent(String componentName) {
            readLock.lock();
            try {
                return getComponent(componentName).agent;
            } finally {
                readLock.unlock();
            }
        }

        /**
         * Same as getComponent followed by the component's session lookup; the caller holds the
         * read lock.
         */
        private SessionInfo getSession(String componentName, String sessionName) {
            long componentId = AlphanumericCodec.encode(componentName);

            ComponentInfo componentInfo = components.get(componentId);
            if (componentInfo == null) {
                throw new IllegalArgumentException("Component is not found: " + componentName);
            }

            return componentInfo.getSession(sessionName);
        }
    }

    /**
     * Cached state of one gateway or endpoint component. Name, type and owning agent are fixed at
     * creation. Counters and sessions change only through update, under the manager's write lock,
     * and sessions are added on first report and never removed here.
     */
    private static class ComponentInfo {
        private final Long2ObjectHashMap<SessionInfo> sessions = new Long2ObjectHashMap<>();
        private final Agent agent;
        private final String componentName;
        private final ComponentType componentType;

        /**
         * Long.MIN_VALUE until the first update. After that it holds the local wall-clock time of
         * the last merge, not a time sent by the agent.
         */
        private long updateTime = Long.MIN_VALUE;
        private long acceptedConnections;
        private long rejectedConnections;
        private long bytesReceived;
        private long bytesSent;
        private long messagesReceived;
        private long messagesSent;

        public ComponentInfo(Agent agent, AgentComponentMessage response) {
            this.agent = agent;
            // The display name is decoded back from the encoded id, not read from a string field.
            this.componentName = AlphanumericCodec.decode(response.getComponentId());
            this.componentType = FixServiceImpl.toComponentType(response.getComponentTag());
        }

        /**
         * Gateway counters are replaced with the reported totals rather than added to, then each
         * included session is merged.
         */
        public void update(AgentGatewayInfoResponse response) {
            updateTime = System.currentTimeMillis();
            acceptedConnections = response.getConnectionsAccepted();
            rejectedConnections = response.getConnectionsRejected();
            bytesReceived = response.getBytesReceived();
            bytesSent = response.getBytesSent();
            messagesReceived = response.getMessagesReceived();
            messagesSent = response.getMessagesSent();

            if (response.hasSessions()) {
                ObjectList<AgentSessionInfoResponse> sessions = response.getSessions();
                for (int i = 0; i < sessions.size(); i++) {
                    AgentSessionInfoResponse session = sessions.get(i);
                    update(session);
                }
            }
        }

        public void update(AgentEndpointInfoResponse response) {
            updateTime = System.currentTimeMillis();

            if (response.hasSessions()) {
                ObjectList<AgentSessionInfoResponse> sessions = response.getSessions();
                // Endpoint traffic counters come from its session only when exactly one session is
                // reported. With zero or several sessions the previous counter values remain; for
                // example, a report with two sessions leaves bytesSent unchanged. Index 0 exists
                // because of the size check.
                if (sessions.size() == 1) {
                    AgentSessionInfoResponse session = sessions.getObjectNoRangeCheck(0);
                    bytesReceived = session.getBytesReceived();
                    bytesSent = session.getBytesSent();
                    messagesReceived = session.getMessagesReceived();
                    messagesSent = session.getMessagesSent();
                }

                for (int i = 0; i < sessions.size(); i++) {
                    AgentSessionInfoResponse session = sessions.get(i);
                    update(session);
                }
            }
        }

        /**
         * Identity fields are set once, when the session is first seen. Every report, including
         * the first, then overwrites its mutable state.
         */
        public void update(AgentSessionInfoResponse response) {
            long sessionId = response.getSessionId();

            SessionInfo session = sessions.get(sessionId);
            if (session == null) {
                session = new SessionInfo(response);
                sessions.put(sessionId, session);
            }

            session.update(response);
        }

        public void visitSessions(Consumer<SessionInfo> consumer) {
            sessions.values().forEach(consumer);
        }

        /**
         * Throws IllegalArgumentException when no session with this encoded name has been reported
         * for the component.
         */
        public SessionInfo getSession(String sessionName) {
            long sessionId = AlphanumericCodec.encode(sessionName);

            SessionInfo session = sessions.get(sessionId);
            if (session == null) {
                throw new IllegalArgumentException("Session is not found: " + sessionName);
            }

            return session;
        }
    }

    /**
     * One FIX session as last reported. Names and comp ids are decoded once at construction, and
     * update copies every mutable field, so no field keeps a value from an older report.
     */
    private static class SessionInfo {
        private final String componentName;
        private final ComponentType componentType;
        private final String sessionName;
        private final String senderCompId;
        private final String targetCompId;

        private boolean enabled;
        private boolean connected;
        private long connectTime;
        private long disconnectTime;
        /**
         * IPv4 addresses are kept as ints and turned into text by NetworkUtil.ipv4 only when
         * responses are built.
         */
        private int localIp;
        private int localPort;
        private int remoteIp;
        private int remotePort;
        /**
         * The sender sequence is shown as outbound and the target sequence as inbound.
         */
        private long senderSequence;
        private long targetSequence;

        private long bytesReceived;
        private long bytesSent;
        private long messagesReceived;
        private long messagesSent;

        public SessionInfo(AgentSessionInfoResponse response) {
            this.componentName = AlphanumericCodec.decode(response.getComponentId());
            this.componentType = FixServiceImpl.toComponentType(response.getComponentTag());
            this.sessionName = AlphanumericCodec.decode(response.getSessionId());
            this.senderCompId = StringUtil.toString(response.getSenderId());
            this.targetCompId = StringUtil.toString(response.getTargetId());
        }

        public void update(AgentSessionInfoResponse response) {
            this.enabled = response.isEnabled();
            this.connected = response.isConnected();
            this.connectTime = response.getConnectTime();
            this.disconnectTime = response.getDisconnectTime();
            this.localIp = response.getLocalIp();
            this.localPort = response.getLocalPort();
            this.remoteIp = response.getRemoteIp();
            this.remotePort = response.getRemotePort();
            this.senderSequence = response.getSenderSequence();
            this.targetSequence = response.getTargetSequence();
            this.bytesReceived = response.getBytesReceived();
            this.bytesSent = response.getBytesSent();
            this.messagesReceived = response.getMessagesReceived();
            this.messagesSent = response.getMessagesSent();
        }

        /**
         * Only sessions of trade connector components count as endpoints; a null type from an
         * unknown tag does not.
         */
        public boolean isEndpoint() {
            return componentType == ComponentType.TRADE_CONNECTOR;
        }
    }

    /**
     * Inner rather than static, because it reads the outer agents array. Its runner executes
     * doWork on a thread from the named factory, paired with the backoff idle strategy built
     * below.
     */
    private class Poller extends AbstractWorker implements Disposable {
        private final WorkerRunner runner;
        /**
         * In milliseconds, since it is added to System.currentTimeMillis.
         */
        private final long requestInfoInterval;

        /**
         * Starts at Long.MIN_VALUE so the first pass requests agent info at once.
         */
        private long nextUpdateStatsTime = Long.MIN_VALUE;

        public Poller(long requestInfoInterval) {
            NamedThreadFactory threadFactory = new NamedThreadFactory("FIX Agent Service Poller");
            IdleStrategy idleStrategy = new BackoffIdleStrategy(0, 0, TimeUnit.MILLISECONDS.toNanos(1), TimeUnit.MILLISECONDS.toNanos(16));

            this.runner = new WorkerRunner(threadFactory, this, idleStrategy, LoggingExceptionHandler.DEFAULT);
            this.requestInfoInterval = requestInfoInterval;
        }

        public void open() {
            runner.open();
        }

        @Override
        public void close() {
            runner.close();
        }

        /**
         * Returns the sum of messages received and timers fired, which tells the runner whether
         * this pass did anything.
         */
        public int doWork() {
            int workDone = 0;

            workDone += pollMessages();
            workDone += pollTimers();

            return workDone;
        }

        private int pollMessages() {
            int workDone = 0;

            // Each agent is polled in turn on this single thread, so every cache write comes from
            // here.
            for (Agent agent : agents) {
                workDone += agent.receive();
            }

            return workDone;
        }

        private int pollTimers() {
            int workDone = 0;

            long now = System.currentTimeMillis();

            // Example: with an interval of 1000 and now = 5000, the next request is due at 6000. A
            // late pass reschedules from its own now, so missed intervals are not made up.
            if (nextUpdateStatsTime <= now) {
                nextUpdateStatsTime = now + requestInfoInterval;
                requestAgentInfos();
                workDone++;
            }

            return workDone;
        }

        private void requestAgentInfos() {
            for (Agent agent : agents) {
                // Disconnected agents are skipped and asked again on the next interval.
                if (agent.isConnected()) {
                    agent.requestAgentInfo();
                }
            }
        }
    }

    /**
     * Matches replies to waiting threads by correlation id. Each thread owns one SyncLock, reused
     * for all its requests. threadLocks maps an in-flight id to the waiting thread's lock and is
     * guarded by its own monitor, because acquire and release run on REST threads while signal
     * runs on the poller.
     */
    private static class Sync {
        private static final ThreadLocal<SyncLock> THREAD_LOCK = ThreadLocal.withInitial(SyncLock::new);
        private final LongToObjectHashMap<SyncLock> threadLocks = new LongToObjectHashMap<>();
        /**
         * Starts at a random value and increases by one per id, wrapping on overflow; for example,
         * a start of 41 gives 41, 42, 43.
         */
        private final AtomicLong correlationId = new AtomicLong(ThreadLocalRandom.current().nextLong());

        public long nextCorrelationId() {
            return correlationId.getAndIncrement();
        }

        /**
         * The id is registered before any request is sent, so signal can always find the waiter.
         */
        public long acquire() {
            long correlationId = nextCorrelationId();

            SyncLock lock = THREAD_LOCK.get();
            synchronized (threadLocks) {
                threadLocks.put(correlationId, lock);
            }

            return correlationId;
        }

        /**
         * Precondition: acquire was called on this thread for this id and release has not run yet;
         * otherwise the lookup returns null. The wait happens outside the monitor, so signal can
         * still take it.
         */
        public void await(long correlationId) {
            SyncLock lock;

            synchronized (threadLocks) {
                lock = threadLocks.get(correlationId, null);
            }

            lock.await();
        }

        /**
         * Ids with no waiter, such as agent-info requests or replies arriving after release, are
         * ignored.
         */
        public void signal(long correlationId) {
            SyncLock lock;

            synchronized (threadLocks) {
                lock = threadLocks.get(correlationId, null);
            }

            if (lock != null) {
                lock.signal();
            }
        }

        /**
         * Called in finally by every blocking request, so an id stays registered only while its
         * request is in flight.
         */
        public void release(long correlationId) {
            synchronized (threadLocks) {
                threadLocks.remove(correlationId, null);
            }
        }
    }

    /**
     * A one-shot signal backed by a flag, so a signal that arrives before await is not lost.
     */
    private static class SyncLock {
        private static final long AWAIT_TIMEOUT_NS = TimeUnit.SECONDS.toNanos(5);
        private final Lock lock = new ReentrantLock();
        private final Condition condition = lock.newCondition();
        private boolean signalled;

        public void await() {
            lock.lock();
            try {
                // The flag keeps a reply that came before this wait. awaitNanos returns the time
                // left, and with zero or less and no reply the 5 second limit ran out. That case
                // becomes a TimeoutException, which reaches the REST caller.
                long left = AWAIT_TIMEOUT_NS;
                while (!signalled && left > 0) {
                    left = condition.awaitNanos(left);
                }
                if (!signalled) {
                    throw new TimeoutException("Timeout expired");
                }
            } catch (InterruptedException e) {
                // The InterruptedException is rethrown without being wrapped, through the
                // unchecked path.
                LangUtil.rethrowUnchecked(e);
            } finally {
                // Clearing the flag on every exit readies the lock for the thread's next request.
                signalled = false;
                lock.unlock();
            }
        }

        public void signal() {
            lock.lock();
            try {
                // The flag is set under the lock before signalling, so a waiter between checks of
                // its loop still sees it.
                signalled = true;
                condition.signal();
            } finally {
                lock.unlock();
            }
        }
    }
}
