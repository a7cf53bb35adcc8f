/*
 * Storage-type node named TimeBase; the caller chooses its renderer.
 */
package lansaren.ember.monitor.impl.services.flowchart.model;

class TimeBaseNode extends AbstractNode {

    TimeBaseNode(Renderer renderer) {
        super("TimeBase", NodeType.storage, renderer, Layout.ltrTree);
    }

}
