// Stand-in for the maker's FIX agent AgentMessage: a request to or a reply from a FIX agent; a reply carries its request's correlation id.
package lansaren.efix.agent.message;

public interface AgentMessage {

    long getCorrelationId();
}
