// Stand-in for the maker's FIX agent MutableAgentSessionEnableRequest: enables a session, which then connects.
package lansaren.efix.agent.message;

public class MutableAgentSessionEnableRequest extends AbstractAgentSessionRequest {
}
