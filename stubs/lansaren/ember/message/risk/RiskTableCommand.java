// Stand-in for the maker's ember risk message RiskTableCommand.
package lansaren.ember.message.risk;

public interface RiskTableCommand {
}
