/*
 * Carries a batch of row commands for the risk table named by projection. The commands keep the
 * order of the list that was set.
 */
package lansaren.ember.monitor.impl.models.dto.risk;

import java.util.List;

public class RiskTableUpdateDto {
    private String                      projection;
    private List<RiskCommandDto>        commands;

    public String getProjection() {
        return projection;
    }

    public void setProjection(String projection) {
        this.projection = projection;
    }

    public List<RiskCommandDto> getCommands() {
        return commands;
    }

    public void setCommands(List<RiskCommandDto> commands) {
        this.commands = commands;
    }
}
