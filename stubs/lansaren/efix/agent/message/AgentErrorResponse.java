// Stand-in for the maker's FIX agent AgentErrorResponse: a request the agent could not carry out.
package lansaren.efix.agent.message;

public interface AgentErrorResponse extends AgentMessage {

    CharSequence getError();
}
