// Stand-in for the maker's FIX agent AgentEndpointInfoResponse: a connecting component (trade connector) and its sessions.
package lansaren.efix.agent.message;

import lansaren.util.collections.generated.ObjectList;

public interface AgentEndpointInfoResponse extends AgentComponentMessage {

    boolean hasSessions();

    ObjectList<AgentSessionInfoResponse> getSessions();
}
