/*
 * Builds a two-level flowchart model of the server from configuration and live counters. build()
 * makes a root holding a TimeBase node and an Ember node joined by a dummy link. It then fills the
 * Ember node with client nodes, a second TimeBase, the OMS, one node per configured algorithm and
 * connector, and counter-backed connections between them. Every lookup goes through getCounter,
 * which turns a failed lookup into null. Algorithm and connector code tests for that null and
 * leaves the matching node or edge out. The config must contain 'algorithms' and 'connectors'
 * sections, because Typesafe Config's getConfig throws on a missing path.
 */
package lansaren.ember.monitor.impl.services.flowchart.model;

import com.typesafe.config.Config;

import lansaren.anvil.util.counter.ReadableCounter;
import lansaren.ember.service.algorithm.AlgorithmCounters;
import lansaren.ember.service.connector.TradeConnectorCounters;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.util.function.Function;
import java.util.stream.Collectors;

public class QuantServerGraphBuilder {

    private static Log LOGGER = LogFactory.getLog(QuantServerGraphBuilder.class);

    private final Config config;
    /**
     * Maps a counter name to a counter; getCounter treats an IllegalArgumentException thrown here
     * as "counter absent".
     */
    private final Function<String, ReadableCounter> counterLookup;

    public QuantServerGraphBuilder(Config config, Function<String, ReadableCounter> counterLookup) {
        this.config = config;
        this.counterLookup = counterLookup;
    }

    /**
     * The Ember node returned by addTopLevel is the one that receives the detailed second level.
     */
    public Node build() {
        QuantServerNode result = new QuantServerNode();
        EmberNode emberNode = addTopLevel(result);
        addEmberLevel(emberNode);
        return result;
    }

    /**
     * TimeBase and Ember are rendered as regions and linked TimeBase to Ember by a
     * DummyConnection, which takes no counter.
     */
    private EmberNode addTopLevel(QuantServerNode parent) {
        TimeBaseNode timebase = new TimeBaseNode(AbstractNode.Renderer.region);
        parent.addChild(timebase);

        // The node receives the same null-on-missing counter lookup the builder uses.
        EmberNode ember = new EmberNode(AbstractNode.Renderer.region, this::getCounter);
        parent.addChild(ember);

        parent.addChildConnection(new DummyConnection(timebase, ember));
        return ember;
    }

    /**
     * This is the inner level of the Ember node; the node named "Clients" here is the one
     * QuantServerNode declares as its entry node.
     */
    private void addEmberLevel(Node parent) {
        SimpleNode apiClients = new SimpleNode("API Clients", AbstractNode.NodeType.users);
        parent.addChild(apiClients);

        TimeBaseNode timebase = new TimeBaseNode(AbstractNode.Renderer.focusedChild);
        parent.addChild(timebase);

        SimpleNode clients = new SimpleNode("Clients", AbstractNode.NodeType.users);
        parent.addChild(clients);

        EmberNode oms = new EmberNode("Ember OMS", AbstractNode.Renderer.focusedChild, this::getCounter);
        parent.addChild(oms);

        // Algorithm edges need the OMS and this inner TimeBase as endpoints, so algorithms are
        // added only after both nodes exist.
        addAlgorithms(parent, oms, timebase);
        addConnectors(parent, oms);

        // These edges run in opposite directions: received messages go API Clients to OMS, and
        // sent messages go OMS to API Clients. Unlike algorithm and connector edges, they are
        // added even when a counter lookup returned null.
        parent.addChildConnection(new MessageBusConnection(apiClients, oms,
                getMBCounter("MessagesReceived"), getMBCounter("InboundBackPressureDisconnects")));
        parent.addChildConnection(new MessageBusConnection(oms, apiClients,
                getMBCounter("MessagesSent"), getMBCounter("OutboundBackPressureDisconnects")));
    }

