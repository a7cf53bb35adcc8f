/*
 * Service node laid out as a ring, whose style and notices come from counters looked up by fixed
 * names at construction. Serialization reads these counters fresh: an active kill switch turns the
 * node to warning. The notices list always reports active orders, while errors and risk vetos
 * appear only when positive.
 */
package lansaren.ember.monitor.impl.services.flowchart.model;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.counter.ReadableCounter;

import java.util.function.Function;

class EmberNode extends AbstractNode {
    private final ReadableCounter killSwitchCounter;
    private final ReadableCounter activeOrdersCounter;
    private final ReadableCounter errorsCounter;
    private final ReadableCounter riskVetoesCounter;

    EmberNode(Renderer renderer, Function<String, ReadableCounter> counterLookup) {
        this("Ember", renderer, counterLookup);
    }

    EmberNode(String name, Renderer renderer, Function<String, ReadableCounter> counterLookup) {
        super(name, NodeType.service, renderer, Layout.ring);
        killSwitchCounter = counterLookup.apply("Ember.KillSwitch");
        activeOrdersCounter = counterLookup.apply("Ember.ActiveOrders");
        errorsCounter = counterLookup.apply("Ember.Errors");
        // A lookup may give null; a missing counter reads as 0 in the notices.
        riskVetoesCounter = counterLookup.apply("Ember.RiskVetos");
    }

    @Override
    protected NodeClass getNodeClass() {
        // Only the exact value 1 counts as active; 0, 2 or a missing counter fall back to the base
        // class, which returns normal.
        if (killSwitchCounter != null && killSwitchCounter.getVolatile() == 1) {
            return NodeClass.warning;
        }

        return super.getNodeClass();
    }

    @Override
    protected void appendNotices(AsciiStringBuilder sb) {
        // GraphElement calls this after appendBody, so notices follow the nodes and connections
        // keys. With 3 active orders, 0 errors and 2 vetos, it writes two entries: the order count
        // at severity 0 and the vetos at severity 1.
        sb.append(", \"notices\": [");

        long activeOrders = activeOrdersCounter != null ? activeOrdersCounter.getVolatile() : 0;
        sb.append('{');
        sb.append("\"title\": \"").append(activeOrders).append(" active orders\", ");
        sb.append("\"severity\": 0");
        sb.append('}');

        long errors = errorsCounter != null ? errorsCounter.getVolatile() : 0;
        if (errors > 0) {
            sb.append(", {");
            sb.append("\"title\": \"").append(errors).append(" errors\", ");
            sb.append("\"severity\": 1");
            sb.append('}');
        }

        long riskVetos = riskVetoesCounter != null ? riskVetoesCounter.getVolatile() : 0;
        if (riskVetos > 0) {
            sb.append(", {");
            sb.append("\"title\": \"").append(riskVetos).append(" risk vetos\", ");
            sb.append("\"severity\": 1");
            sb.append('}');
        }

        sb.append(']');
    }
}
