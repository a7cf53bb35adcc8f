// Stand-in for the maker's ember risk message MutableKillSwitchEvent: trading halted or resumed at a projection path.
package lansaren.ember.message.risk;

public class MutableKillSwitchEvent implements KillSwitchEvent {

    private KillSwitchAction action;
    private String projectionPath;
    private String reason;
    private long timestamp = Long.MIN_VALUE;

    public KillSwitchEvent set(final KillSwitchAction action, final String projectionPath, final String reason, final long timestamp) {
        this.action = action;
        this.projectionPath = projectionPath;
        this.reason = reason;
        this.timestamp = timestamp;
        return this;
    }

    @Override
    public KillSwitchAction getAction() {
        return action;
    }

    @Override
    public CharSequence getProjectionPath() {
        return projectionPath;
    }

    @Override
    public CharSequence getReason() {
        return reason;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }
}
