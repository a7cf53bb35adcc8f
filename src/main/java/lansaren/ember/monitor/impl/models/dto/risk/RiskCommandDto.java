/*
 * Pairs a risk table command type with the row it applies to; both stay null until set.
 */
package lansaren.ember.monitor.impl.models.dto.risk;

import lansaren.ember.message.risk.RiskTableCommandType;

public class RiskCommandDto {
    private RiskTableCommandType type;
    private RiskTableRowDto row;

    public RiskTableCommandType getType() {
        return type;
    }

    public void setType(RiskTableCommandType type) {
        this.type = type;
    }

    public RiskTableRowDto getRow() {
        return row;
    }

    public void setRow(RiskTableRowDto row) {
        this.row = row;
    }
}
