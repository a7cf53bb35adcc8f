// Stand-in for the maker's FIX agent MutableAgentSessionDisconnectRequest: drops a session's connection.
package lansaren.efix.agent.message;

public class MutableAgentSessionDisconnectRequest extends AbstractAgentSessionRequest {
}
