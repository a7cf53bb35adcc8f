// Stand-in for the maker's anvil NodeStatus: the role of an engine node.
package lansaren.anvil.message;

public enum NodeStatus {
    FOLLOWER,
    CANDIDATE,
    LEADER
}
