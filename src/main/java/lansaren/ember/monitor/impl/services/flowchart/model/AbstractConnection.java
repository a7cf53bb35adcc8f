/*
 * Base for graph edges that keeps only the source and target node names and writes them, plus a
 * style class, as the JSON body.
 */
package lansaren.ember.monitor.impl.services.flowchart.model;

import lansaren.anvil.util.AsciiStringBuilder;

abstract class AbstractConnection extends GraphElement implements Connection {
    private final String sourceNode;
    private final String targetNode;

    /**
     * No subclass can change this class, since the field is private and final, so every edge is
     * written as "normal".
     */
    private final String connClass = "normal";

    /**
     * Takes the names from the nodes at construction, so the edge keeps no node reference.
     */
    protected AbstractConnection(Node sourceNode, Node targetNode) {
        this(sourceNode.getName(), targetNode.getName());
    }

    protected AbstractConnection(String sourceNode, String targetNode) {
        this.sourceNode = sourceNode;
        this.targetNode = targetNode;
    }

    @Override
    public String getSourceNode() {
        return sourceNode;
    }

    @Override
    public String getTargetNode() {
        return targetNode;
    }

    @Override
    protected void appendBody(AsciiStringBuilder sb) {
        sb.append("\"source\": \"").append(sourceNode).append('"');
        sb.append(" , \"target\": \"").append(targetNode).append('"');
        sb.append(" , \"class\": \"").append(connClass).append('"');
    }
}
