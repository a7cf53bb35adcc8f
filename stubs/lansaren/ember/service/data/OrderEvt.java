// Stand-in for the maker's ember order data OrderEvt (an order event record; only its event types are used).
package lansaren.ember.service.data;

public class OrderEvt {

    public enum EventType {
        PENDING_NEW,
        NEW,
        REJECT,
        PENDING_CANCEL,
        CANCEL,
        CANCEL_REJECT,
        PENDING_REPLACE,
        REPLACE,
        REPLACE_REJECT,
        RESTATE,
        STATUS,
        TRADE_REPORT,
        TRADE_CANCEL,
        TRADE_CORRECT
    }
}
