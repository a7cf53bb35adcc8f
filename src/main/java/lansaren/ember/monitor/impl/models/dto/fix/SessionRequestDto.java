package lansaren.ember.monitor.impl.models.dto.fix;

/**
 * Names a session of a FIX gateway.
 */
public class SessionRequestDto extends ComponentRequestDto {

    /**
     * Together with the inherited gatewayName, this picks one session.
     */
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
