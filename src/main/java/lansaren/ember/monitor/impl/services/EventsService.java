/*
 * Outbound push interface that BackendServiceImpl uses for order snapshots, halt and resume,
 * session status and kill-switch notifications; as a Disposable, an implementation can be released
 * when no longer needed.
 */
package lansaren.ember.monitor.impl.services;

import lansaren.anvil.util.Disposable;
import lansaren.ember.monitor.impl.models.dto.OrderDto;
import lansaren.ember.monitor.impl.models.dto.SessionStatusDto;
import lansaren.ember.monitor.impl.models.dto.TradeDto;

import java.util.List;

public interface EventsService extends Disposable {
    void sendRecentOrders(List<OrderDto> orders);
    void sendRecentTrades(List<TradeDto> trades);
    void sendTradingHalted(String reason);
    void sendTradingResumed();
    void sendSessionStatus(SessionStatusDto status);
    void sendOrderTypeCounter(CharSequence type, long count);
    void sendFlowchart(String flowchart);
    void sendToSubscriber(MessageSubscriber subscriber, Object message);
}
