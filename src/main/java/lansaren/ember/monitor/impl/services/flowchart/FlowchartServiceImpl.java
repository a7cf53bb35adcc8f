/*
 * Default-profile flowchart built once in the constructor from the configuration that
 * ConfigProvider returns. CounterProvider::find is handed to the graph builder as the lookup from
 * counter names to the counters that the nodes read.
 */
package lansaren.ember.monitor.impl.services.flowchart;

import lansaren.ember.monitor.impl.providers.ConfigProvider;
import lansaren.ember.monitor.impl.providers.CounterProvider;
import lansaren.ember.monitor.impl.services.flowchart.model.QuantServerGraphBuilder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Profile("default")
@Service
public class FlowchartServiceImpl extends AbstractFlowchartService {
    @Autowired
    public FlowchartServiceImpl(CounterProvider provider, ConfigProvider configProvider) {
        super(new QuantServerGraphBuilder(configProvider.get(), provider::find).build());
    }
}
