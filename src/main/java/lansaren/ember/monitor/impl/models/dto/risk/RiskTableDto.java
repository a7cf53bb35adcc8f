/*
 * Carries a whole risk table: the projection string that names it and its rows in list order. Both
 * fields start null and are set only through the setters.
 */
package lansaren.ember.monitor.impl.models.dto.risk;

import java.util.List;

public class RiskTableDto {

    private String projection;
    private List<RiskTableRowDto> rows;

    public String getProjection() {
        return projection;
    }

    public void setProjection(String projection) {
        this.projection = projection;
    }

    public List<RiskTableRowDto> getRows() {
        return rows;
    }

    public void setRows(List<RiskTableRowDto> rows) {
        this.rows = rows;
    }
}
