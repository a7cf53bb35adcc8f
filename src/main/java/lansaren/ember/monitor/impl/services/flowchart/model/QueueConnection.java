/*
 * Flowchart edge for an offer queue between two nodes. Its volume comes from the succeeded-offers
 * counter. A positive failed-offers count adds a severity-1 notice to the rendered JSON.
 */
package lansaren.ember.monitor.impl.services.flowchart.model;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.counter.ReadableCounter;

class QueueConnection extends AbstractConnection {

    private final CounterBasedVolume succeededOffersVolume;
    private final ReadableCounter failedOffersCounter;

    QueueConnection(Node source, Node target, ReadableCounter succeededOffersCounter,
                    ReadableCounter failedOffersCounter) {
        super(source, target);

        this.succeededOffersVolume = new CounterBasedVolume(succeededOffersCounter);
        this.failedOffersCounter = failedOffersCounter;
    }

    @Override
    protected double getNormalVolume() {
        return succeededOffersVolume.get();
    }

    @Override
    protected void appendNotices(AsciiStringBuilder sb) {
        // The counter is read fresh on each render; e.g. 3 failures append a notice titled "3
        // failed offers", while zero appends nothing.
        long failedOffersCount = failedOffersCounter.getVolatile();
        if (failedOffersCount > 0) {
            sb.append(", \"notices\": [{");
            sb.append("\"title\": \"").append(failedOffersCount).append(" failed offers\", ");
            sb.append("\"severity\": 1");
            sb.append("}]");
        }
    }

}
