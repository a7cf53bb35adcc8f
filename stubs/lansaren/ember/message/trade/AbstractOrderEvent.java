// Stand-in base for the maker's ember order events: event id and sequence number.
package lansaren.ember.message.trade;

import lansaren.ember.message.common.MessageJson;

import java.util.Objects;

public abstract class AbstractOrderEvent extends AbstractOrderMessage {

    private String eventId;
    private long sequenceNumber = Long.MIN_VALUE;

    public CharSequence getEventId() {
        return eventId;
    }

    public void setEventId(final CharSequence eventId) {
        this.eventId = Objects.toString(eventId, null);
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(final long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    protected void appendFields(final MessageJson json) {
        super.appendFields(json);
        json.text("eventId", eventId).number("sequenceNumber", sequenceNumber);
    }
}
