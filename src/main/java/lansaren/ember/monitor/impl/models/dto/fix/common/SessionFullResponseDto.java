/*
 * Extends the listed session form, adding the sender and target identities, the local address, the
 * connect and disconnect times and four traffic counters, each with a plain getter and setter and
 * no checks.
 */
package lansaren.ember.monitor.impl.models.dto.fix.common;

/**
 * A FIX session with its identities, connection times and traffic statistics. Times that are not
 * set are left out.
 */
public class SessionFullResponseDto extends SessionShortResponseDto {

    /**
     * Only this full form carries the gateway type; the listed form names the gateway but not its
     * kind.
     */
    private ComponentType gatewayType;
    /**
     * senderId and targetId are independent text fields and stay null until set.
     */
    private String senderId;
    private String targetId;
    private String localIp;
    /**
     * Connect and disconnect times are boxed so that null, rather than 0, marks a time that is not
     * set, while a session that has connected carries a real number.
     */
    private Long connectTimestamp;
    private Long disconnectTimestamp;
    /**
     * The counters are primitive longs, so they are always present, and read 0 when never filled.
     */
    private long bytesReceived;
    private long bytesSent;
    private long messagesReceived;
    private long messagesSent;

    public ComponentType getGatewayType() {
        return gatewayType;
    }

    public void setGatewayType(ComponentType gatewayType) {
        this.gatewayType = gatewayType;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getLocalIp() {
        return localIp;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public Long getConnectTimestamp() {
        return connectTimestamp;
    }

    public void setConnectTimestamp(Long connectTimestamp) {
        this.connectTimestamp = connectTimestamp;
    }

    public Long getDisconnectTimestamp() {
        return disconnectTimestamp;
    }

    public void setDisconnectTimestamp(Long disconnectTimestamp) {
        this.disconnectTimestamp = disconnectTimestamp;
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
