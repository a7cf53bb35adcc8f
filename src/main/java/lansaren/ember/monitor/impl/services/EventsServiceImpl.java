/*
 * Publishes monitor updates through Spring's simple-messaging template. Each send method forwards
 * or wraps its payload for one fixed broadcast topic, and sendToSubscriber instead targets one
 * session's own destination. The injected template is the only state, and open and close are
 * lifecycle hooks with empty bodies.
 */
package lansaren.ember.monitor.impl.services;

import lansaren.ember.monitor.impl.models.dto.OrderDto;
import lansaren.ember.monitor.impl.models.dto.OrderTypeCounterDto;
import lansaren.ember.monitor.impl.models.dto.SessionStatusDto;
import lansaren.ember.monitor.impl.models.dto.TradeDto;
import lansaren.ember.monitor.impl.models.dto.TradingStatus;
import lansaren.ember.monitor.impl.models.dto.TradingStatusDto;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Component;

@Component
public class EventsServiceImpl implements EventsService {
    private static final Log LOGGER = LogFactory.getLog(EventsServiceImpl.class);
    @Autowired
    private SimpMessagingTemplate eventSender;

    @PostConstruct
    public void open() {
    }

    @PreDestroy
    public void close() {
    }

    @Override
    public void sendRecentOrders(List<OrderDto> orders) {
        // The guard skips building the log entry when trace logging is off.
        if (LOGGER.isTraceEnabled())
            LOGGER.trace().append("Send ").append(orders.size()).append(" orders").commit();
        eventSender.convertAndSend("/topic/orders/recent", orders);
    }

    @Override
    public void sendRecentTrades(List<TradeDto> fills) {
        eventSender.convertAndSend("/topic/fills", fills);
    }

    @Override
    public void sendTradingHalted(String reason) {
        // Halted and resumed share the /topic/trading/status topic and are told apart by the
        // TradingStatus value; resumed always carries a null reason.
        eventSender.convertAndSend("/topic/trading/status", new TradingStatusDto(TradingStatus.HALTED, reason));
    }

    @Override
    public void sendTradingResumed() {
        eventSender.convertAndSend("/topic/trading/status", new TradingStatusDto(TradingStatus.RESUMED, null));
    }

    @Override
    public void sendSessionStatus(SessionStatusDto sessionStatusDto) {
        // A null status is dropped silently and nothing is published.
        if (sessionStatusDto == null)
            return;

        eventSender.convertAndSend("/topic/session/status", sessionStatusDto);
    }

    @Override
    public void sendOrderTypeCounter(CharSequence type, long count) {
        OrderTypeCounterDto typeCounter = new OrderTypeCounterDto(type, count);
        eventSender.convertAndSend("/topic/statistics/orders/type", typeCounter);
    }

    @Override
    public void sendFlowchart(String flowChart) {
        eventSender.convertAndSend("/topic/flowchart", flowChart);
    }

    @Override
    public void sendToSubscriber(MessageSubscriber subscriber, Object message) {
        // The message goes to the subscriber's destination under its session id, with the
        // subscriber's stored headers attached.
        eventSender.convertAndSendToUser(
                subscriber.getSessionId(), subscriber.getDestination(), message, subscriber.getHeaders());
    }
}
