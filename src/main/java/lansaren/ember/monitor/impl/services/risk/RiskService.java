/*
 * Contract for listing risk table descriptors, reading a table by its projection string, and
 * applying a principal's batch of row commands that returns the resulting table.
 */
package lansaren.ember.monitor.impl.services.risk;

import lansaren.ember.monitor.impl.models.dto.risk.RiskTableDescriptor;
import lansaren.ember.monitor.impl.models.dto.risk.RiskTableDto;
import lansaren.ember.monitor.impl.models.dto.risk.RiskTableUpdateDto;

import java.security.Principal;
import java.util.List;

public interface RiskService {

    List<RiskTableDescriptor> getDescriptors();

    RiskTableDto getRiskTable(String projection);

    RiskTableDto updateRiskTable(Principal principal, RiskTableUpdateDto dto);

}
