// Stand-in for the maker's ember trade message (FIX order status) enum OrderStatus.
package lansaren.ember.message.trade;

public enum OrderStatus {
    PENDING_NEW,
    NEW,
    COMPLETELY_FILLED,
    CANCELED,
    REJECTED
}
