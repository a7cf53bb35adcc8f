/*
 * Contract for a node's version, its role status and its per-order-type counters, implemented
 * separately for the mockup and default profiles.
 */
package lansaren.ember.monitor.impl.services.monitor;

import lansaren.ember.monitor.impl.models.dto.OrderTypeCounterDto;
import lansaren.ember.monitor.impl.models.dto.StatusDto;
import lansaren.ember.monitor.impl.models.dto.VersionDto;

public interface MonitorService {

    VersionDto getVersion();
    StatusDto getStatus();
    OrderTypeCounterDto[] getOrderTypeStatistics();
}
