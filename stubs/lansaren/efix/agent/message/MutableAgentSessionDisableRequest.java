// Stand-in for the maker's FIX agent MutableAgentSessionDisableRequest: disables a session, dropping its connection.
package lansaren.efix.agent.message;

public class MutableAgentSessionDisableRequest extends AbstractAgentSessionRequest {
}
