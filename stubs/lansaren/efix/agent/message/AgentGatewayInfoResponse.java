// Stand-in for the maker's FIX agent AgentGatewayInfoResponse: an accepting gateway, its traffic and its sessions.
package lansaren.efix.agent.message;

import lansaren.util.collections.generated.ObjectList;

public interface AgentGatewayInfoResponse extends AgentComponentMessage {

    long getConnectionsAccepted();

    long getConnectionsRejected();

    long getBytesReceived();

    long getBytesSent();

    long getMessagesReceived();

    long getMessagesSent();

    boolean hasSessions();

    ObjectList<AgentSessionInfoResponse> getSessions();
}
