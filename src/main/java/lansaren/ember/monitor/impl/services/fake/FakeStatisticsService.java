/*
 * Mockup-profile statistics service that keeps order-type counts in memory and pushes changes to
 * the events service. Callers bump counts through incrementOrderTypeCounter, readers take a full
 * snapshot with getOrderTypeCounters, and a scheduled flush walks the entries that the counter
 * store reports as modified and sends each one.
 */
package lansaren.ember.monitor.impl.services.fake;

import lansaren.ember.monitor.impl.models.dto.OrderTypeCounterDto;
import lansaren.ember.monitor.impl.services.EventsService;
import lansaren.ember.monitor.impl.services.OrderTypeCounters;
import lansaren.ember.monitor.impl.services.OrderTypeCountersImpl;
import lansaren.ember.monitor.impl.services.StatisticsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Profile("mockup")
public class FakeStatisticsService implements StatisticsService {
    private static final long REFRESH_MS = 1000;

    @Autowired
    private EventsService eventsService;

    private final OrderTypeCounters orderTypeCounters = new OrderTypeCountersImpl();

    /**
     * Runs 1000 ms after the previous run ends (fixed delay, not fixed rate), so a slow send
     * delays the next flush instead of overlapping it.
     */
    @Scheduled(fixedDelay = REFRESH_MS)
    public void flushOrderTypes() {
        iterateModified((type, count) -> eventsService.sendOrderTypeCounter(type, count));
    }

    @Override
    public void iterateModified(OrderTypeCounters.OrderTypeCounterConsumer visitor) {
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
}
