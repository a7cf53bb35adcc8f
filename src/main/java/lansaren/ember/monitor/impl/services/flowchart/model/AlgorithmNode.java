/*
 * Service node styled danger when its enabled counter reads exactly 0 and normal for any other
 * value, read fresh on each serialization.
 */
package lansaren.ember.monitor.impl.services.flowchart.model;

import lansaren.anvil.util.counter.ReadableCounter;

public class AlgorithmNode extends SimpleNode {
    private final ReadableCounter enabled;

    AlgorithmNode(String name, ReadableCounter enabled) {
        super(name, NodeType.service);
        this.enabled = enabled;
    }

    @Override
    protected NodeClass getNodeClass() {
        return enabled.getVolatile() == 0 ? NodeClass.danger : NodeClass.normal;
    }
}
