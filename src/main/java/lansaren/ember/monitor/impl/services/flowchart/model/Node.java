/*
 * Flowchart node contract: a name, rendering into an ASCII builder, and child nodes and
 * connections.
 */
package lansaren.ember.monitor.impl.services.flowchart.model;

import lansaren.anvil.util.AsciiStringBuilder;

public interface Node {
    String getName();
    void appendTo(AsciiStringBuilder sb);
    void addChild(Node child);
    void addChildConnection(Connection child);
}
