/*
 * Root flowchart node named QuantServer, rendered globally with the dns layout, declaring
 * "Clients" as entry node.
 */
package lansaren.ember.monitor.impl.services.flowchart.model;

import lansaren.anvil.util.AsciiStringBuilder;

class QuantServerNode extends AbstractNode {

    QuantServerNode() {
        super("QuantServer", null, Renderer.global, Layout.dns);
    }

    @Override
    public void appendBody(AsciiStringBuilder sb) {
        super.appendBody(sb);
        sb.append(", \"entryNode\": \"Clients\"");
    }

}
