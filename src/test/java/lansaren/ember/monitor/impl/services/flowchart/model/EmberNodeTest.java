/*
 * Checks that EmberNode renders a counter its lookup lacks as 0 active orders, shows the one
 * counter it has (2 errors), and leaves the risk-veto line out.
 */
package lansaren.ember.monitor.impl.services.flowchart.model;

import static org.assertj.core.api.Assertions.assertThat;

import lansaren.anvil.util.AsciiStringBuilder;

import org.junit.jupiter.api.Test;

class EmberNodeTest {

    @Test
    void missingCountersReadAsZero() {
        final AsciiStringBuilder sb = new AsciiStringBuilder();
        new EmberNode(AbstractNode.Renderer.region, name -> name.equals("Ember.Errors") ? new FixedCounter(2) : null).appendTo(sb);
        assertThat(sb.toString()).contains("0 active orders", "2 errors").doesNotContain("risk vetos");
    }
}
