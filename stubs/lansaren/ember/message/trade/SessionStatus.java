// Stand-in for the maker's ember trade message enum SessionStatus.
package lansaren.ember.message.trade;

public enum SessionStatus {
    CONNECTED,
    DISCONNECTED
}
