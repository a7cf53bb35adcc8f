// Stand-in for the maker's ember order data enum OrderState.
package lansaren.ember.service.data;

public enum OrderState {
    ACKNOWLEDGED,
    OPEN,
    OPEN_PARTIALLY_FILLED,
    COMPLETELY_FILLED,
    CANCELLED,
    REJECTED;

    public boolean isFinal() {
        return this == COMPLETELY_FILLED || this == CANCELLED || this == REJECTED;
    }

    public boolean isActive() {
        return !isFinal();
    }
}
