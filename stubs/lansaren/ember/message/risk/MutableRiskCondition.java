// Stand-in for the maker's ember risk message MutableRiskCondition.
package lansaren.ember.message.risk;

import lansaren.ember.message.common.MessageJson;

import java.util.Objects;

public class MutableRiskCondition implements RiskCondition {

    private ProjectionKey projectionKey;
    private String value;

    public ProjectionKey getProjectionKey() {
        return projectionKey;
    }

    public String getValue() {
        return value;
    }

    public void setProjectionKey(final ProjectionKey projectionKey) {
        this.projectionKey = projectionKey;
    }

    public void setValue(final CharSequence value) {
        this.value = Objects.toString(value, null);
    }

    @Override
    public String toString() {
        return new MessageJson().enumeration("projectionKey", projectionKey).text("value", value).toString();
    }
}
