// Stand-in for the maker's ember risk message MutableRiskTableCommand.
package lansaren.ember.message.risk;

import lansaren.ember.message.common.MessageJson;
import lansaren.util.collections.generated.ObjectList;

public class MutableRiskTableCommand implements RiskTableCommand {

    private RiskTableCommandType cmdType;
    private ObjectList<RiskCondition> conditions;
    private ObjectList<RiskLimit> limits;

    public RiskTableCommandType getCmdType() {
        return cmdType;
    }

    public ObjectList<RiskCondition> getConditions() {
        return conditions;
    }

    public ObjectList<RiskLimit> getLimits() {
        return limits;
    }

    public void setCmdType(final RiskTableCommandType cmdType) {
        this.cmdType = cmdType;
    }

    public void setConditions(final ObjectList<RiskCondition> conditions) {
        this.conditions = conditions;
    }

    public void setLimits(final ObjectList<RiskLimit> limits) {
        this.limits = limits;
    }

    @Override
    public String toString() {
        return new MessageJson()
                .enumeration("cmdType", cmdType)
                .objects("conditions", conditions)
                .objects("limits", limits)
                .toString();
    }
}
