// Stand-in for the maker's message bus client. The engine stand-in runs in this process, so a
// duplex hands requests to it directly and queues its answers until polled; host and port
// (messageBus.settings) name where the engine is: this machine.
package lansaren.ember.bus.client.ebit;

import engine.Engine;

import lansaren.ember.bus.client.api.Duplex;
import lansaren.ember.bus.client.api.MessageBus;
import lansaren.ember.bus.client.api.PublicationBackPressure;
import lansaren.ember.bus.client.api.PublicationException;
import lansaren.ember.bus.client.api.Subscriber;
import lansaren.ember.message.trade.OrderCancelEvent;
import lansaren.ember.message.trade.OrderCancelRejectEvent;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderMassStatusRequest;
import lansaren.ember.message.trade.OrderNewEvent;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderPendingCancelEvent;
import lansaren.ember.message.trade.OrderPendingNewEvent;
import lansaren.ember.message.trade.OrderPendingReplaceEvent;
import lansaren.ember.message.trade.OrderRejectEvent;
import lansaren.ember.message.trade.OrderReplaceEvent;
import lansaren.ember.message.trade.OrderReplaceRejectEvent;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderRestateEvent;
import lansaren.ember.message.trade.OrderStatusEvent;
import lansaren.ember.message.trade.OrderStatusRequest;
import lansaren.ember.message.trade.OrderTradeCancelEvent;
import lansaren.ember.message.trade.OrderTradeCorrectEvent;
import lansaren.ember.message.trade.OrderTradeReportEvent;
import lansaren.ember.message.trade.oms.PositionReport;
import lansaren.ember.message.trade.oms.PositionRequest;
import lansaren.ember.message.trade.oms.PositionSnapshot;

import java.util.concurrent.ConcurrentLinkedQueue;

public class EbitMessageBus implements MessageBus {

    private final String host;
    private final int port;

    public EbitMessageBus(final String host, final int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public Duplex addDuplex(final int id) {
        return new EngineDuplex(Engine.get());
    }

    @Override
    public String toString() {
        return "EbitMessageBus " + host + ":" + port;
    }

    private static final class EngineDuplex implements Duplex {

        private final Engine engine;
        private final ConcurrentLinkedQueue<Object> received = new ConcurrentLinkedQueue<>();
        private volatile long connectionId;

        private EngineDuplex(final Engine engine) {
            this.engine = engine;
            this.connectionId = engine.connect();
        }

        @Override
        public int poll(final Subscriber subscriber, final int limit) {
            int count = 0;
            Object message;
            while (count < limit && (message = received.poll()) != null) {
                dispatch(message, subscriber);
                count++;
            }
            return count;
        }

        @Override
        public long getConnectionId() {
            return connectionId;
        }

        @Override
        public void onNewOrderRequest(final OrderNewRequest request) {
            publish(request);
        }

        @Override
        public void onCancelOrderRequest(final OrderCancelRequest request) {
            publish(request);
        }

        @Override
        public void onReplaceOrderRequest(final OrderReplaceRequest request) {
            publish(request);
        }

        @Override
        public void onOrderStatusRequest(final OrderStatusRequest request) {
            publish(request);
        }

        @Override
        public void onMassOrderStatusRequest(final OrderMassStatusRequest request) {
            publish(request);
        }

        @Override
        public void onPositionRequest(final PositionRequest request) {
            publish(request);
        }

        @Override
        public void onPositionSnapshot(final PositionSnapshot snapshot) {
            publish(snapshot);
        }

        @Override
        public void close() {
            connectionId = -1;
        }

        private void publish(final Object request) {
            if (connectionId < 0) {
                throw new PublicationException("Duplex is not connected");
            }
            if (!engine.submit(request, received::add)) {
                throw new PublicationBackPressure("Engine is busy");
            }
        }

        private static void dispatch(final Object message, final Subscriber subscriber) {
            if (message instanceof OrderPendingNewEvent) {
                subscriber.onOrderPendingNewEvent((OrderPendingNewEvent) message);
            } else if (message instanceof OrderNewEvent) {
                subscriber.onOrderNewEvent((OrderNewEvent) message);
            } else if (message instanceof OrderRejectEvent) {
                subscriber.onOrderRejectEvent((OrderRejectEvent) message);
            } else if (message instanceof OrderPendingCancelEvent) {
                subscriber.onOrderPendingCancelEvent((OrderPendingCancelEvent) message);
            } else if (message instanceof OrderCancelEvent) {
                subscriber.onOrderCancelEvent((OrderCancelEvent) message);
            } else if (message instanceof OrderCancelRejectEvent) {
                subscriber.onOrderCancelRejectEvent((OrderCancelRejectEvent) message);
            } else if (message instanceof OrderPendingReplaceEvent) {
                subscriber.onOrderPendingReplaceEvent((OrderPendingReplaceEvent) message);
            } else if (message instanceof OrderReplaceEvent) {
                subscriber.onOrderReplaceEvent((OrderReplaceEvent) message);
            } else if (message instanceof OrderReplaceRejectEvent) {
                subscriber.onOrderReplaceRejectEvent((OrderReplaceRejectEvent) message);
            } else if (message instanceof OrderTradeReportEvent) {
                subscriber.onOrderTradeReportEvent((OrderTradeReportEvent) message);
            } else if (message instanceof OrderTradeCancelEvent) {
                subscriber.onOrderTradeCancelEvent((OrderTradeCancelEvent) message);
            } else if (message instanceof OrderTradeCorrectEvent) {
                subscriber.onOrderTradeCorrectEvent((OrderTradeCorrectEvent) message);
            } else if (message instanceof OrderStatusEvent) {
                subscriber.onOrderStatusEvent((OrderStatusEvent) message);
            } else if (message instanceof OrderRestateEvent) {
                subscriber.onOrderRestateEvent((OrderRestateEvent) message);
            } else if (message instanceof PositionReport) {
                subscriber.onPositionReport((PositionReport) message);
            }
        }
    }
}