    /**
     * Each key of the 'algorithms' section gets a node only if its Enabled counter exists. For
     * example, an algorithm with Enabled and Prices counters but no offer counters yields one node
     * and a single TimeBase edge.
     */
    private void addAlgorithms(Node parent, Node oms, Node timebase) {
        Config algorithmsConfig = config.getConfig("algorithms");
        // root().keySet() yields only the top-level keys of the section, i.e. the algorithm ids,
        // not nested paths.
        for (String algorithmId : algorithmsConfig.root().keySet()) {
            ReadableCounter status = getAlgoCounter(algorithmId, "Enabled");
            if (status != null) {
                AlgorithmNode node = new AlgorithmNode(algorithmId, status);
                parent.addChild(node);

                Config algorithmConfig = algorithmsConfig.getConfig(algorithmId);
                String streamKeys = getAlgorithmSubscription(algorithmConfig);

                ReadableCounter prices = getAlgoCounter(algorithmId, "Prices");
                // The price-feed edge runs from TimeBase into the algorithm and is labelled with
                // its subscribed streams, if any.
                if (prices != null)
                    parent.addChildConnection(new TimeBaseConsumerConnection(timebase, node, prices, streamKeys));

                ReadableCounter inboundSuccOffers = getAlgoCounter(algorithmId, "InboundSucceededOffers");
                ReadableCounter inboundFailedOffers = getAlgoCounter(algorithmId, "InboundFailedOffers");
                // Inbound offers run OMS to algorithm and need both the succeeded and failed
                // counters; the outbound edge below runs the other way under the same rule.
                if (inboundSuccOffers != null && inboundFailedOffers != null)
                    parent.addChildConnection(new QueueConnection(oms, node, inboundSuccOffers, inboundFailedOffers));

                ReadableCounter outboundSuccOffers = getAlgoCounter(algorithmId, "OutboundSucceededOffers");
                ReadableCounter outboundFailedOffers = getAlgoCounter(algorithmId, "OutboundFailedOffers");
                if (outboundSuccOffers != null && outboundFailedOffers != null)
                    parent.addChildConnection(new QueueConnection(node, oms, outboundSuccOffers, outboundFailedOffers));
            }
        }
    }

    /**
     * Uses the first of three config layouts that is present and comma-joins lists, e.g. topics
     * [a, b] gives "a,b". Returns null when none is present, which suppresses the stream notice. A
     * 'subscription' block must contain 'streams', or getStringList throws.
     */
    private static String getAlgorithmSubscription(Config algorithmConfig) {
        if (algorithmConfig.hasPath("subscription"))
            return algorithmConfig.getStringList("subscription.streams").stream().collect(Collectors.joining(","));
        else if (algorithmConfig.hasPath("topics"))
            return algorithmConfig.getStringList("topics").stream().collect(Collectors.joining(","));
        else if (algorithmConfig.hasPath("topic"))
            return algorithmConfig.getString("topic");
        else
            return null;
    }

    /**
     * Follows the same pattern as addAlgorithms, keyed by the 'connectors' section and gated on
     * each connector's Status counter; connectors get no TimeBase edge.
     */
    private void addConnectors(Node parent, Node oms) {
        Config connectorsConfig = config.getConfig("connectors");
        for (String connectorId : connectorsConfig.root().keySet()) {
            ReadableCounter status = getTCCounter(connectorId, "Status");
            if (status != null) {
                TradingConnectorNode node = new TradingConnectorNode(connectorId, status);
                parent.addChild(node);

                ReadableCounter inboundSuccOffers = getTCCounter(connectorId, "InboundSucceededOffers");
                ReadableCounter inboundFailedOffers = getTCCounter(connectorId, "InboundFailedOffers");
                if (inboundSuccOffers != null && inboundFailedOffers != null)
                    parent.addChildConnection(new QueueConnection(oms, node, inboundSuccOffers, inboundFailedOffers));

                ReadableCounter outboundSuccOffers = getTCCounter(connectorId, "OutboundSucceededOffers");
                ReadableCounter outboundFailedOffers = getTCCounter(connectorId, "OutboundFailedOffers");
                if (outboundSuccOffers != null && outboundFailedOffers != null)
                    parent.addChildConnection(new QueueConnection(node, oms, outboundSuccOffers, outboundFailedOffers));
            }
        }
    }

    private ReadableCounter getAlgoCounter(String algorithmId, String counterName) {
        return getCounter(AlgorithmCounters.counter(algorithmId, counterName));
    }

    private ReadableCounter getTCCounter(String connectorId, String counterName) {
        return getCounter(TradeConnectorCounters.counter(connectorId, counterName));
    }

    /**
     * Message bus counters share a fixed prefix, e.g. "MessagesSent" becomes
     * "MessageBus.Transp.MessagesSent".
     */
    private ReadableCounter getMBCounter(String counterSuffix) {
        return getCounter("MessageBus.Transp." + counterSuffix);
    }

    /**
     * All builder lookups pass through here. An IllegalArgumentException becomes null plus an info
     * log line; any other exception propagates out of build().
     */
    private ReadableCounter getCounter(String name) {
        try {
            return counterLookup.apply(name);
        } catch (IllegalArgumentException e) {
            LOGGER.info("Can't find counter \"%s\" (will skip in flowchart)").with(name);
            return null;
        }
    }
}
