/*
 * Edge with no metrics: all three volumes are 0, so GraphElement skips the metrics block, and only
 * source, target and class are written.
 */
package lansaren.ember.monitor.impl.services.flowchart.model;

class DummyConnection extends AbstractConnection {
    protected DummyConnection(Node sourceNode, Node targetNode) {
        super(sourceNode, targetNode);
    }

    protected DummyConnection(String sourceNode, String targetNode) {
        super(sourceNode, targetNode);
    }

    @Override
    protected double getNormalVolume() {
        return 0;
    }
}
