// Stand-in for the maker's ember RiskLimitDefinition: one limit column of a risk table.
package lansaren.ember.service.oms.risk.api;

public final class RiskLimitDefinition {

    public enum ValueType {
        BOOLEAN,
        INT,
        DOUBLE,
        DURATION,
        STRING,
        STRING_ARR,
        TIMESTAMP,
        DATE
    }

    private final String name;
    private final ValueType type;
    private final String displayName;

    public RiskLimitDefinition(final String name, final ValueType type, final String displayName) {
        this.name = name;
        this.type = type;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public ValueType getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }
}
