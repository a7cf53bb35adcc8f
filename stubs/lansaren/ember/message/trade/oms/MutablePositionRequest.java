// Stand-in for the maker's ember position message MutablePositionRequest.
package lansaren.ember.message.trade.oms;

import lansaren.ember.message.common.MessageJson;

import java.util.Objects;

public class MutablePositionRequest implements PositionRequest {

    private String requestId;
    private long sourceId = Long.MIN_VALUE;
    private long timestamp = Long.MIN_VALUE;
    private String projection;

    @Override
    public boolean hasRequestId() {
        return requestId != null;
    }

    @Override
    public CharSequence getRequestId() {
        return requestId;
    }

    public void setRequestId(final CharSequence requestId) {
        this.requestId = Objects.toString(requestId, null);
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
    public boolean hasProjection() {
        return projection != null;
    }

    @Override
    public CharSequence getProjection() {
        return projection;
    }

    public void setProjection(final CharSequence projection) {
        this.projection = Objects.toString(projection, null);
    }

    @Override
    public String toString() {
        return new MessageJson(this)
                .text("requestId", requestId)
                .alphanumeric("sourceId", sourceId)
                .timestamp("timestamp", timestamp)
                .text("projection", projection)
                .toString();
    }
}
