// Stand-in for the maker's message bus Duplex: sends requests to the engine and polls what it sends back.
package lansaren.ember.bus.client.api;

import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderMassStatusRequest;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderStatusRequest;
import lansaren.ember.message.trade.oms.PositionRequest;
import lansaren.ember.message.trade.oms.PositionSnapshot;

public interface Duplex extends AutoCloseable {

    /**
     * Hands up to limit received messages to the subscriber and returns how many it handed.
     */
    int poll(Subscriber subscriber, int limit);

    /**
     * -1 while not connected.
     */
    long getConnectionId();

    void onNewOrderRequest(OrderNewRequest request);

    void onCancelOrderRequest(OrderCancelRequest request);

    void onReplaceOrderRequest(OrderReplaceRequest request);

    void onOrderStatusRequest(OrderStatusRequest request);

    void onMassOrderStatusRequest(OrderMassStatusRequest request);

    void onPositionRequest(PositionRequest request);

    void onPositionSnapshot(PositionSnapshot snapshot);

    @Override
    void close();
}
