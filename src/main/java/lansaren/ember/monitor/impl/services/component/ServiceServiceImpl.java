/*
 * Builds the default-profile service table from configuration and live counters, and sends enable
 * or disable kill-switch requests to the backend, waiting for each one to be acknowledged. The
 * constructor reads connector and algorithm names from config, pairs each with its affinity string
 * and counters, sorts them by name and indexes them. getServices reads the counters afresh into
 * new DTOs on every call. enableService and disableService both go through request, which blocks
 * until onAck, called from the backend's service observer, signals a matching correlation id and
 * timestamp, or until five seconds pass.
 */
package lansaren.ember.monitor.impl.services.component;

import com.typesafe.config.Config;

import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.TimeoutException;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.counter.ReadableCounter;
import lansaren.ember.Util;
import lansaren.ember.message.service.MutableServiceKillSwitchRequest;
import lansaren.ember.message.service.ServiceKillSwitchRequest;
import lansaren.ember.monitor.impl.models.dto.service.ServiceDto;
import lansaren.ember.monitor.impl.models.dto.service.ServiceTableDto;
import lansaren.ember.monitor.impl.providers.ConfigProvider;
import lansaren.ember.monitor.impl.providers.CounterProvider;
import lansaren.ember.monitor.impl.services.BackendService;
import lansaren.ember.service.algorithm.AlgorithmCounters;
import lansaren.ember.service.connector.TradeConnectorCounters;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;

@org.springframework.stereotype.Service
@Profile("default")
public class ServiceServiceImpl implements ServiceService {

    private static final Log LOG = LogFactory.getLog(ServiceServiceImpl.class);
    /**
     * Five seconds in nanoseconds, 5,000,000,000, the unit awaitNanos takes.
     */
    private static final long UPDATE_TIMEOUT = TimeUnit.SECONDS.toNanos(5L);

    /**
     * Field initializers run before the constructor body, so this handler, the lock and its
     * condition all exist before the constructor registers the handler with the backend.
     */
    private final Consumer<ServiceKillSwitchRequest> handler = this::onAck;

    private final BackendService backend;
    private final List<Service> services;
    private final Map<String, Service> serviceByName;

    private final Lock correlationLock = new ReentrantLock();
    private final Condition correlationCondition = correlationLock.newCondition();
    /**
     * correlationTime and correlationId together describe the single request in flight; they are
     * read and written only while correlationLock is held.
     */
    private long correlationTime;
    /**
     * Starts at a random value; request adds one to it for each request sent.
     */
    private long correlationId = ThreadLocalRandom.current().nextLong();

    @Autowired
    public ServiceServiceImpl(ConfigProvider configProvider, CounterProvider counterProvider, BackendService backend) {
        Config config = configProvider.get();

        List<Service> connectors = createConnectors(config, counterProvider);
        List<Service> algorithms = createAlgorithms(config, counterProvider);

        List<Service> services = new ArrayList<>();
        services.addAll(connectors);
        services.addAll(algorithms);
        // Sorting by name fixes the order getServices returns. A name present in both config
        // sections appears twice in the list, and because the sort is stable the algorithm stays
        // after the connector, so the algorithm's entry is the one left in serviceByName.
        services.sort(Comparator.comparing(service -> service.name));

        HashMap<String, Service> serviceByName = new HashMap<>();
        for (Service service : services) {
            serviceByName.put(service.name, service);
        }

        // From here on, acknowledgements from the backend arrive at onAck.
        backend.getServiceObserver().setListener(handler);

        this.backend = backend;
        this.services = services;
        this.serviceByName = serviceByName;
    }

    // ==============================================================================
    //     Public
    // ==============================================================================

    @Override
    public ServiceTableDto getServices() {
        // Takes no lock; each DTO is a fresh read of the counters, so rows may come from slightly
        // different instants.
        List<ServiceDto> list = services.stream().map(Service::toDto).collect(Collectors.toList());
        ServiceTableDto table = new ServiceTableDto();
        table.setServices(list);
        return table;
    }

    @Override
    public ServiceDto enableService(Principal user, String name) {
        // Logged before the name is checked, so an unknown name is logged as well as rejected.
        LOG.warn("Service %s enabled by user %s").with(name).with(Util.getUserName(user));

        Service service = serviceByName.get(name);
        if (service == null) {
            throw new IllegalArgumentException("Can't find a service with the name: " + name);
        } else {
            // Blocks until the backend acknowledges or the timeout throws; the returned DTO is
            // then built from the counters as they read at that moment.
            request(user, name, true);
            return service.toDto();
        }
    }

