// Stand-in for what the maker's FIX agent session requests share: the correlation id and the session's
// alphanumeric-encoded gateway (component) and session names.
package lansaren.efix.agent.message;

public abstract class AbstractAgentSessionRequest implements AgentMessage {

    private long correlationId;
    private long componentId;
    private long sessionId;

    @Override
    public long getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(final long correlationId) {
        this.correlationId = correlationId;
    }

    public long getComponentId() {
        return componentId;
    }

    public void setComponentId(final long componentId) {
        this.componentId = componentId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(final long sessionId) {
        this.sessionId = sessionId;
    }
}
