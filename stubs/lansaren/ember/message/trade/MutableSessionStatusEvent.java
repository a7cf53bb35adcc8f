// Stand-in for the maker's ember trade message MutableSessionStatusEvent: a connector's session status.
package lansaren.ember.message.trade;

public class MutableSessionStatusEvent implements SessionStatusEvent {

    private final long connectorId;
    private final SessionStatus status;
    private final String description;

    /**
     * Source and destination are both the connector.
     */
    public MutableSessionStatusEvent(final long connectorId, final SessionStatus status, final String description) {
        this.connectorId = connectorId;
        this.status = status;
        this.description = description;
    }

    @Override
    public SessionStatus getStatus() {
        return status;
    }

    @Override
    public CharSequence getDescription() {
        return description;
    }

    @Override
    public long getSourceId() {
        return connectorId;
    }

    @Override
    public long getDestinationId() {
        return connectorId;
    }
}