    @Override
    public ServiceDto disableService(Principal user, String name) {
        LOG.warn("Service %s disabled by user %s").with(name).with(Util.getUserName(user));

        Service service = serviceByName.get(name);
        if (service == null) {
            throw new IllegalArgumentException("Can't find a service with the name: " + name);
        } else {
            request(user, name, false);
            return service.toDto();
        }
    }

    // ==============================================================================
    //     Internal
    // ==============================================================================

    private synchronized void request(Principal user, String name, boolean enabled) {
        // Being synchronized on the instance keeps at most one request outstanding, which is why a
        // single correlationId and correlationTime pair is enough to match an acknowledgement. The
        // destination id is the service name encoded with AlphanumericCodec.
        MutableServiceKillSwitchRequest request = new MutableServiceKillSwitchRequest();
        request.setDestinationId(AlphanumericCodec.encode(name));
        request.setReason("Requested from ES Monitor by user: " + user.getName());
        request.setEnable(enabled);

        // The lock is taken before the request is sent and released only inside awaitNanos, so
        // onAck cannot signal between the send and the wait, and an early acknowledgement is not
        // lost.
        correlationLock.lock();
        try {
            correlationId += 1;
            // The timestamp is a second match key in onAck, alongside the incremented id.
            correlationTime = System.currentTimeMillis();
            request.setTimestamp(correlationTime);
            request.setCorrelationId(correlationId);

            backend.requestServiceKillSwitch(user, request);
            // awaitNanos returns the time left; zero or less means the five seconds ran out with
            // no matching acknowledgement.
            long remaining = correlationCondition.awaitNanos(UPDATE_TIMEOUT);
            if (remaining <= 0L) {
                throw new TimeoutException("Can't update service kill switch. Response timeout expired");
            }
        } catch (Throwable e) {
            // Passes the TimeoutException above, an interrupt during the wait, or a failure from
            // the backend call to LangUtil.rethrowUnchecked, so the caller sees it while finally
            // still releases the lock.
            LangUtil.rethrowUnchecked(e);
        } finally {
            correlationLock.unlock();
        }
    }

    private void onAck(ServiceKillSwitchRequest request) {
        correlationLock.lock();
        try {
            // Both the id and the timestamp must match the request now waiting, so a late
            // acknowledgement of an earlier, timed-out request does not wake the current one.
            if (correlationId == request.getCorrelationId() && correlationTime == request.getTimestamp()) {
                // signal wakes a single waiter, which is enough because request lets only one
                // thread wait at a time.
                correlationCondition.signal();
            }
        } finally {
            correlationLock.unlock();
        }
    }

    // ==============================================================================
    //     Static factories
    // ==============================================================================

    private static List<Service> createConnectors(Config config, CounterProvider counters) {
        ArrayList<Service> connectors = new ArrayList<>();

        // Each key under the connectors config object becomes one connector; the values under
        // those keys are not read here.
        for (String name : config.getConfig("connectors").root().keySet()) {
            String affinity = getAffinity(config, "connector-", name);

            // Counters are looked up by name once, at construction, and the same objects serve
            // every later read.
            ReadableCounter status = counters.find(TradeConnectorCounters.counter(name, "Status"));
            ReadableCounter enabled = counters.find(TradeConnectorCounters.counter(name, "Enabled"));
            ReadableCounter inboundFailedOffers = counters.find(TradeConnectorCounters.counter(name, "InboundFailedOffers"));
            ReadableCounter inboundSucceededOffers = counters.find(TradeConnectorCounters.counter(name, "InboundSucceededOffers"));
            ReadableCounter outboundFailedOffers = counters.find(TradeConnectorCounters.counter(name, "OutboundFailedOffers"));
            ReadableCounter outboundSucceededOffers = counters.find(TradeConnectorCounters.counter(name, "OutboundSucceededOffers"));

            Service service = new Service(
                    name,
                    ServiceDto.Type.Connector,
                    affinity,
                    status,
                    enabled,
                    inboundFailedOffers,
                    inboundSucceededOffers,
                    outboundFailedOffers,
                    outboundSucceededOffers);

            connectors.add(service);
        }

        return connectors;
    }

