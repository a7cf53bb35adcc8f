// Stand-in for the maker's FIX agent AgentSessionInfoResponse: one FIX session's state. The session id is its
// alphanumeric-encoded name; times are epoch ms, Long.MIN_VALUE when unset; an IPv4 address has its first octet
// in the high byte.
package lansaren.efix.agent.message;

public interface AgentSessionInfoResponse extends AgentComponentMessage {

    long getSessionId();

    CharSequence getSenderId();

    CharSequence getTargetId();

    boolean isEnabled();

    boolean isConnected();

    long getConnectTime();

    long getDisconnectTime();

    int getLocalIp();

    int getLocalPort();

    int getRemoteIp();

    int getRemotePort();

    long getSenderSequence();

    long getTargetSequence();

    long getBytesReceived();

    long getBytesSent();

    long getMessagesReceived();

    long getMessagesSent();
}
