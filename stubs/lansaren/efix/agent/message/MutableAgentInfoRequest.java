// Stand-in for the maker's FIX agent MutableAgentInfoRequest: asks the agent for all its gateways and their sessions.
package lansaren.efix.agent.message;

public class MutableAgentInfoRequest implements AgentMessage {

    private long correlationId;

    public void reuse() {
        correlationId = 0;
    }

    @Override
    public long getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(final long correlationId) {
        this.correlationId = correlationId;
    }
}
