/*
 * Extends the listed form with counters, so a full response carries the gateway name, type and
 * update timestamp plus the fields below, all set through plain setters.
 */
package lansaren.ember.monitor.impl.models.dto.fix.common;

/**
 * A FIX gateway with its session count and traffic statistics.
 */
public class ComponentFullResponseDto extends ComponentShortResponseDto {

    /**
     * A count of sessions held as a long, not the session objects themselves; 0 also stands for a
     * count that was never set.
     */
    private long sessions;
    /**
     * Each counter here is a primitive long with no unit conversion or check, so a value never
     * filled in reads 0, the same as no traffic; nothing keeps accepted and rejected connections
     * related to sessions.
     */
    private long acceptedConnections;
    private long rejectedConnections;
    private long bytesReceived;
    private long bytesSent;
    private long messagesReceived;
    private long messagesSent;

    public long getSessions() {
        return sessions;
    }

    public void setSessions(long sessions) {
        this.sessions = sessions;
    }

    public long getAcceptedConnections() {
        return acceptedConnections;
    }

    public void setAcceptedConnections(long acceptedConnections) {
        this.acceptedConnections = acceptedConnections;
    }

    public long getRejectedConnections() {
        return rejectedConnections;
    }

    public void setRejectedConnections(long rejectedConnections) {
        this.rejectedConnections = rejectedConnections;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public long getMessagesReceived() {
        return messagesReceived;
    }

    public void setMessagesReceived(long messagesReceived) {
        this.messagesReceived = messagesReceived;
    }

    public long getMessagesSent() {
        return messagesSent;
    }

    public void setMessagesSent(long messagesSent) {
        this.messagesSent = messagesSent;
    }
}
