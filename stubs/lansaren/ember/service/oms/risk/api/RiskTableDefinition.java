// Stand-in for the maker's ember RiskTableDefinition: a risk table's projection and its limits.
package lansaren.ember.service.oms.risk.api;

import lansaren.ember.service.oms.position.Projection;

import java.util.List;

public final class RiskTableDefinition {

    private final Projection projection;
    private final List<RiskLimitDefinition> limits;

    public RiskTableDefinition(final Projection projection, final List<RiskLimitDefinition> limits) {
        this.projection = projection;
        this.limits = limits;
    }

    public Projection getProjection() {
        return projection;
    }

    public List<RiskLimitDefinition> getLimits() {
        return limits;
    }
}
