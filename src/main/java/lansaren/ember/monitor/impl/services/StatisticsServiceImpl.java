/*
 * Under the default profile, passes every counter operation to an OrderTypeCountersImpl that it
 * owns. On a fixed delay it pushes the changed counts to clients through EventsService.
 */
package lansaren.ember.monitor.impl.services;

import lansaren.ember.monitor.impl.models.dto.OrderTypeCounterDto;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Profile("default")
public class StatisticsServiceImpl implements StatisticsService {
    private static final long REFRESH_MS = 1000;

    private final OrderTypeCounters orderTypeCounters = new OrderTypeCountersImpl();

    @Autowired
    private EventsService eventsService;

    @Override
    public void iterateModified(OrderTypeCounterConsumer visitor) {
        orderTypeCounters.iterateModified(visitor);
    }

    @Override
    public OrderTypeCounterDto[] getOrderTypeCounters() {
        return orderTypeCounters.getOrderTypeCounters();
    }

    @Override
    public void incrementOrderTypeCounter(CharSequence type) {
        orderTypeCounters.incrementOrderTypeCounter(type);
    }

    /**
     * Runs 1000 ms after the previous run ends. Each changed type goes out as its own message, and
     * types unchanged since the last flush are not sent again.
     */
    @Scheduled(fixedDelay = REFRESH_MS)
    private void flushOrderTypes() {
        iterateModified((type, count) -> eventsService.sendOrderTypeCounter(type, count));
    }
}
