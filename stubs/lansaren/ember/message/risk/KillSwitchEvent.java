// Stand-in for the maker's ember risk message KillSwitchEvent.
package lansaren.ember.message.risk;

public interface KillSwitchEvent {

    KillSwitchAction getAction();

    CharSequence getProjectionPath();

    CharSequence getReason();

    long getTimestamp();
}
