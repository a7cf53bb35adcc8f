/*
 * Graph edge between two named nodes that writes itself into a builder.
 */
package lansaren.ember.monitor.impl.services.flowchart.model;

import lansaren.anvil.util.AsciiStringBuilder;

public interface Connection {
    String getSourceNode();
    String getTargetNode();
    void appendTo(AsciiStringBuilder sb);
}
