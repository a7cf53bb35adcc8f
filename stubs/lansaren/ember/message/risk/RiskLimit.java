// Stand-in for the maker's ember risk message RiskLimit.
package lansaren.ember.message.risk;

public interface RiskLimit {
}
