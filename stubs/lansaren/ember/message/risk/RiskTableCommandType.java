// Stand-in for the maker's ember risk message enum RiskTableCommandType.
package lansaren.ember.message.risk;

public enum RiskTableCommandType {
    INSERT,
    UPDATE,
    DELETE
}
