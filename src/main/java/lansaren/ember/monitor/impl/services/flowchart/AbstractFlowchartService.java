/*
 * Base flowchart service that holds a root node supplied by a subclass and serializes it to JSON
 * text. It does this on demand through get() and on a timer through update(), which pushes each
 * snapshot to the events service. Every serialization re-reads the node counters, so two snapshots
 * can differ even with no structural change.
 */
package lansaren.ember.monitor.impl.services.flowchart;

import lansaren.ember.monitor.impl.services.EventsService;
import lansaren.ember.monitor.impl.services.flowchart.model.Node;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;

public class AbstractFlowchartService implements FlowchartService {
    private static final Log LOGGER = LogFactory.getLog(FlowchartService.class);

    private static final int UPDATE_PERIOD = 3000;

    protected final Node quantServerNode;

    @Autowired
    private EventsService eventsService;

    public AbstractFlowchartService(Node quantServerNode) {
        this.quantServerNode = quantServerNode;
    }

    @Override
    public String get() {
        return quantServerNode.toString();
    }

    /**
     * Fixed delay of 3000 ms, counted from the end of the previous run.
     */
    @Scheduled(fixedDelay = UPDATE_PERIOD)
    private void update() {
        String snapshot = quantServerNode.toString();

        if (LOGGER.isTraceEnabled())
            LOGGER.trace().append("Updating flowchart: ").append(snapshot).commit();

        eventsService.sendFlowchart(snapshot);
    }
}
