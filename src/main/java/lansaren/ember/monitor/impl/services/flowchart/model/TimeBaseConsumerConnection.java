/*
 * Edge from TimeBase to a consumer whose volume comes from a single counter. When stream keys are
 * known, it renders a severity-0 notice listing them.
 */
package lansaren.ember.monitor.impl.services.flowchart.model;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.counter.ReadableCounter;

class TimeBaseConsumerConnection extends AbstractConnection {

    private final CounterBasedVolume volume;
    private final String streamKeys;

    TimeBaseConsumerConnection(Node source, Node target, ReadableCounter counter, String streamKeys) {
        super(source, target);
        volume = new CounterBasedVolume(counter);
        this.streamKeys = streamKeys;
    }

    @Override
    protected double getNormalVolume() {
        return volume.get();
    }

    @Override
    protected void appendNotices(AsciiStringBuilder sb) {
        // The stream keys are null when the algorithm config names no subscription, topics or
        // topic, and the notice is then omitted.
        if (streamKeys != null) {
            sb.append(", \"notices\": [{");
            sb.append("\"title\": \"Streams: ").append(streamKeys).append("\", ");
            sb.append("\"severity\": 0");
            sb.append("}]");
        }
    }

}
