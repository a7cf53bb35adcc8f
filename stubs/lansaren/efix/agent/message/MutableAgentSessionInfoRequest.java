// Stand-in for the maker's FIX agent MutableAgentSessionInfoRequest: asks for one session's state.
package lansaren.efix.agent.message;

public class MutableAgentSessionInfoRequest extends AbstractAgentSessionRequest {
}
