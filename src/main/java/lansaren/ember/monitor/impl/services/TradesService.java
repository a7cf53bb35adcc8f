/*
 * Contract for recording trades, either from an order event or from a ready TradeDto, and for
 * listing the recent ones; TRADES_BUFFER_SIZE sets how many are kept.
 */
package lansaren.ember.monitor.impl.services;

import lansaren.ember.message.trade.OrderTradeEvent;
import lansaren.ember.monitor.impl.models.dto.TradeDto;
import lansaren.ember.service.data.Order;

import java.util.List;

public interface TradesService {
    int TRADES_BUFFER_SIZE = 1000;

    void newTradeEvent(Order order, OrderTradeEvent event);

    void newTradeEvent(TradeDto newTrade);

    List<TradeDto> getRecentTrades();
}
