/*
 * Contract for per-order-type counters: increment one type, snapshot every count, or visit only
 * the counts changed since the last visit.
 */
package lansaren.ember.monitor.impl.services;

import lansaren.ember.monitor.impl.models.dto.OrderTypeCounterDto;

public interface OrderTypeCounters {
    @FunctionalInterface
    interface OrderTypeCounterConsumer {
        void visit(CharSequence type, long count);
    }

    void iterateModified(OrderTypeCounterConsumer visitor);

    OrderTypeCounterDto[] getOrderTypeCounters();

    void incrementOrderTypeCounter(CharSequence type);
}
