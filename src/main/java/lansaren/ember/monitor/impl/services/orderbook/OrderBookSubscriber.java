/*
 * Holds the symbol whose order book a websocket session wants, on top of the session id,
 * destination and headers kept by MessageSubscriber; OrderBookServiceImpl groups subscribers by
 * it.
 */
package lansaren.ember.monitor.impl.services.orderbook;

import lansaren.ember.monitor.impl.services.MessageSubscriber;

import org.springframework.messaging.MessageHeaders;

public class OrderBookSubscriber extends MessageSubscriber {
    private String symbol;

    public OrderBookSubscriber(String symbol, String sessionId, String destination, MessageHeaders headers) {
        super(sessionId, destination, headers);
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