    private static List<Service> createAlgorithms(Config config, CounterProvider counters) {
        ArrayList<Service> algorithms = new ArrayList<>();

        for (String name : config.getConfig("algorithms").root().keySet()) {
            String affinity = getAffinity(config, "algorithm-", name);

            ReadableCounter enabled = counters.find(AlgorithmCounters.counter(name, "Enabled"));
            ReadableCounter inboundFailedOffers = counters.find(AlgorithmCounters.counter(name, "InboundFailedOffers"));
            ReadableCounter inboundSucceededOffers = counters.find(AlgorithmCounters.counter(name, "InboundSucceededOffers"));
            ReadableCounter outboundFailedOffers = counters.find(AlgorithmCounters.counter(name, "OutboundFailedOffers"));
            ReadableCounter outboundSucceededOffers = counters.find(AlgorithmCounters.counter(name, "OutboundSucceededOffers"));

            // Algorithm doesn't have a status.
            ReadableCounter status = null;

            // A null status makes toDto leave the DTO status unset for algorithms.
            Service service = new Service(
                    name,
                    ServiceDto.Type.Algorithm,
                    affinity,
                    status,
                    enabled,
                    inboundFailedOffers,
                    inboundSucceededOffers,
                    outboundFailedOffers,
                    outboundSucceededOffers);

            algorithms.add(service);
        }

        return algorithms;
    }

    private static String getAffinity(Config config, String prefix, String service) {
        // For example, prefix connector- and service name X give the path affinity.connector-X.
        String path = "affinity." + prefix + service;
        // Returns null when the path is missing or its list is empty, which also keeps
        // prettifyAffinity from reading the first element of an empty list.
        if (config.hasPath(path)) {
            List<Integer> list = config.getIntList(path);
            if (!list.isEmpty()) {
                return prettifyAffinity(list);
            }
        }

        return null;
    }

    private static String prettifyAffinity(List<Integer> list) {
        List<String> ranges = new ArrayList<>();
        // Sorts the list in place so that runs of consecutive numbers sit next to each other.
        list.sort(Integer::compareTo);

        int begin = list.get(0);
        int end = begin;

        // Example: 5, 1, 2, 3, 8, 7 sorts to 1, 2, 3, 5, 7, 8 and gives 1-3, 5, 7-8. A gap greater
        // than one closes the current range; a duplicate gives a gap of zero and is absorbed, so
        // 2, 2, 3 gives 2-3.
        for (int i = 1; i < list.size(); i++) {
            int current = list.get(i);
            if (current - end > 1) {
                ranges.add(begin == end ? (begin + "") : (begin + "-" + end));
                begin = current;
            }
            end = current;
        }

        // The last open range is added only after the loop; a one-element list gives just that
        // number.
        ranges.add(begin == end ? (begin + "") : (begin + "-" + end));
        return String.join(", ", ranges);
    }

    // ==============================================================================
    //     Service
    // ==============================================================================

    private static final class Service {

        private final String name;
        private final ServiceDto.Type type;
        private final String affinity;

        /**
         * Null for algorithms, which have no status counter.
         */
        private final ReadableCounter status;
        private final ReadableCounter enabled;
        private final ReadableCounter inboundFailedOffers;
        private final ReadableCounter inboundSucceededOffers;
        private final ReadableCounter outboundFailedOffers;
        private final ReadableCounter outboundSucceededOffers;

        public Service(
                String name,
                ServiceDto.Type type,
                String affinity,
                ReadableCounter status,
                ReadableCounter enabled,
                ReadableCounter inboundFailedOffers,
                ReadableCounter inboundSucceededOffers,
                ReadableCounter outboundFailedOffers,
                ReadableCounter outboundSucceededOffers) {

            this.name = name;
            this.type = type;
            this.affinity = affinity;
            this.status = status;
            this.enabled = enabled;
            this.inboundFailedOffers = inboundFailedOffers;
            this.inboundSucceededOffers = inboundSucceededOffers;
            this.outboundFailedOffers = outboundFailedOffers;
            this.outboundSucceededOffers = outboundSucceededOffers;
        }

        /**
         * Builds a fresh DTO on each call; the message columns come from the succeeded-offer
         * counters.
         */
        ServiceDto toDto() {
            ServiceDto dto = new ServiceDto();
            dto.setName(name);
            dto.setType(type);
            dto.setAffinity(affinity);

            dto.setInboundFailedOffers(inboundFailedOffers.getVolatile());
            dto.setInboundMessages(inboundSucceededOffers.getVolatile());

            dto.setOutboundFailedOffers(outboundFailedOffers.getVolatile());
            dto.setOutboundMessages(outboundSucceededOffers.getVolatile());

            // Only the value 1 counts as enabled; any other value, such as 0, reads as disabled.
            dto.setEnabled(enabled.getVolatile() == 1L);

            if (status != null) {
                // Same rule as enabled: 1 is Connected and every other value is Disconnected.
                dto.setStatus(status.getVolatile() == 1L ? ServiceDto.Status.Connected : ServiceDto.Status.Disconnected);
            }

            return dto;
        }
    }

}
