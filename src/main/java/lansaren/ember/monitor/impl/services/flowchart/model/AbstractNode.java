/*
 * Base graph node that serializes itself as a JSON object holding its name, its display enums, a
 * fixed maxVolume, a style class, an optional node type, and nested children and connections.
 * Subclasses change the style class through getNodeClass and can add notices or metrics through
 * the GraphElement hooks. Children are written recursively through their own appendTo.
 */
package lansaren.ember.monitor.impl.services.flowchart.model;

import lansaren.anvil.util.AsciiStringBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

abstract class AbstractNode extends GraphElement implements Node {
    /**
     * Constant names are written verbatim into the JSON, so renaming one changes the output.
     */
    enum Renderer {
        global,
        region,
        focusedChild,
    }

    enum NodeClass {
        normal,
        warning,
        danger
    }

    enum NodeType {
        azure,
        pipe,
        storage,
        service,
        user,
        users
    }

    enum Layout {
        ltrTree,
        dns,
        ringCenter,
        ring
    }

    private final String name;
    private final Renderer renderer;
    private final Layout layout;
    private final NodeType nodeType;

    /**
     * The same constant for every node; no constructor or subclass can change it.
     */
    private final double maxVolume = 50_000;

    /**
     * Both lists start as null and are created on the first add. While a list is null, its "nodes"
     * or "connections" key is left out entirely rather than written as an empty array.
     */
    private List<Node> children;
    private List<Connection> childConnections;

    AbstractNode(String name, @Nullable NodeType nodeType, Renderer renderer, Layout layout) {
        this.name = name;
        this.nodeType = nodeType;
        this.renderer = renderer;
        this.layout = layout;
    }

    @Override
    public final String getName() {
        return name;
    }

    protected NodeClass getNodeClass() {
        return NodeClass.normal;
    }

    @Override
    public void addChild(Node child) {
        if (children == null)
            children = new ArrayList<>();

        children.add(child);
    }

    @Override
    public void addChildConnection(Connection connection) {
        if (childConnections == null)
            childConnections = new ArrayList<>();

        childConnections.add(connection);
    }

    @Override
    public void appendBody(AsciiStringBuilder sb) {
        sb.append("\"name\": \"").append(name).append('"');
        sb.append(", \"renderer\": \"").append(renderer.name()).append('"');
        sb.append(", \"layout\": \"").append(layout.name()).append('"');
        sb.append(", \"maxVolume\": ").append(maxVolume);
        sb.append(", \"class\": \"").append(getNodeClass()).append('"');
        // A null node type, which the constructor allows, drops the node_type key.
        if (nodeType != null)
            sb.append(", \"node_type\": \"").append(nodeType).append('"');

        appendChildren(sb);
        appendChildConnections(sb);
    }

    protected void appendChildren(AsciiStringBuilder sb) {
        if (children != null) {
            sb.append(", \"nodes\": [");
            // A separator goes only between entries, so two children give [{...}, {...}] with no
            // trailing comma.
            for (int i = 0; i < children.size(); i++) {
                if (i > 0)
                    sb.append(", ");

                children.get(i).appendTo(sb);
            }
            sb.append(']');
        }
    }

    private void appendChildConnections(AsciiStringBuilder sb) {
        if (childConnections != null) {
            sb.append(", \"connections\": [");
            for (int i = 0; i < childConnections.size(); i++) {
                if (i > 0)
                    sb.append(", ");

                childConnections.get(i).appendTo(sb);
            }
            sb.append(']');
        }
    }
}
