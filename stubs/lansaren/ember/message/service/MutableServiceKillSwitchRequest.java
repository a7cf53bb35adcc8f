// Stand-in for the maker's ember service message MutableServiceKillSwitchRequest.
package lansaren.ember.message.service;

import lansaren.ember.message.common.MessageJson;

import java.util.Objects;

public class MutableServiceKillSwitchRequest implements ServiceKillSwitchRequest {

    private long destinationId = Long.MIN_VALUE;
    private String reason;
    private boolean enable;
    private long timestamp = Long.MIN_VALUE;
    private long correlationId = Long.MIN_VALUE;

    public long getDestinationId() {
        return destinationId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setDestinationId(final long destinationId) {
        this.destinationId = destinationId;
    }

    public void setReason(final CharSequence reason) {
        this.reason = Objects.toString(reason, null);
    }

    public void setEnable(final boolean enable) {
        this.enable = enable;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public long getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(final long correlationId) {
        this.correlationId = correlationId;
    }

    @Override
    public String toString() {
        return new MessageJson(this)
                .alphanumeric("destinationId", destinationId)
                .text("reason", reason)
                .flag("enable", enable)
                .timestamp("timestamp", timestamp)
                .number("correlationId", correlationId)
                .toString();
    }
}
