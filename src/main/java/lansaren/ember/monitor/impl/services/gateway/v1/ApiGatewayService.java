/*
 * Gateway contract through which an API account places, cancels, replaces and queries orders and
 * reads or adjusts positions. Registered listeners receive order events plus connect and
 * disconnect notifications. The order calls declare ApiGatewayServiceException, whose type tells
 * the caller why a request was refused. The two position calls declare no exception.
 */
package lansaren.ember.monitor.impl.services.gateway.v1;

import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderMassStatusRequest;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderStatusEvent;
import lansaren.ember.message.trade.OrderStatusRequest;
import lansaren.ember.message.trade.oms.PositionReport;
import lansaren.ember.message.trade.oms.PositionRequest;
import lansaren.ember.message.trade.oms.PositionSnapshot;
import lansaren.ember.service.OrderEventHandler;

import java.util.List;

public interface ApiGatewayService {

    /**
     * Order event callbacks are inherited from OrderEventHandler; only the connection state
     * callbacks are added here.
     */
    interface Listener extends OrderEventHandler {
        void onConnected();
        void onDisconnected();
    }

    void addListener(Listener listener);
    void removeListener(Listener listener);

    void placeOrder(ApiAccount account, OrderNewRequest req) throws ApiGatewayServiceException;
    void cancelOrder(ApiAccount account, OrderCancelRequest req) throws ApiGatewayServiceException;
    void replaceOrder(ApiAccount account, OrderReplaceRequest req) throws ApiGatewayServiceException;
    void requestOrder(ApiAccount account, OrderStatusRequest req) throws ApiGatewayServiceException;

    /**
     * Returns the status directly, whereas requestOrder with the same request type returns
     * nothing.
     */
    OrderStatusEvent queryOrder(ApiAccount account, OrderStatusRequest req) throws ApiGatewayServiceException;
    List<? extends OrderStatusEvent> queryOrders(ApiAccount account, OrderMassStatusRequest req) throws ApiGatewayServiceException;

    List<? extends PositionReport> queryPositions(ApiAccount account, PositionRequest request);
    void adjustPosition(ApiAccount account, PositionSnapshot snapshot);
}
