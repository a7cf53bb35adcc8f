// Stand-in base for the maker's ember trade messages: the common header, JSON toString() and appendTo().
package lansaren.ember.message.trade;

import lansaren.ember.message.common.MessageJson;
import lansaren.gflog.AppendableEntry;
import lansaren.util.collections.generated.ObjectArrayList;
import lansaren.util.collections.generated.ObjectList;

public abstract class AbstractTradeMessage implements MutableTradeApiMessage, Cloneable {

    private long sequence = Long.MIN_VALUE;
    private long sourceId = Long.MIN_VALUE;
    private long destinationId = Long.MIN_VALUE;
    private long timestamp = Long.MIN_VALUE;
    private ObjectList<CustomAttribute> attributes;

    @Override
    public boolean hasSequence() {
        return sequence != Long.MIN_VALUE;
    }

    @Override
    public long getSequence() {
        return sequence;
    }

    @Override
    public void setSequence(final long sequence) {
        this.sequence = sequence;
    }

    @Override
    public boolean hasSourceId() {
        return sourceId != Long.MIN_VALUE;
    }

    @Override
    public long getSourceId() {
        return sourceId;
    }

    public void setSourceId(final long sourceId) {
        this.sourceId = sourceId;
    }

    @Override
    public boolean hasDestinationId() {
        return destinationId != Long.MIN_VALUE;
    }

    @Override
    public long getDestinationId() {
        return destinationId;
    }

    @Override
    public void setDestinationId(final long destinationId) {
        this.destinationId = destinationId;
    }

    @Override
    public boolean hasTimestamp() {
        return timestamp != Long.MIN_VALUE;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean hasAttributes() {
        return attributes != null;
    }

    @Override
    public ObjectList<CustomAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(final ObjectList<CustomAttribute> attributes) {
        this.attributes = attributes;
    }

    public void appendTo(final AppendableEntry entry) {
        entry.append(toString());
    }

    @Override
    public String toString() {
        final MessageJson json = new MessageJson(this)
                .number("sequence", sequence)
                .alphanumeric("sourceId", sourceId)
                .alphanumeric("destinationId", destinationId)
                .timestamp("timestamp", timestamp);
        appendFields(json);
        return json.objects("attributes", attributes).toString();
    }

    protected void appendFields(final MessageJson json) {
    }

    protected AbstractTradeMessage copyMessage() {
        try {
            final AbstractTradeMessage copy = (AbstractTradeMessage) clone();
            if (attributes != null) {
                final ObjectArrayList<CustomAttribute> list = new ObjectArrayList<>(attributes.size());
                for (int i = 0; i < attributes.size(); i++) {
                    list.add(attributes.get(i));
                }
                copy.attributes = list;
            }
            return copy;
        } catch (final CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
