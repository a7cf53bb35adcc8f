/*
 * Plain node with focused-child rendering and left-to-right tree layout; the node type may be
 * null.
 */
package lansaren.ember.monitor.impl.services.flowchart.model;

class SimpleNode extends AbstractNode {

    SimpleNode(String name) {
        this(name, null);
    }

    SimpleNode(String name, NodeType nodeType) {
        super(name, nodeType, Renderer.focusedChild, Layout.ltrTree);
    }

}
