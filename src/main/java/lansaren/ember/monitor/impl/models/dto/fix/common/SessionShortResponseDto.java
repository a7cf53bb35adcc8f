/*
 * Listing form of a FIX session: it pairs gatewayName and sessionId, the same two names a
 * SessionRequestDto carries, with a status, optional addresses and both sequence numbers.
 */
package lansaren.ember.monitor.impl.models.dto.fix.common;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A FIX session as listed. Addresses and ports that are not known are left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SessionShortResponseDto {

    /**
     * Three states; a session whose status was never set has null here, and NON_NULL then leaves
     * the status out of the JSON.
     */
    public enum Status {
        CONNECTED,
        DISCONNECTED,
        DISABLED
    }

    private String gatewayName;
    private String sessionId;
    private Status status;
    /**
     * Ports are boxed so that an unknown port is null and skipped by NON_NULL, whereas a port of 0
     * would still be written.
     */
    private Long localPort;
    private String remoteIp;
    private Long remotePort;
    /**
     * Primitive sequence numbers are never null, so NON_NULL always writes them, as 0 when never
     * set.
     */
    private long inboundSequence;
    private long outboundSequence;

    public String getGatewayName() {
        return gatewayName;
    }

    public void setGatewayName(String gatewayName) {
        this.gatewayName = gatewayName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Long getLocalPort() {
        return localPort;
    }

    public void setLocalPort(Long localPort) {
        this.localPort = localPort;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public Long getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(Long remotePort) {
        this.remotePort = remotePort;
    }

    public long getInboundSequence() {
        return inboundSequence;
    }

    public void setInboundSequence(long inboundSequence) {
        this.inboundSequence = inboundSequence;
    }

    public long getOutboundSequence() {
        return outboundSequence;
    }

    public void setOutboundSequence(long outboundSequence) {
        this.outboundSequence = outboundSequence;
    }
}
