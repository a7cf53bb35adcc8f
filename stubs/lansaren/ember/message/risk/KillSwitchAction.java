// Stand-in for the maker's ember risk message enum KillSwitchAction.
package lansaren.ember.message.risk;

public enum KillSwitchAction {
    HALT,
    RESUME
}
