/*
 * Mockup-profile flowchart whose graph comes from FakeGraphBuilder, built once when the bean is
 * constructed and filled with fixed and random counters.
 */
package lansaren.ember.monitor.impl.services.flowchart;

import lansaren.ember.monitor.impl.services.flowchart.model.FakeGraphBuilder;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("mockup")
public class FlowchartServiceFake
    extends AbstractFlowchartService {
    public FlowchartServiceFake() {
        super(new FakeGraphBuilder().build());
    }
}
