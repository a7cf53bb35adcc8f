/*
 * Connector node drawn as a pipe. Its class is recomputed on every call from the status counter,
 * where a value of zero means danger.
 */
package lansaren.ember.monitor.impl.services.flowchart.model;

import lansaren.anvil.util.counter.ReadableCounter;

class TradingConnectorNode extends SimpleNode {

    private final ReadableCounter status;

    TradingConnectorNode(String name, ReadableCounter status) {
        super(name, NodeType.pipe);
        this.status = status;
    }

    @Override
    protected NodeClass getNodeClass() {
        return status.getVolatile() == 0 ? NodeClass.danger : NodeClass.normal;
    }

}
