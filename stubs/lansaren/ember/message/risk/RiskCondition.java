// Stand-in for the maker's ember risk message RiskCondition.
package lansaren.ember.message.risk;

public interface RiskCondition {
}
