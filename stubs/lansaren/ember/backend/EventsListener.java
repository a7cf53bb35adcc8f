// Stand-in for the maker's ember backend EventsListener: what the backend state tells of orders, halts and sessions.
package lansaren.ember.backend;

import lansaren.ember.message.risk.KillSwitchEvent;
import lansaren.ember.message.trade.SessionStatusEvent;
import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.ember.service.data.Order;

public interface EventsListener {

    void onOrderStateChanged(Order order, TradeApiMessage message);

    void onSystemTradingHalted(String reason);

    void onSystemTradingResumed();

    void onKillSwitchEvent(KillSwitchEvent event);

    void onSessionStatusChanged(SessionStatusEvent event);
}
