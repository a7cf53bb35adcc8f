/*
 * Supplies monitor data under the default profile. The engine role comes from a shared counter,
 * and order-type statistics are delegated to StatisticsService. The counter is looked up once in
 * the constructor and read on each getStatus call, so every status reflects the counter's current
 * value without repeating the lookup.
 */
package lansaren.ember.monitor.impl.services.monitor;

import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.util.counter.ReadableCounter;
import lansaren.ember.monitor.impl.models.dto.OrderTypeCounterDto;
import lansaren.ember.monitor.impl.models.dto.StatusDto;
import lansaren.ember.monitor.impl.models.dto.VersionDto;
import lansaren.ember.monitor.impl.providers.CounterProvider;
import lansaren.ember.monitor.impl.services.StatisticsService;
import lansaren.ember.service.engine.EmberEngineRoleCounter;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile({"default"})
public class MonitorServiceImpl implements MonitorService {

    private final StatisticsService statisticsService;
    private final ReadableCounter roleCounter;

    public MonitorServiceImpl(StatisticsService statisticsService, CounterProvider counterProvider) {
        this.statisticsService = statisticsService;
        // Resolved by name once at construction; every later getStatus call reuses this reference.
        this.roleCounter = counterProvider.find("Ember.Role");
    }

    @Override
    public VersionDto getVersion() {
        return new VersionDto();
    }

    @Override
    public StatusDto getStatus() {
        // EmberEngineRoleCounter turns the raw counter value into a NodeStatus on each call, and
        // nothing is cached between calls.
        NodeStatus role = EmberEngineRoleCounter.getValue(roleCounter);

        StatusDto dto = new StatusDto();
        dto.setRole(role);
        return dto;
    }

    @Override
    public OrderTypeCounterDto[] getOrderTypeStatistics() {
        return statisticsService.getOrderTypeCounters();
    }
}
