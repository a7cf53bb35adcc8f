/*
 * Keeps one counter per order type in a map keyed by character sequence, and every read and write
 * locks that map. Each increment also sets a modified flag. iterateModified reports only flagged
 * counters and clears their flags, so a periodic caller sees each changed type once per interval.
 * getOrderTypeCounters returns every count and leaves the flags untouched.
 */
package lansaren.ember.monitor.impl.services;

import lansaren.ember.monitor.impl.models.dto.OrderTypeCounterDto;
import lansaren.util.collections.CharSequenceToObjectMap;

public class OrderTypeCountersImpl implements OrderTypeCounters {
    private static class OrderTypeCounter {
        private long count;
        /**
         * Set by increment and cleared only by iterateModified, after the counter has been
         * reported.
         */
        private boolean isModified;

        private void increment() {
            count++;
            isModified = true;
        }
    }

    private final CharSequenceToObjectMap<OrderTypeCounter> orderTypeCounters = new CharSequenceToObjectMap<>();

    @Override
    public void iterateModified(OrderTypeCounterConsumer visitor) {
        synchronized (orderTypeCounters) {
            orderTypeCounters.forEach((type, orderTypeCounter) -> {
                // Unflagged counters are skipped, so if nothing was incremented the visitor is
                // never called; the visitor runs while the map lock is held.
                if (orderTypeCounter.isModified) {
                    visitor.visit(type, orderTypeCounter.count);
                    orderTypeCounter.isModified = false;
                }
            });
        }
    }

    @Override
    public OrderTypeCounterDto[] getOrderTypeCounters() {
        OrderTypeCounterDto[] typeCounters;
        synchronized (orderTypeCounters) {
            // The array is sized and filled under one lock, so its length matches the keys being
            // walked.
            typeCounters = new OrderTypeCounterDto[orderTypeCounters.size()];
            int i = 0;
            for (CharSequence type : orderTypeCounters.keySet()) {
                typeCounters[i] = new OrderTypeCounterDto(type, orderTypeCounters.get(type).count);
                i++;
            }
        }
        return typeCounters;
    }

    @Override
    public void incrementOrderTypeCounter(CharSequence type) {
        synchronized (orderTypeCounters) {
            OrderTypeCounter counter = orderTypeCounters.get(type);
            // The first increment of a type creates its counter, so that type then reports a count
            // of 1 and is flagged modified.
            if (counter == null)
                orderTypeCounters.put(type, counter = new OrderTypeCounter());
            counter.increment();
        }
    }
}
