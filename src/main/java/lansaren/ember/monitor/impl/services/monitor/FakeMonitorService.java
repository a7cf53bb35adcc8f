/*
 * Supplies monitor data under the mockup profile without reading any engine state. The version is
 * a new, empty VersionDto, and the status always reports the LEADER role. Order-type statistics
 * come straight from the injected StatisticsService.
 */
package lansaren.ember.monitor.impl.services.monitor;

import lansaren.anvil.message.NodeStatus;
import lansaren.ember.monitor.impl.models.dto.OrderTypeCounterDto;
import lansaren.ember.monitor.impl.models.dto.StatusDto;
import lansaren.ember.monitor.impl.models.dto.VersionDto;
import lansaren.ember.monitor.impl.services.StatisticsService;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("mockup")
public class FakeMonitorService implements MonitorService {

    private final StatisticsService statisticsService;

    public FakeMonitorService(StatisticsService statisticsService) {
        this.statisticsService = statisticsService;
    }

    @Override
    public VersionDto getVersion() {
        return new VersionDto();
    }

    @Override
    public StatusDto getStatus() {
        StatusDto dto = new StatusDto();
        // The role is fixed here, whereas the default-profile implementation reads it from a
        // counter on every call.
        dto.setRole(NodeStatus.LEADER);
        return dto;
    }

    @Override
    public OrderTypeCounterDto[] getOrderTypeStatistics() {
        return statisticsService.getOrderTypeCounters();
    }
}
