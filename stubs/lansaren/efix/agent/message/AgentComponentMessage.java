// Stand-in for the maker's FIX agent AgentComponentMessage: a reply about one component (gateway); the id is its
// alphanumeric-encoded name, the tag its kind (1 order entry, 2 market data, 3 trade connector).
package lansaren.efix.agent.message;

public interface AgentComponentMessage extends AgentMessage {

    long getComponentId();

    long getComponentTag();
}
