/*
 * Builds a fixed two-level demo graph. A root QuantServerNode holds a TimeBase and an Ember node,
 * and inside the Ember node the OMS is wired to algorithms, trading connectors and API clients.
 * Node enablement uses FixedCounter(1), while every other counter is a fresh RandomCounter, so the
 * layout never varies.
 */
package lansaren.ember.monitor.impl.services.flowchart.model;

import lansaren.anvil.util.counter.ReadableCounter;

public class FakeGraphBuilder  {
    public Node build() {
        final QuantServerNode result = new QuantServerNode();
        // The Ember node returned by the top level becomes the parent of the second level, so
        // addTopLevel must run first.
        final Node emberNode = addTopLevel(result);
        addEmberLevel(emberNode);
        return result;
    }

    private Node addTopLevel(QuantServerNode parent) {
        final TimeBaseNode timebase = new TimeBaseNode(AbstractNode.Renderer.region);
        parent.addChild(timebase);

        final EmberNode ember = new EmberNode(AbstractNode.Renderer.region, this::getFakeCounter);
        parent.addChild(ember);

        parent.addChildConnection(new DummyConnection(timebase, ember));

        return ember;
    }

    /**
     * Ends with 11 children under Ember: TimeBase, Clients, OMS, four algorithms, three connectors
     * and API Clients. Clients gets no connection.
     */
    private void addEmberLevel(Node parent) {
        final TimeBaseNode timebase = new TimeBaseNode(AbstractNode.Renderer.focusedChild);
        parent.addChild(timebase);

        final SimpleNode clients = new SimpleNode("Clients", AbstractNode.NodeType.users);
        parent.addChild(clients);


        final EmberNode oms = new EmberNode( "Ember OMS", AbstractNode.Renderer.focusedChild, this::getFakeCounter);
        parent.addChild(oms);

        addAlgorithms(parent, oms, timebase);
        addConnectors(parent, oms);

        SimpleNode apiClients = new SimpleNode("API Clients");
        parent.addChild(apiClients);
        parent.addChildConnection(new MessageBusConnection(apiClients, oms, getFakeCounter("MessagesReceived"),
            getFakeCounter("InboundBackPressureDisconnects")));
        parent.addChildConnection(new MessageBusConnection(oms, apiClients, getFakeCounter("MessagesSent"),
            getFakeCounter("OutboundBackPressureDisconnects")));
    }

    private void addAlgorithms(Node parent, Node oms, Node timebase) {
        final String[] algorithmIds = { "TWAP", "VWAP", "PVOL", "QUOTEFLOW" };
        for (final String algorithmId : algorithmIds) {
            // Each algorithm adds three edges: a TimeBase feed naming two connectors, plus a queue
            // each way with the OMS. FixedCounter(1) keeps the node styled normal.
            AlgorithmNode node = new AlgorithmNode(algorithmId, new FixedCounter(1));
            parent.addChild(node);
            parent.addChildConnection(new TimeBaseConsumerConnection(timebase, node, new RandomCounter(),
                "COINBASE, KRAKEN"));
            parent.addChildConnection(new QueueConnection(oms, node, new RandomCounter(), new RandomCounter()));
            parent.addChildConnection(new QueueConnection(node, oms, new RandomCounter(), new RandomCounter()));
        }
    }

    private void addConnectors(Node parent, Node oms) {
        final String[] connectorIds = { "COINBASE", "KRAKEN", "BITFINEX" };
        for (final String connectorId : connectorIds) {
            TradingConnectorNode node = new TradingConnectorNode(connectorId, new FixedCounter(1));
            parent.addChild(node);
            parent.addChildConnection(new QueueConnection(oms, node, new RandomCounter(), new RandomCounter()));
            parent.addChildConnection(new QueueConnection(node, oms, new RandomCounter(), new RandomCounter()));
        }
    }

    /**
     * Ignores the name and returns a new RandomCounter on every call, so no two lookups share a
     * counter.
     */
    private ReadableCounter getFakeCounter(String name) {
        return new RandomCounter();
    }
}
