/*
 * Contract for the order-book monitor. It covers per-symbol book subscriptions and working-order
 * subscriptions, listings of symbols, algorithms and trading statuses, and orders fetched by id
 * within a time range. It also covers trading-status changes made on behalf of a user.
 */
package lansaren.ember.monitor.impl.services.orderbook;

import lansaren.ember.monitor.impl.models.dto.OrderDto;
import lansaren.ember.monitor.impl.models.dto.orderbook.SymbolTradingStatusDto;

import java.security.Principal;
import java.time.Instant;
import java.util.List;

public interface OrderBookService {

    void subscribe(OrderBookSubscriber subscriber);
    void unsubscribe(OrderBookSubscriber subscriber);
    void subscribe(WorkingOrdersSubscriber subscriber);
    void unsubscribe(WorkingOrdersSubscriber subscriber);
    List<String> getSymbols();
    List<String> getAlgorithms();
    List<SymbolTradingStatusDto> getTradingStatus();
    List<OrderDto> getOrders(String id, Instant from, Instant to);
    void updateTradingStatus(Principal user, SymbolTradingStatusDto status);
}
